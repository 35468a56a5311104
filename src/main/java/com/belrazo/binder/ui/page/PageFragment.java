/*
 * Builds the on-screen view for one binder page or file and passes the fragment's lifecycle and
 * editing commands on to a page container picked by page type. newInstance puts only the entity's
 * id and object id into the arguments, and onCreate rebuilds a bare BinderFile or BinderPage from
 * them. onCreateView reads the type from the page, or from a file's first page, asks the container
 * factory for a matching container and wraps it in a RelativeLayout. Nearly every public method is
 * a null-guarded pass-through, because the container does not exist before the view is built and
 * stays null if the factory returns none. A page control set at any time is kept and handed to the
 * container when it is created.
 */
package com.belrazo.binder.ui.page;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;

public class PageFragment extends Fragment {
    private static final String logTag = PageFragment.class.getSimpleName();

    public static final String ARGS_KEY_POSITION = "position";
    public static final String ARGS_KEY_ENTITY = "entity";

    /**
     * Null until onCreateView runs, and still null if the factory returned no container for the
     * type.
     */
    private PageContainer container;
    private EntityBase page; // either a BinderPage or a BinderFile instance.
    /**
     * Kept so that a control set before the view exists can still be applied when the container is
     * created.
     */
    private IPageControl pageControl;

