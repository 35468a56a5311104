/*
 * Binds one page entity to an image page view: it draws the page background, shows the page's
 * elements and keeps a local id-to-element map in step with server changes. initialize must run
 * before onViewCreate, because it creates and subscribes the interactor that onViewCreate and the
 * element methods use. The interactor then pushes change events into the OnBinderPageCallback
 * methods, and each one updates the map before passing the change to the view. Element create,
 * update and delete requests go out through the interactor, and update, delete and resource
 * lookups resolve ids through the same map. The view can be dropped at any time, so every callback
 * that touches it checks for null first.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.Constants.BinderPageType;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePagePresenterImpl implements PageProfileInteractor.OnBinderPageCallback, ImagePagePresenter {
    private static final Logger logger = LoggerFactory.getLogger(ImagePagePresenter.class);
    /**
     * Set in onViewCreate and cleared by onViewDestroy and cleanup; while null, async results are
     * only stored or logged.
     */
    private ImagePageView view;
    private BinderPage page;
    private PageProfileInteractor interactor;
    /**
     * Path from the last completed background or original-image download, reused by onPageUpdated
     * to redraw without downloading again; null until a download completes.
     */
    private String backgroundPath;
    /**
     * Keyed by element id; filled by retrieveElements and create/update events, pruned by delete
     * events.
     */
    private Map<String, BinderPageElement> elements = new HashMap<>(); // map of elements of this page

    /**
     * A null page is replaced by an empty BinderPage so later reads of page.getType() and
     * getRotation() have an object; subscribing here starts the change events that arrive in the
     * callbacks below.
     */
    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        if (this.page == null) {
            this.page = new BinderPage();
        }

        this.interactor = new PageProfileInteractorImpl();
        interactor.init(page, this);
        interactor.subscribe();
    }

    /**
     * Unsubscribes and releases the interactor, so initialize must run again before any method
     * that calls the interactor.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        this.view = null;
    }

    /**
     * Progress is shown first and hidden once the background is drawn or its download fails.
     */
    @Override
    public void onViewCreate(ImagePageView view) {
        this.view = view;
        this.view.showProgress();
        // type 0 is a whiteboard page without a downloadable background
        if(page.getType() == BinderPageType.PAGE_TYPE_WHITEBOARD){
            if(this.view != null){
                this.view.showWhiteBoardBackground();
                this.view.hideProgress();
            }
        }else {
            // The download is asynchronous; the path is cached in backgroundPath so later rotation
            // changes can redraw without a new download.
            page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String renditionId, String path) {
                    backgroundPath = path;
                    if (ImagePagePresenterImpl.this.view != null) {
                        // Rotation is reduced modulo 360, so 450 is passed as 90; Java's remainder
                        // keeps the sign, so -90 stays -90.
                        ImagePagePresenterImpl.this.view.showBackground(path, (int) (page.getRotation() % 360));
                        ImagePagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onError(String renditionId, int errCode, String errDesc) {
                    // A failed download leaves no background, and only the spinner is hidden.
                    logger.error("onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errDesc + "]");
                    if (ImagePagePresenterImpl.this.view != null) {
                        ImagePagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String renditionId, long downloaded, long total) {

                }
            });
        }



        // Starts right away, not after the background download, so elements may reach the view
        // before the background does.
        interactor.retrieveElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                logger.info("onCompleted called with: response = {}", response);
                for (BinderPageElement element : response) {
                    elements.put(element.getId(), element);
                }
                // Elements are stored even with no view attached, and an empty list never reaches
                // showElements.
                if (ImagePagePresenterImpl.this.view != null && response != null && !response.isEmpty()) {
                    ImagePagePresenterImpl.this.view.showElements(response);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                logger.error("onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Swaps the shown background for the original image using the same completion handling as
     * onViewCreate; with no page it returns without showing progress.
     */
    @Override
    public void downloadOriginalPath() {
        if (page == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String renditionId, String path) {
                // Overwrites the cached path, so later onPageUpdated redraws show the original
                // image.
                backgroundPath = path;
                if (ImagePagePresenterImpl.this.view != null) {
                    ImagePagePresenterImpl.this.view.showBackground(path, (int) (page.getRotation() % 360));
                    ImagePagePresenterImpl.this.view.hideProgress();
                }
            }

            @Override
            public void onError(String renditionId, int errCode, String errDesc) {
                logger.error("onError() called with: errorCode = [" + errCode + "], errorMessage = [" + errDesc + "]");
                if (ImagePagePresenterImpl.this.view != null) {
                    ImagePagePresenterImpl.this.view.hideProgress();
                }
            }

            @Override
            public void onProgressUpdate(String renditionId, long downloaded, long total) {
            }
        });
    }

    /**
     * Unlike cleanup, this keeps the interactor subscribed, so change events still update the
     * element map while no view is attached.
     */
    @Override
    public void onViewDestroy() {
        this.view = null;
    }


    /**
     * Redraws with the cached path and the page's current rotation; whiteboard pages are skipped
     * because they have no downloaded background, and before any download completes the cached
     * path is null.
     */
    @Override
    public void onPageUpdated() {
        if (this.view != null && page.getType() != BinderPageType.PAGE_TYPE_WHITEBOARD) {
            this.view.showBackground(backgroundPath, (int) (page.getRotation() % 360));
        }
    }

    @Override
    public void onPageVectorUpdated() {

    }

    @Override
    public void onPageDeleted() {

    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
        logger.info("onPageElementsCreated called with: elements = {}", elements);
        // The map is updated before the view hears of the change, so ids the view sends back can
        // be resolved at once.
        for (BinderPageElement element : elements) {
            this.elements.put(element.getId(), element);
        }
        if (view != null) {
            view.addElements(elements);
        }
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
        logger.info("onPageElementsUpdated called with: elements = {}", elements);
        for (BinderPageElement element : elements) {
            // put replaces any element already stored under the same id.
            this.elements.put(element.getId(), element);
        }
        if (view != null) {
            view.updateElements(elements);
        }
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
        logger.info("onPageElementsDeleted called with: elements = {}", elements);
        // Removing by id also covers elements that were never stored; the view is told about the
        // whole list anyway.
        for (BinderPageElement element : elements) {
            this.elements.remove(element.getId());
        }
        if (view != null) {
            view.deleteElements(elements);
        }
    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {

    }

    /**
     * The id is the view's own id for the new shape; the server assigns the real id, and idMap
     * lets the view pair the two. This callback does not add the element to the map.
     */
    @Override
    public void createElement(final String id, String svgTag, int elementType, List<String> names, List<String> paths) {
        logger.debug("createElement() called with: id = [" + id + "]" +
                ", svgTag = [" + svgTag + "]" +
                ", elementType = [" + elementType + "]" +
                ", names = [" + names + "]" +
                ", paths = [" + paths + "]");
        interactor.createElement(svgTag, elementType, names, paths, new Interactor.Callback<BinderPageElement>() {
            @Override
            public void onCompleted(final BinderPageElement response) {
                logger.info("createElement() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.idMap(id, response.getId());
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                logger.error("createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void updateElement(String id, String svgTag, List<String> names, List<String> paths) {
        logger.info("updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, names, paths);
        // The element is resolved from the map, so the id must be one already received from the
        // server.
        interactor.updateElement(elements.get(id), svgTag, names, paths, new Interactor.Callback<BinderPageElement>() {
            @Override
            public void onCompleted(final BinderPageElement response) {
                logger.info("updateElement() - onCompleted called with: response = {}", response);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                logger.error("updateElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void deleteElement(String id) {
        logger.debug("deleteElement() called with: id = [" + id + "]");
        // Ids not in the map are ignored with no request and no error reported.
        if (elements.containsKey(id)) {
            interactor.deleteElement(elements.get(id), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(final Void response) {
                    logger.info("deleteElement() - onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(final int errorCode, final String message) {
                    logger.error("deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Resolves the element from the map by id and forwards the fetched path or error unchanged to
     * the caller's callback.
     */
    @Override
    public void getResourcePath(String id, String name, final Interactor.Callback<String> callback) {
        logger.debug("fetchResourcePath() called with: id = [" + id + "], name = [" + name + "]");
        BinderPageElement binderPageElement = elements.get(id);
        binderPageElement.fetchResourcePath(name, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(final String response) {
                callback.onCompleted(response);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                callback.onError(errorCode, message);
            }
        });
    }
}
