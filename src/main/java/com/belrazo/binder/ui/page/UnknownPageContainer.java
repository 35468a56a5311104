/*
 * Shows the name and size of a file for page types that have no dedicated viewer. The constructors
 * look up the two text views from the layout named by getLayoutRes. onAttachedToWindow reads the
 * entity tag set by the fragment and fills in those views.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;

public class UnknownPageContainer extends PageContainer {
    private TextView fileNameView;
    private TextView fileSizeView;

    public UnknownPageContainer(Context context) {
        super(context);
        // The text views are looked up once here. onAttachedToWindow checks each one for null
        // before writing to it.
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Object tag = getTag();
        // A page tag (an unsupported page, or a file's first page) shows the file of that page.
        if (tag instanceof BinderPage) {
            // If the page has no file, the tag becomes null and the instanceof check below skips
            // both views.
            tag = ((BinderPage) tag).getFile();
        }
        if (tag instanceof BinderFile) {
            if (fileNameView != null) {
                fileNameView.setText(((BinderFile) tag).getName());
            }
            if (fileSizeView != null) {
                BinderResource res = ((BinderFile) tag).getOriginalResource();
                // With no original resource, the size view keeps its layout text. Otherwise
                // formatFileSize turns the byte count into a short, locale-formatted size string.
                if (res != null) {
                    long length = res.getContentLength();
                    fileSizeView.setText(Formatter.formatFileSize(getContext(), length));
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    protected void init() {
        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
    }

}