    /**
     * create an instance of the page fragment for the given entity and position
     */
    public static PageFragment newInstance(EntityBase page, int position) {
        // Only the id and object id go into the Bundle. An entity that is neither a file nor a
        // page stores no entity, so onCreate leaves page null, but the position is stored anyway.
        PageFragment f = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_POSITION, position);
        if (page instanceof BinderFile) {
            CoreFileVO coreFileVO = new CoreFileVO();
            coreFileVO.setId(page.getId());
            coreFileVO.setObjectId(page.getObjectId());
            args.putParcelable(ARGS_KEY_ENTITY, coreFileVO);
        } else if (page instanceof BinderPage) {
            CorePageVO corePageVO = new CorePageVO();
            corePageVO.setId(page.getId());
            corePageVO.setObjectId(page.getObjectId());
            args.putParcelable(ARGS_KEY_ENTITY, corePageVO);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance. The rebuilt entity carries only its id and
        // object id.
        Object obj = getArguments().getParcelable(ARGS_KEY_ENTITY);
        if (obj instanceof CoreFileVO) {
            this.page = new BinderFile();
            this.page.setId(((CoreFileVO) obj).getId());
            this.page.setObjectId(((CoreFileVO) obj).getObjectId());
        } else if (obj instanceof CorePageVO) {
            this.page = new BinderPage();
            this.page.setId(((CorePageVO) obj).getId());
            this.page.setObjectId(((CorePageVO) obj).getObjectId());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In the support Fragment lifecycle onCreateView runs before onActivityCreated, so a
        // container built for this fragment already exists here.
        if (container != null) {
            container.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (container != null) {
            container.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (container != null) {
            container.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (container != null) {
            container.onDestroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and parent are not used. The root view is built in code.
        return createRootView2();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(logTag, "onDestroyView");
    }

    public boolean isInCenter(int x, int y) {
        return false;
    }

    public boolean isEditing() {
        if (container != null) {
            return container.isEditing();
        }
        return false;
    }

    public boolean isScaled() {
        if (container != null) {
            return container.isScaled();
        }
        return false;
    }

    public EntityBase getPage() {
        return page;
    }

    public int getPagePosition() {
        if (super.getArguments() == null) {
            return -1;
        }
        // Returns -1 when there are no arguments or no stored position.
        return super.getArguments().getInt(ARGS_KEY_POSITION, -1);
    }

    public void onLaserSelected() {
    }

    public void onLaserDeselected() {
    }

    public void doneButtonPressed() {
    }

    private View createRootView2() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Type 1 and the entity itself as the tag are the fallback for an entity of neither kind
        // and for a file whose first page is null.
        int type = 1;
        EntityBase tag = page;

        if (page instanceof BinderPage) {
            Log.i(logTag, "createRootView(), it is a page.");
            type = ((BinderPage) page).getType();
        } else if (page instanceof BinderFile) {
            Log.i(logTag, "createRootView(), it is a file.");
            BinderPage firstPage = ((BinderFile) page).getFirstPage();
            if (firstPage != null){
                type = firstPage.getType();
                tag = firstPage;
            }
        }

        Log.i(logTag, "createRootView(), page type = " + type);
        // Replaces any earlier container. Later lifecycle and editing calls go only to this one.
        container = getPageContainer(type);

        if (container == null) {
            Log.e(logTag, "createRootView mPageContainer is null!");
        } else {
            // Applies a page control that was set before the view existed.
            container.setPageControl(pageControl);
            // The entity is passed as the view tag; containers read it in onAttachedToWindow to
            // load their content. A file with a first page passes that page, as its type chose the
            // container.
            container.setTag(tag);
            relativeLayout.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return relativeLayout;
    }

    protected PageContainer getPageContainer(int type) {
        // The factory may return null. createRootView2 handles that by adding nothing to the
        // layout. Subclasses can override this method to supply a different container.
        return PageContainerProvider.getPageContainerFactory().create(getContext(), type);
    }

    public void startEdit() {
        if (null != container) {
            container.startEdit();
        }
    }

    public void doneEdit() {
        if (null != container) {
            container.doneEdit();
        }
    }

    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        // Leaves the container alone when it already has this tool.
        if (container != null && container.getAnnotationTool() != shapeDrawStyle) {
            container.setAnnotationTool(shapeDrawStyle);
        }

        // Each time the Text or AudioBubble tool is picked, the text style is reset to black with
        // no outline and size 50, even if the tool did not change. With no container,
        // setTextTagData does nothing.
        if (shapeDrawStyle == ShapeDrawStyle.Text || shapeDrawStyle == ShapeDrawStyle.AudioBubble) {
            TextTagData textTagData = new TextTagData();
            textTagData.mFontColor = Color.BLACK;
            textTagData.mOutlineColor = null;
            textTagData.mFontSize = 50.0f;
            setTextTagData(textTagData);
        }
    }

    public void undo() {
        if (null != container) {
            container.undo();
        }
    }

    public void redo() {
        if (null != container) {
            container.redo();
        }
    }

    public void setStrokeWidth(float strokeWidth) {
        if (null != container) {
            container.setStrokeWidth(strokeWidth);
        }
    }

    public void setColor(int selectedColor) {
        if (null != container) {
            container.setColor(selectedColor);
        }
    }

    public void setPageControl(IPageControl pageControl) {
        Log.w(logTag, "setPageControl pageControl=" + pageControl);
        // The control is stored even when there is no container yet, so a container created later
        // still receives it.
        this.pageControl = pageControl;
        if (container != null) {
            container.setPageControl(pageControl);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        if (null != container) {
            container.setTextTagData(textTagData);
        }
    }

    public void doneEditText() {
        if (null != container) {
            container.doneEditText();
        }
    }

    public void addImage(String realPath) {
        if (null != container) {
            container.addImage(realPath);
        }
    }

    public void onSignatureSaved() {
        if (null != container) {
            container.onSignatureSaved();
        }
    }

    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        if (null != container) {
            container.onAudioBubbleSaved(bubbleTagData);
        }
    }

    public void getLocationOnScreen(int[] location) {
        if (null != container) {
            container.getLocationOnScreen(location);
        }
    }

    public void bringSelectedElementToFront() {
        if (null != container) {
            container.bringSelectedElementToFront();
        }
    }

    public void editSelectedElement() {
        if (null != container) {
            container.editSelectedElement();
        }
    }

    public void deleteSelectedElement() {
        if (null != container) {
            container.deleteSelectedElement();
        }
    }

    public void doneSelectedElement() {
        if (null != container) {
            container.doneSelectedElement();
        }
    }

    public void showOriginalImage() {
        if (container != null) {
            container.showOriginalImage();
        }
    }

    public void setPrimary(boolean b) {
        if (null != container) {
            container.setPrimary(b);
        }
    }

    public void dimBackground(boolean dim) {
        if (null != container) {
            // Dimmed means half opacity (0.5); otherwise the container is fully opaque (1.0).
            container.setAlpha(dim ? 0.5f : 1.0f);
        }
    }

    public void moveLaserPointerTo(long deltaX, long deltaY) {
        if (container != null) {
            // The deltas are passed on unchanged to the container's server laser-point display.
            container.showLaserPointFromServer(deltaX, deltaY);
        }
    }

    public void clearLaserPointer() {
        if (container != null) {
            container.clearLaserPointFromServer();
        }
    }

    public boolean isWebPage() {
        // Returns false when there is no container.
        return container instanceof WebPageContainer;
    }
}
