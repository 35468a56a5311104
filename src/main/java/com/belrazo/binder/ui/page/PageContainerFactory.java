package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.pdf.PdfPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;

/**
 * Default factory: whiteboard and image pages get an ImagePageContainer, PDF pages a
 * PdfPageContainer, web and URL pages a WebPageContainer, video, audio and note pages a
 * MediaPageContainer, and every other type an UnknownPageContainer. Never returns null.
 */
public class PageContainerFactory extends AbsPageContainerFactory {

    @Override
    public PageContainer create(Context context, int pageType) {
        switch (pageType) {
            case BinderPageType.PAGE_TYPE_WHITEBOARD:
            case BinderPageType.PAGE_TYPE_IMAGE:
                return new ImagePageContainer(context);
            case BinderPageType.PAGE_TYPE_PDF:
                return new PdfPageContainer(context);
            case BinderPageType.PAGE_TYPE_WEB:
            case BinderPageType.PAGE_TYPE_URL:
                return new WebPageContainer(context);
            case BinderPageType.PAGE_TYPE_VIDEO:
            case BinderPageType.PAGE_TYPE_AUDIO:
            case BinderPageType.PAGE_TYPE_NOTE:
                return new MediaPageContainer(context);
            default:
                return new UnknownPageContainer(context);
        }
    }
}
