/*
 * Presents files, web notes, links, videos, locations and whiteboards in a live meeting and keeps
 * the local sharing state in step with the session's page events. Each share call checks
 * componentValid, which only joinShare sets and which resetShareState and cleanup clear. The call
 * then imports or uploads the content, in some cases after taking the presenter role, and switches
 * the session's sharing page to the file's first page. If that page does not exist yet, the call
 * parks its callback in pendingFileCallbacks or sets a flag, and onPageCreated finishes the switch
 * later. Remote page, stop and laser events arrive through LiveSessionEvents, which init
 * subscribes. Sharing-fragment UI events are passed on to the internal listener, and annotation
 * tool changes are applied to the fragment's primary page.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.internal.MxLogger;
import com.belrazo.meetsdk.share.OnSharingViewEventListener;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePresentingProviderImpl implements LiveSessionInteractor.OnFilePageEventListener, MxFilePresentingProvider, MxComponent,
        OnSharingViewEventListener {
    private final static String logTag = FilePresentingProviderImpl.class.getSimpleName();

    private MxBinderSdk sdk;
    private Context appContext;
    private LiveSessionInteractor sessionInteractor;
    private LiveSessionEvents liveSessionEvents;

    /**
     * One-shot listener: notifyPresentingStopped and resetShareState call it once and then drop
     * it, so it must be set again for each presenting run.
     */
    private MxFilePresentingProvider.OnLifecycleEventListener lifecycleListener;
    private FilePresentingProvider.OnFilePresentingEventListener filePresentingListener;
    private MxFilePresentingProvider.OnInternalFilePresentingEventListener internalPresentingListener;

    /**
     * The fragment currently showing the shared page; it receives remote laser events and supplies
     * the primary PageFragment that annotation tools act on. It is set by onSharingFragmentCreated
     * and cleared by releaseSharingFragment.
     */
    private SharingPageFragment sharingFragment;
    private MxAnnotationToolProvider annotationToolProvider;

    private FileImportInteractor fileImportInteractor;
    /**
     * Last file returned by an import call or by whiteboard creation; together with
     * waitingForFirstPage it lets onPageCreated switch to the file's first page once that page
     * exists.
     */
    private BinderFile presentingFile;
    private boolean waitingForFirstPage;
    /**
     * Set by shareBinderFiles so that the next page created, when no earlier branch of
     * onPageCreated applies, is shared and the flag is cleared.
     */
    private boolean mCopingBinderFiles = false;
    /**
     * Set by shareDesktopFiles; it is the last fallback in onPageCreated and is cleared by the
     * first page it shares.
     */
    private boolean mIsSharingDesktopFiles = false;
    /**
     * When non-empty, getSharingPage returns its last element in place of the session's sharing
     * page, and createFilePresentingFragment uses that page.
     */
    private List<EntityBase> mPendingPages = new ArrayList<>();


    /**
     * Becomes true on the first remote page-switch event and stays true until resetShareState or
     * cleanup; isSharingStarted reports it.
     */
    private boolean sharingStarted;
    /**
     * Gate for almost every public action: only joinShare sets it, and both resetShareState and
     * cleanup clear it, so after sharing stops joinShare must run again before the next share
     * call.
     */
    private boolean componentValid = false;
    /**
     * Callbacks of files whose first page was not ready when the file came back, keyed by file;
     * onPageCreated matches a new page's file with equals and removes the entry once it has
     * started the share. Cleanup sets the map to null, so every put is guarded by a null check.
     */
    private Map<BinderFile, ApiCallback<Void>> pendingFileCallbacks = new HashMap<>();
    /**
     * Timestamp of the last laser move sent (or of the last clear), used to throttle
     * notifyLaserPointerMoved to one request per 200 ms.
     */
    private long lastLaserMoveTime;


    /**
     * Registers for file and page events at once, so onPageCreated and onPageDeleted can arrive
     * before init or joinShare have run.
     */
    public FilePresentingProviderImpl(Context context, MxBinderSdk sdk, LiveSessionInteractor sessionInteractor) {
		MxLogger.w(logTag,"FilePresentingProviderImpl");
        this.sdk = sdk;
        this.appContext = context;
        this.sessionInteractor = sessionInteractor;
        if (this.sessionInteractor != null) {
            this.sessionInteractor.addOnFilePageEventListener(this);
        }

        // Seeding with the construction time means a laser move sent within 200 ms of construction
        // is dropped by the throttle.
        lastLaserMoveTime = System.currentTimeMillis();
    }

    /**
     * Builds and subscribes the session event relay only once; the null guard keeps repeated init
     * calls from subscribing twice. It reads the binder id, so sessionInteractor must be non-null
     * here.
     */
    @Override
    public void init() {
		MxLogger.w(logTag,"init");
        // Do initialization here

        if (liveSessionEvents == null) {
            liveSessionEvents = new LiveSessionEvents(sdk, sessionInteractor.getBinderId());
            liveSessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                @Override
                public void onPageSharingSwitched() {
                    //callback from sdk
					MxLogger.d(logTag, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    // Only the first switch flips the flag; later switches leave it true.
                    if(!sharingStarted){
                        sharingStarted = true;
                    }

					//notify the UI
					if (internalPresentingListener != null) {
						// Lets the UI redraw for the new page before the tool is reset.
						internalPresentingListener.onSharingPageSwitched();
					}
					if (annotationToolProvider != null) {
						MxLogger.d(logTag, "onPageSharingSwitched reset tool type");
						// Drops any active annotation tool, so a tool picked on the previous page
						// does not stay active on the new one.
						annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
					}
				}

                @Override
                public void onPageSharingStopped() {
                    //get the notification that sharing page stopped
					if (sessionInteractor != null && !sessionInteractor.isPresenter()
							&& null != filePresentingListener) {
						filePresentingListener.onFilePresentingStopped(FilePresentingProviderImpl.this);
					}
					// Runs for both roles and clears componentValid, so joinShare is needed before
					// sharing again.
					resetShareState();
				}

                @Override
                public void onLaserPointerCleared(String pageId) {
                    //get the clear laser pointer event.
                    if (sharingFragment != null) {
                        // The page id from the event is resolved against the session's pages; an
                        // unknown id is logged and the event is ignored.
                        BinderPage page = sessionInteractor.getPageById(pageId);
                        if (page == null) {
                            MxLogger.e(logTag, "onLaserPointerCleared no this page pageId=" + pageId);
                            return;
                        }
                        sharingFragment.clearLaserPointer(page);
                    }
                }

                @Override
                public void onLaserPointerMoved(String pageId, long px, long py) {
					// Laser moves are dropped while no sharing fragment is registered, just as
					// clears are above.
					if (sharingFragment == null) {
						return;
					}
					BinderPage page = sessionInteractor.getPageById(pageId);
					if (page == null) {
						MxLogger.e(logTag, "onLaserPointerMoved no this page pageId=" + pageId);
						return;
					}
					sharingFragment.moveLaserPointerTo(page, px, py);
				}
			});
			liveSessionEvents.subscribeEvents();
		}
	}

    /**
     * Copies the given files from the binder named by binderId into the session's user binder. A
     * null callback makes the call return after only a log entry. The callback reports the copy,
     * not the page share: sharing happens when onPageCreated sees the first copied page while
     * mCopingBinderFiles is set.
     */
    @Override
    public void shareBinderFiles(String binderId, List<BinderFile> files, final ApiCallback<Void> callback) {
        if (callback == null) {
			MxLogger.e(logTag, "shareBinderFiles  callback is null!");
            return;
        }
        if(!componentValid) {
            callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			MxLogger.e(logTag, "Component invalid already");
            return;
		}
		if (files == null || files.size() == 0) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS, "Invalid BinderFile!"));
			MxLogger.e(logTag, "shareBinderFiles  no files!");
			return;
		}
		// The flag is raised before the copy starts, so a page created while the copy is still
		// running is already caught by onPageCreated.
		mCopingBinderFiles = true;
		// A fresh interactor per call, bound to a BinderObject that carries only the source binder
		// id.
		BinderFileFolderInteractor fileFolderInter = new BinderFileFolderInteractorImpl();
        //init
        BinderObject binderObj = new BinderObject();
        binderObj.setObjectId(binderId);
        fileFolderInter.init(binderObj,null);
		// Every Interactor callback in this class sends onCompleted to onSuccess, so either entry
		// point runs the same success path.
		fileFolderInter.copyFiles(files, sessionInteractor.getUserBinder(), null, new Interactor.Callback<Void>() {
			public void onSuccess(Void response) {
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
				// On failure the copy flag is lowered so that an unrelated later page is not
				// shared by mistake.
				mCopingBinderFiles = false;
			}

			@Override
			public void onCompleted(Void aVoid) {
				onSuccess(aVoid);
			}
		});
	}

	/**
	 * Imports a web note into the session binder and shares its first page. On success the
	 * callback completes either after the page switch or, when the first page is still converting,
	 * at once; in the second case onPageCreated does the switch later and its result is not
	 * reported to the caller. Unlike addFile and the whiteboard calls, this does not ask for the
	 * presenter role first.
	 */
	@Override
	public void shareWebNote(String filePath, String fileName, final ApiCallback<Void> callback) {
		if (callback == null) {
			MxLogger.e(logTag, "shareWebNote  callback is null!");
			return;
		}
		if (!componentValid) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		if (TextUtils.isEmpty(filePath)) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS, "Invalid  file path!"));
			MxLogger.e(logTag, "shareWebNote  no file!");
			return;
		}
		// The import interactor is created once, bound to the session binder id, and then reused
		// by all import and upload paths until cleanup drops it.
		if (fileImportInteractor == null) {
			fileImportInteractor = new FileImportInteractorImpl();
			BinderObject binderObj = new BinderObject();
			binderObj.setObjectId(sessionInteractor.getBinderId());
			fileImportInteractor.init(binderObj);
		}
		fileImportInteractor.createWebFile(null, filePath, fileName, 0, 0, null, new Interactor.Callback<BinderFile>() {
			public void onSuccess(BinderFile file) {
				// Assigned before the null check, so a null result also clears the previous
				// presentingFile.
				presentingFile = file;
				if (file == null) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_UPLOAD_FAILED, "Failed to upload file"));
					return;
				}
				if (file.getFirstPage() != null) {
					startShareWithPage(file.getFirstPage(), callback);
				} else {
					// Sets up the presentingFile branch of onPageCreated.
					waitingForFirstPage = true;
					callback.onCompleted(null);
					MxLogger.w(logTag, "shareFile file is Converting");
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
			}

			@Override
			public void onCompleted(BinderFile binderFile) {
				onSuccess(binderFile);
			}
		});
	}

	/**
	 * Same flow as shareWebNote, but the content is created from a link through createUrlFile.
	 */
	@Override
	public void shareUrlFile(String filePath, String fileName, final ApiCallback<Void> callback) {
		if (callback == null) {
			MxLogger.e(logTag, "shareUrlFile  callback is null!");
			return;
		}
		if (!componentValid) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		if (TextUtils.isEmpty(filePath)) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS, "Invalid  file path!"));
			MxLogger.e(logTag, "shareUrlFile  no file!");
			return;
		}
		if (fileImportInteractor == null) {
			fileImportInteractor = new FileImportInteractorImpl();
			BinderObject binderObj = new BinderObject();
			binderObj.setObjectId(sessionInteractor.getBinderId());
			fileImportInteractor.init(binderObj);
		}
		fileImportInteractor.createUrlFile(null, filePath, fileName, new Interactor.Callback<BinderFile>() {
			public void onSuccess(BinderFile file) {
				presentingFile = file;
				if (file == null) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_UPLOAD_FAILED, "Failed to upload file"));
					return;
				}
				if (file.getFirstPage() != null) {
					startShareWithPage(file.getFirstPage(), callback);
				} else {
					waitingForFirstPage = true;
					callback.onCompleted(null);
					MxLogger.w(logTag, "shareFile file is Converting");
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
			}

			@Override
			public void onCompleted(BinderFile binderFile) {
				onSuccess(binderFile);
			}
		});
	}

	/**
	 * Same flow as shareWebNote for a video; width, height, the background and thumbnail paths and
	 * length go to createVideoFile unchanged.
	 */
	@Override
	public void shareVideoFile(String filePath, String fileName, long width, long height,
							   String backgroupPath, String thumbnailPath, long length, final ApiCallback<Void> callback) {
		if (callback == null) {
			MxLogger.e(logTag, "shareVideoFile  callback is null!");
			return;
		}
		if (!componentValid) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		if (TextUtils.isEmpty(filePath)) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS, "Invalid  file path!"));
			MxLogger.e(logTag, "shareVideoFile  no video file!");
			return;
		}
		if (fileImportInteractor == null) {
			fileImportInteractor = new FileImportInteractorImpl();
			BinderObject binderObj = new BinderObject();
			binderObj.setObjectId(sessionInteractor.getBinderId());
			fileImportInteractor.init(binderObj);
		}
		fileImportInteractor.createVideoFile(null, filePath, fileName, width, height,
				backgroupPath, thumbnailPath, length, new Interactor.Callback<BinderFile>() {
					public void onSuccess(BinderFile file) {
						presentingFile = file;
						if (file == null) {
							callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_UPLOAD_FAILED, "Failed to upload file"));
							return;
						}
						if (file.getFirstPage() != null) {
							startShareWithPage(file.getFirstPage(), callback);
						} else {
							waitingForFirstPage = true;
							callback.onCompleted(null);
							MxLogger.w(logTag, "shareFile file is Converting");
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
					}

					@Override
					public void onCompleted(BinderFile binderFile) {
						onSuccess(binderFile);
					}
				});
	}
	/**
	 * Same flow as shareWebNote for a location file; size, thumbnail path and the tags map go to
	 * createLocationFile unchanged.
	 */
	@Override
	public void shareGeoLocation(String path, String fileName, long width, long height, String thumbnailPath, Map<String, String> tags, final ApiCallback<Void> callback) {
		if (callback == null) {
			MxLogger.e(logTag, "shareGeoLocation  callback is null!");
			return;
		}
		if (!componentValid) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		if (TextUtils.isEmpty(path)) {
			callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS, "Invalid file path!"));
			MxLogger.e(logTag, "shareGeoLocation  no file!");
            return;
        }
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject binderObj = new BinderObject();
            binderObj.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(binderObj);
        }
		fileImportInteractor.createLocationFile(null, path, fileName, width, height, thumbnailPath, tags, new Interactor.Callback<BinderFile>() {

			public void onSuccess(BinderFile file) {
				presentingFile = file;
				if (file == null) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_UPLOAD_FAILED, "Failed to upload file"));
					return;
				}
				if (file.getFirstPage() != null) {
					startShareWithPage(file.getFirstPage(), callback);
				} else {
					waitingForFirstPage = true;
					callback.onCompleted(null);
					MxLogger.w(logTag, "shareFile file is Converting");
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
			}

			@Override
			public void onCompleted(BinderFile binderFile) {
				onSuccess(binderFile);
			}
		});
	}

	/**
	 * Tears the component down: flags are cleared, the event relay is unsubscribed, the page
	 * listener and tool provider are released, parked callbacks are dropped without being called,
	 * and the sharing fragment is released before the session and SDK references are nulled.
	 * Because componentValid ends false, gated calls made afterwards fail with the
	 * component-invalid error.
	 */
	@Override
    public void cleanup() {
		MxLogger.w(logTag,"cleanup");
        // Release all resources in this component
        sharingStarted = false;
        componentValid = false;

        if (liveSessionEvents != null) {
            liveSessionEvents.cleanup();
            liveSessionEvents = null;
        }

        // Stops onPageCreated and onPageDeleted from reaching this instance after teardown.
        if (sessionInteractor != null) {
            sessionInteractor.removeOnFilePageEventListener(this);
        }

        if (annotationToolProvider != null) {
            annotationToolProvider.cleanup();
            annotationToolProvider = null;
        }

        if(fileImportInteractor != null) {
            fileImportInteractor = null;
        }

        if(null != pendingFileCallbacks) {
            pendingFileCallbacks.clear();
            // Once the map is null, the whiteboard and addFile paths skip parking their callbacks.
            pendingFileCallbacks = null;
        }


        waitingForFirstPage = false;
        mCopingBinderFiles = false;
		mIsSharingDesktopFiles = false;
		sharingStarted = false;
		presentingFile = null;

        // Runs before sessionInteractor is nulled; it only touches the fragment.
        releaseSharingFragment();

        sessionInteractor = null;
        sdk = null;
    }

	/**
	 * The internal listener receives the UI requests that come in from the sharing fragment, such
	 * as picking an image or showing menus.
	 */
	@Override
	public void setOnIFilePresentingEventListener(MxFilePresentingProvider.OnInternalFilePresentingEventListener listener) {
		// Set UI event listener here
		MxLogger.d(logTag, "setOnIFilePresentingEventListener");
		internalPresentingListener = listener;
	}

    /* join meet share the existing file */
    @Override
    public void shareExistedFile(final ApiCallback<Void> callback) {
        if(!componentValid) {
            if(null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
			MxLogger.e(logTag, "Component invalid already");
            return;
        }

		final int pageSize = sessionInteractor.getAllPages().size();
		if (pageSize > 0) {
			BinderPage binderPage = (BinderPage) sessionInteractor.getAllPages().get(pageSize - 1);
			startShareWithPage(binderPage, callback);
		}
	}

    @Override
	public void shareDesktopFiles() {
		mIsSharingDesktopFiles = true;
	}

	/* start share white board */
	@Override
	public void shareWhiteBoard(final long width, final long height, final String fileName, final ApiCallback<Void> callback) {
		if (!componentValid) {
			if (null != callback) {
				callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			}
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		MxLogger.w(logTag, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback=" + callback +
				" fileName=" + fileName);
		// ensurePresenter calls onCompleted(true) directly when this user already presents, so the
		// create request may go out within this call.
		ensurePresenter(new Interactor.Callback<Boolean>() {
			public void onSuccess(Boolean response) {
				//Creating white board
				createWhiteBoardFile(width, height, fileName, new Interactor.Callback<BinderFile>() {
					public void onSuccess(BinderFile binderFile) {
						presentingFile = binderFile;
						// As in addWhiteBoard, the callback is held until the whiteboard comes up
						// through onPageCreated.
						if (binderFile.getFirstPage() != null) {
							startShareWithPage(binderFile.getFirstPage(), callback);
						} else {
							waitingForFirstPage = true;
							MxLogger.w(logTag, "shareWhiteBoard file is converting, " +
									"waiting for callback!");
							if (null != pendingFileCallbacks) {
								pendingFileCallbacks.put(binderFile, callback);
							}
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						// On creation failure the one-shot lifecycle listener is fired; unlike
						// resetShareState, this leaves componentValid set.
						notifyPresentingStopped();
						if (null != callback) {
							callback.onFailed(SessionErrorImp.getError
									(errorCode, errorMessage));
						} else {
							MxLogger.e(logTag, "Failed to create white board file and error" +
									" code is " + errorCode + ", error message is " + errorMessage);
						}
					}

					@Override
					public void onCompleted(BinderFile binderFile) {
						onSuccess(binderFile);
					}
				});
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if (null != callback) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED));
				} else {
					MxLogger.e(logTag, "Failed to get presenter and error code is " + errorCode +
							", error message is " + errorMessage);
				}
			}

			@Override
			public void onCompleted(Boolean aBoolean) {
				onSuccess(aBoolean);
			}
		});
	}

	/**
	 * Same flow as shareWhiteBoard, but createWhiteBoardFile receives a null name.
	 */
	@Override
	public void addWhiteBoard(final long width, final long height, final ApiCallback<Void> callback) {
		MxLogger.w(logTag, "shareWhiteBoard size=(" + width + ":" + height + " callback=" + callback);
		if (!componentValid) {
			if (null != callback) {
				callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
			}
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		ensurePresenter(new Interactor.Callback<Boolean>() {
			public void onSuccess(Boolean response) {
				//Creating white board
				createWhiteBoardFile(width, height, null, new Interactor.Callback<BinderFile>() {
					public void onSuccess(BinderFile binderFile) {
						presentingFile = binderFile;
						if (binderFile.getFirstPage() != null) {
							startShareWithPage(binderFile.getFirstPage(), callback);
						} else {
							waitingForFirstPage = true;
							MxLogger.w(logTag, "shareWhiteBoard file is converting, " +
									"waiting for callback!");
							if (null != pendingFileCallbacks) {
								pendingFileCallbacks.put(binderFile, callback);
							}
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						notifyPresentingStopped();
						if (null != callback) {
							callback.onFailed(SessionErrorImp.getError
									(errorCode, errorMessage));
						} else {
							MxLogger.e(logTag, "Failed to create white board file and error" +
									" code is " + errorCode + ", error message is " + errorMessage);
						}
					}

					@Override
					public void onCompleted(BinderFile binderFile) {
						onSuccess(binderFile);
					}
				});
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if (null != callback) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED));
				} else {
					MxLogger.e(logTag, "Failed to get presenter and error code is " + errorCode +
							", error message is " + errorMessage);
				}
			}

			@Override
			public void onCompleted(Boolean aBoolean) {
				onSuccess(aBoolean);
			}
		});
	}


    /* start share the specified file */
    @Override
    public void addFile(final String filePath, final ApiCallback<Void> callback) {
        MxLogger.w(logTag,"shareFile filePath=" + filePath + " callback=" + callback);
        if(!componentValid) {
            if(null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		if (TextUtils.isEmpty(filePath)) {
			if (null != callback) {
				callback.onFailed(SessionErrorImp.getError(SessionError.ERR_INVALID_PARAMETERS
						, "Invalid FilePath!"));
			}
			MxLogger.e(logTag, "Empty file path");
			return;

		}
		ensurePresenter(new Interactor.Callback<Boolean>() {
			public void onSuccess(Boolean response) {
				//Uploading the file to storage
				uploadResourceFile(filePath, new Interactor.Callback<BinderFile>() {
					public void onSuccess(BinderFile binderFile) {
						if (binderFile == null) {
							if (null != callback) {
								callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_UPLOAD_FAILED,
										"Failed to upload file"));
							}
							MxLogger.e(logTag, "Failed to upload file and filepath is " + filePath);
							return;
						}
						//Start to share page
						if (binderFile.getFirstPage() != null) {
                            startShareWithPage(binderFile.getFirstPage(), callback);
                        } else {
							MxLogger.w(logTag, "shareFile file is Converting");
							if (null != pendingFileCallbacks) {
								pendingFileCallbacks.put(binderFile, callback);
							}
						}
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						if (null != callback) {
							callback.onFailed(SessionErrorImp.getError
									(errorCode, errorMessage));
						} else {
							MxLogger.e(logTag, "Failed to upload file and error code is " + errorCode +
									", error message is " + errorMessage);
						}
					}

					@Override
					public void onCompleted(BinderFile binderFile) {
						onSuccess(binderFile);
					}
				});
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				MxLogger.e(logTag, "Failed to get the presenter and error code is " + errorCode +
						", error message is " + errorMessage);
				if (null != callback) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED));
				}
			}

			@Override
			public void onCompleted(Boolean aBoolean) {
				onSuccess(aBoolean);
			}
		});
    }


	/**
	 * The only place that sets componentValid, so it must precede every gated share call; it
	 * stores the public listener and completes the callback before returning.
	 */
	public void joinShare(FilePresentingProvider.OnFilePresentingEventListener listener, final ApiCallback<Void> callback) {
		MxLogger.d(logTag, "joinShare mIFilePresentingEventListener=" + internalPresentingListener);
		filePresentingListener = listener;
        componentValid = true;

		//Notify the callback
		if (null != callback) {
			callback.onCompleted(null);
		}
		MxLogger.d(logTag,"joinShare done");
	}

	@Override
    public void quitShare(final ApiCallback<Void> callback) {
        if(!componentValid) {
            if(null != callback) {
                callback.onFailed(SessionErrorImp.getError(SessionError.ERR_SESSION_COMPONENT_INVALID));
            }
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		MxLogger.d(logTag, "quitShare isPresenter=" + sessionInteractor.isPresenter());
		releaseSharingFragment();

		if (sessionInteractor.isPresenter()) {
			sessionInteractor.stopPageSharing(new Interactor.Callback<Void>() {
				public void onSuccess(Void response) {
					resetShareState();
					if (null != callback) {
						callback.onCompleted(null);
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					if (null != callback) {
						callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
					}
					MxLogger.e(logTag, "Failed to stop file sharing");
				}

				@Override
				public void onCompleted(Void aVoid) {
					onSuccess(aVoid);
				}
			});
		} else {
			resetShareState();
			if (null != callback) {
				callback.onCompleted(null);
			}
		}
	}

	@Override
    public ViewGroup getPresentingView() {
        return null;
    }

	@Override
    public void onSharingFragmentCreated(SharingPageFragment fragment) {
		MxLogger.w(logTag, "onSharingFragmentCreated fragment=" + fragment);
        sharingFragment = fragment;
        sharingFragment.setOnSharingUIEventListener(this);
    }

	@Override
    public void onSharingFragmentDestroyed(SharingPageFragment fragment) {
        // Acts only when the destroyed fragment is the current one, so a late destroy of a
        // replaced fragment does not detach the active one.
        if(fragment ==sharingFragment && fragment != null) {
            releaseSharingFragment();
            sharingFragment = null;
        }
    }

    @Override
    public Fragment createFilePresentingFragment() {
        if(!componentValid) {
			MxLogger.e(logTag, "Component invalid return null fragment");
			return null;
		}
		SharingPageFragment fragment = new SharingPageFragment();
        fragment.setIsFileShare(true);
        BinderPage sharingPage = getSharingPage();

        fragment.setObjectId(sessionInteractor.getBinderId());

        if(sharingPage != null) {
            fragment.setSharingPageId(sharingPage.getId());
        } else {
			MxLogger.e(logTag, "createSharingFragment sharingPage is null!");
        }

        // Releasing here leaves sharingFragment null until the new fragment registers, so laser
        // and tool events in that gap are dropped.
        releaseSharingFragment();

        fragment.setOnSharingUIEventListener(this);

        return fragment;

    }

    /** The page on screen, or null while no sharing fragment is registered. */
    private PageFragment getPrimaryPageFragment() {
        return sharingFragment != null ? sharingFragment.getPrimaryFragment() : null;
    }

    @Override
    public AnnotationToolProvider getToolProvider() {
        if(!componentValid) {
			MxLogger.e(logTag, "Component invalid return null tool provider!");
			return null;
		}
		if (annotationToolProvider == null) {
			annotationToolProvider = new AnnotationToolProviderImpl();
			annotationToolProvider.init(new MxAnnotationToolProvider.OnMxToolEventListener() {
				@Override
				public void onToolChanged(MxAnnotationToolProvider toolProvider, MxAnnotationToolProvider.MxAnnotationType annotationType) {
					if (sharingFragment == null) {
						return;
					}
					final PageFragment f = sharingFragment.getPrimaryFragment();
					// With no page on screen, any chosen tool is forced back to None; the check
					// skips the reset when None was already chosen.
					if (f == null) {
						MxLogger.w(logTag, "getToolProvider->onToolChanged there isn't file, reset tool to " +
								"None!");
						if (annotationType != MxAnnotationToolProvider.MxAnnotationType.None) {
							annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
						}
						return;
					}

					// None closes the edit session; any other type opens it and pushes the
					// provider's current tool style, color and stroke width to the page, in that
					// order.
					if (annotationType == MxAnnotationToolProvider.MxAnnotationType.None) {
						f.doneEdit();
					} else {
						f.startEdit();
						f.setAnnotationTool(toShapeDrawStyle(toolProvider.getTool()));
						f.setColor(toolProvider.getColor());
						f.setStrokeWidth(toolProvider.getStrokeSize());
					}
				}

				@Override
				public void onToolUndoRedoChanged(MxAnnotationToolProvider toolProvider) {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
				}

				@Override
				public void onUndo() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.undo();
				}

				@Override
				public void onRedo() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.redo();
				}

				@Override
				public void onTooImageAdded(String imagePath) {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}

					f.addImage(imagePath);
				}

				@Override
				public void onSaveSignature() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}

					f.onSignatureSaved();
				}

				@Override
				public void onSaveAudioBubble(BubbleTagData bubbleTagData) {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.onAudioBubbleSaved(bubbleTagData);
				}

				@Override
				public void getLocationOnScreen(int[] pos) {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.getLocationOnScreen(pos);
				}

				@Override
				public void onBringSelectedElementToFront() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.bringSelectedElementToFront();
				}

				@Override
				public void onEditSelectedElement() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.editSelectedElement();
				}

				@Override
				public void onDeleteSelectedElement() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.deleteSelectedElement();
				}

				@Override
				public void onDoneSelectedElement() {
					final PageFragment f = getPrimaryPageFragment();
					if (f == null) {
						return;
					}
					f.doneSelectedElement();
				}
			});
		}
		return annotationToolProvider;
	}

	/**
	 * Asks the session to switch its shared page to this one. A null page returns without invoking
	 * the callback. A failure is reported with the fixed code 773 and the interactor's message,
	 * and the original code is only logged.
	 */
	@Override
	public void startShareWithPage(BinderPage page, final ApiCallback<Void> callback) {
		if (page == null) {
			return;
		}
		sessionInteractor.switchToPage(page.getId(), new Interactor.Callback<Void>() {
			public void onSuccess(Void response) {
				if (null != callback) {
					callback.onCompleted(null);
				} else {
					MxLogger.d(logTag, "Share page successfully");
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				MxLogger.e(logTag, "switchToPage onError: errorCode=" + errorCode +
						" message" + "=" + errorMessage);
				if (null != callback) {
					callback.onFailed(SessionErrorImp.getError
							(773, errorMessage));
				} else {
					MxLogger.e(logTag, "Failed to share page and error code is " + errorCode +
							", error message is " + errorMessage);
				}
			}

			@Override
			public void onCompleted(Void aVoid) {
				onSuccess(aVoid);
			}
		});
	}

    @Override
    public void setLifecycleListener(MxFilePresentingProvider.OnLifecycleEventListener listener) {
        lifecycleListener = listener;
	}

	@Override
	public void deleteCurrentPage(final ApiCallback<Boolean> callback) {
		if (callback == null) {
			MxLogger.w(logTag, "deleteCurrentPage callback isn't set!");
			return;
		}
		if (sessionInteractor == null) {
			callback.onFailed(SessionErrorImp.getError(0, ""));
			return;
		}
		sessionInteractor.deletePage(sessionInteractor.getSharingPage(), new Interactor.Callback<Void>() {
			public void onSuccess(Void response) {
				callback.onCompleted(true);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
			}

			@Override
			public void onCompleted(Void aVoid) {
				onSuccess(aVoid);
			}
		});
	}

    @Override
    public boolean isSharingStarted() {
		return sharingStarted;
	}

	@Override
	public void notifyLaserPointerCleared(String pageId) {
		lastLaserMoveTime = System.currentTimeMillis();
		//Send JSON message
		if (sessionInteractor == null) {
			return;
		}
		final JsonRequest request = new JsonRequest("CLEAR_LASER_POINTER");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(sessionInteractor.getBinderId());
		request.addDataItem("page_id", pageId);

		//Send Request
		sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
			@Override
			public void onResponse(JsonResponse jsonResponse, String requestId) {
				if (!jsonResponse.isRequestSuccess()) {
					MxLogger.w(logTag, "notifyLaserPointerMoved onResponse not success, request=" + request.toString());
				}
			}
		});
	}

	/**
	 * Sends one move request with the page id and coordinates, with no response listener. The
	 * throttle works like this: with the last send at 1000 ms, a call at 1150 ms (150 < 200) is
	 * dropped, while a call at 1200 ms is sent and moves the mark to 1200.
	 */
	@Override
	public void notifyLaserPointerMoved(String pageId, long px, long py) {
		//Send JSON message
		if (sessionInteractor == null) {
			return;
		}
		// throttle laser pointer updates to at most one every 200 ms
		if (System.currentTimeMillis() - lastLaserMoveTime < 200) {
			return;
		}
		// Only sent moves update the mark, so a steady stream of moves still yields about one
		// request every 200 ms.
		lastLaserMoveTime = System.currentTimeMillis();
		JsonRequest request = new JsonRequest("MOVE_LASER_POINTER");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(sessionInteractor.getBinderId());
		request.addDataItem("page_id", pageId);
		request.addDataItem("px", px);
		request.addDataItem("py", py);
		//Send Request
		sdk.sendRequest(request, null);
	}

    /* implement OnFilePageEventListener*/
	@Override
	public void onFileCreated(BinderFile binderFile) {
		MxLogger.d(logTag, "onFileCreated file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
	}

	@Override
	public void onFileDeleted(BinderFile binderFile) {
		MxLogger.d(logTag, "onFileDeleted file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
	}

    @Override
	public void onPageCreated(final BinderPage binderPage) {
		MxLogger.d(logTag, "onPageCreated page=" + binderPage);
        //check this page whether this begin the file sharing, if it is, start to share it.
        if(pendingFileCallbacks.size()!= 0) {
            BinderFile foundFile = null;
            for(BinderFile curFile : pendingFileCallbacks.keySet()) {
                // Matches by the page's owning file. For example, with whiteboards A and B parked,
                // a page of B completes B's callback and A stays parked.
                if(binderPage.getFile().equals(curFile)) {
                    foundFile = curFile;
                    break;
                }
            }
            if(null != foundFile) {
                final ApiCallback<Void> savedCallback = pendingFileCallbacks.get(foundFile);
                // Prefers the matched file's first page when it is now known, and falls back to
                // the page just created.
                if(null != foundFile.getFirstPage()) {
                    // The adapter passes the switch result on to the parked callback;
                    // startShareWithPage calls onCompleted, which goes through onSuccess.
                    startShareWithPage(foundFile.getFirstPage(), new ApiCallback<Void>() {
                        public void onSuccess(Void response) {
                            if(null != savedCallback) {
                                savedCallback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onFailed(SessionError error) {
                            if(null != savedCallback) {
                                savedCallback.onFailed(error);
                            }
                        }

                        @Override
                        public void onCompleted(Void aVoid) {
                            onSuccess(aVoid);
                        }
                    });
                } else {
                    if(null != binderPage) {
                        startShareWithPage(binderPage, new ApiCallback<Void>() {
                            public void onSuccess(Void response) {
                                if (null != savedCallback) {
                                    savedCallback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onFailed(SessionError error) {
                                if (null != savedCallback) {
                                    savedCallback.onFailed(error);
                                }
                            }

                            @Override
                            public void onCompleted(Void aVoid) {
                                onSuccess(aVoid);
                            }
                        });
                    }
                }
                MxLogger.d(logTag,"File shared successfully and file name is " + foundFile.getName());
                // Removed right after the switch is requested, not when it completes, so a second
                // page of the same file does not trigger a second share.
                pendingFileCallbacks.remove(foundFile);
            }
		} else if (presentingFile != null && waitingForFirstPage && presentingFile.getFirstPage() != null) {
            waitingForFirstPage = false;
            startShareWithPage(presentingFile.getFirstPage(), new ApiCallback<Void>() {
				public void onSuccess(Void response) {

				}

				@Override
				public void onFailed(SessionError error) {

				}

				@Override
				public void onCompleted(Void aVoid) {
					onSuccess(aVoid);
				}
			});
		} else if (mCopingBinderFiles) {
			//binder files (maybe not unconverted file)
			mCopingBinderFiles = false;
			startShareWithPage(binderPage, new ApiCallback<Void>() {
				public void onSuccess(Void response) {

				}

				@Override
				public void onFailed(SessionError error) {

				}

				@Override
				public void onCompleted(Void aVoid) {
					onSuccess(aVoid);
				}
			});
		} else if (mIsSharingDesktopFiles) {
			//desktop shared files
			MxLogger.e(logTag,"onPageCreated 3 page=" + binderPage.getName());
			mIsSharingDesktopFiles = false;
			startShareWithPage(binderPage, new ApiCallback<Void>() {
				public void onSuccess(Void response) {

				}

				@Override
				public void onFailed(SessionError error) {

				}

				@Override
				public void onCompleted(Void aVoid) {
					onSuccess(aVoid);
				}
			});
		}
    }

    @Override
	public void onPageDeleted(BinderPage binderPage) {
        //if the last page has been deleted, inform the presenting listener
        MxLogger.d(logTag,"onPageDeleted page=" + binderPage);
        if(sessionInteractor.getAllPages().size() == 0) {
            resetShareState();

            if(null != filePresentingListener) {
                filePresentingListener.onFilePresentingStopped(this);
            }
        }
    }



    /* end implement OnFilePageEventListener*/

    /*=============private functions ==== */

	private void uploadResourceFile(String filePathWithName, final Interactor.Callback<BinderFile> callback) {
		File file = new File(filePathWithName);
		if (!file.exists()) {
			callback.onError(771, "File not exist. File=" + filePathWithName);
			return;
		}
		if (fileImportInteractor == null) {
			fileImportInteractor = new FileImportInteractorImpl();
			BinderObject binderObj = new BinderObject();
			binderObj.setObjectId(sessionInteractor.getBinderId());
			fileImportInteractor.init(binderObj);
		}

		fileImportInteractor.uploadResourceFile(null,
				file.getPath(),
				file.getName(),
				callback);
	}

	@NonNull
	private ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType mxAnnotationType) {
		ShapeDrawStyle shapeDrawStyle;
		switch (mxAnnotationType) {
			case Handwriting:
				shapeDrawStyle = ShapeDrawStyle.Points;
				break;
			case Highlight:
				shapeDrawStyle = ShapeDrawStyle.Highlight;
				break;
			case Line:
				shapeDrawStyle = ShapeDrawStyle.Line;
				break;
			case Arrow:
				shapeDrawStyle = ShapeDrawStyle.ArrowLine;
				break;
			case RoundRect:
				shapeDrawStyle = ShapeDrawStyle.Rect;
				break;
			case Eraser:
				shapeDrawStyle = ShapeDrawStyle.Eraser;
				break;
			case LaserPointer:
				shapeDrawStyle = ShapeDrawStyle.LaserPointer;
				break;
			case Ellipse:
				shapeDrawStyle = ShapeDrawStyle.Ellipse;
				break;
			case Select:
				shapeDrawStyle = ShapeDrawStyle.Select;
				break;
			case Text:
				shapeDrawStyle = ShapeDrawStyle.Text;
				break;
			case Image:
				shapeDrawStyle = ShapeDrawStyle.Image;
				break;
			case Signature:
				shapeDrawStyle = ShapeDrawStyle.Signature;
				break;
			case AudioBubble:
				shapeDrawStyle = ShapeDrawStyle.AudioBubble;
				break;
			default:
				shapeDrawStyle = ShapeDrawStyle.Points;
				break;
		}
		return shapeDrawStyle;
	}

	/**
	 * Sends a CREATE_FILE request for a whiteboard of the given size and name to the session
	 * binder. The response's file_id value is parsed as a JSON array, and the first element's
	 * item_id becomes the id of a new BinderFile bound to the session binder, which is passed to
	 * onCompleted at once. For example, [{"item_id":"F1"},{"item_id":"P1"}] yields a file with id
	 * F1.
	 */
	private void createWhiteBoardFile(final long width, final long height, final String fileName, final Interactor.Callback<BinderFile> callback) {
		//Send JSON message
		JsonRequest request = new JsonRequest("CREATE_FILE");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(sessionInteractor.getBinderId());
		request.addDataItem("type", "whiteboard");
		request.addDataItem("width", width);
		request.addDataItem("height", height);
		request.addDataItem("name", fileName);


		//Send Request
		sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
			@Override
			public void onResponse(JsonResponse response, String requestId) {
				if (response.isRequestSuccess()) {
					BinderFile binderFile = new BinderFile();
					BinderPage binderPage = new BinderPage();
					binderPage.setObjectId(sessionInteractor.getBinderId());
					binderFile.setObjectId(sessionInteractor.getBinderId());
					JsonResponseData responseData = response.getDatas();
					String strItemIds = responseData.stringValueWithKey("file_id");
					try {
						JSONArray itemArray = new JSONArray(strItemIds);
						for (int i = 0; i < itemArray.length(); i++) {
							JSONObject itemJSON = itemArray.getJSONObject(i);
							if (i != 0) {
								String strPageId = itemJSON.getString("item_id");
								binderPage.setId(strPageId);
							} else {
								binderFile.setId(itemJSON.getString("item_id"));
								callback.onCompleted(binderFile);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached when the array is empty or parsing fails; it reports the response's
					// error code with a fixed message.
					callback.onError(response.getErrorCode(), "Invalid Reponse!");
				} else {
					callback.onError(response.getErrorCode(), response.getErrorDescription());
				}
			}
		});
	}

    /**
     * One-shot stop notice; componentValid and sharingStarted are left as they are.
     */
    private void notifyPresentingStopped() {
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

	/**
	 * Already presenting: completes synchronously with true. Otherwise it asks the session to make
	 * this user presenter and hands the same callback over, so both paths end in the caller's
	 * onCompleted or onError.
	 */
	private void ensurePresenter(final Interactor.Callback<Boolean> callback) {
		if (!sessionInteractor.isPresenter()) {
			sessionInteractor.setPresenterToSelf(callback);
		} else {
			callback.onCompleted(true);
		}
	}

    /**
     * Ends the local run: clears the started and valid flags and fires the lifecycle listener
     * once. Parked callbacks, presentingFile and the waiting flags are left as they are.
     */
    private void resetShareState() {
        sharingStarted = false;
        componentValid = false;
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

    /**
     * Closes any annotation in progress and detaches this object as the fragment's listener before
     * dropping the reference; the fragment itself is not destroyed here.
     */
    private void releaseSharingFragment() {
        if(sharingFragment != null) {
            sharingFragment.doneAnnotation();
            sharingFragment.setOnSharingUIEventListener(null);
            sharingFragment = null;
		}
	}

	@Override
	public void onSetUndoEnabled(boolean enable) {
		if (annotationToolProvider != null) {
			annotationToolProvider.setUndoEnable(enable);
		}
	}

	@Override
	public void onSetRedoEnabled(boolean enable) {
		if (annotationToolProvider != null) {
			annotationToolProvider.setRedoEnable(enable);
		}
	}

	@Override
	public void onPageSelected(BinderPage binderPage) {
		if (sessionInteractor == null) {
			MxLogger.e(logTag, "onPageSelected mSessionInteractor is null!");
			return;
		}
		if (binderPage == null) {
			sessionInteractor.stopPageSharing(null);
		} else {
			if (sessionInteractor.getSharingPage() != null) {
				if (binderPage.equals(sessionInteractor.getSharingPage())) {
					return;
				}
			}
			sessionInteractor.switchToPage(binderPage.getId(), null);
		}
	}

    @Override
    public void onLaserPointerMoved(String pageId, long px, long py) {
        if (sessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(pageId, px, py);
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    @Override
    public void onPickImage() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onPickImage(this);
        }
    }

    @Override
    public void onEditSignature() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onEditSignature(this);
        }
    }

    @Override
    public void onShowSelectContextMenu(RectF rect, ShapeDrawStyle style, boolean isMultipleSelect) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowSelectContextMenu(this, rect, style, isMultipleSelect);
        }
    }

    @Override
    public void onHideSelectContextMenu() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideSelectContextMenu(this);
        }
    }

    @Override
    public void onCreateAudioBubble(Object object) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onCreateAudioBubble(this, object);
        }
    }

    @Override
    public void onEditAudioBubble(Object object) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onEditAudioBubble(this, object);
        }
    }

    @Override
    public void onShowBubblePlayIndicator(boolean isPlaying, RectF rect) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubblePlayIndicator(this, isPlaying, rect);
        }
    }

    @Override
    public void onShowBubbleText(String text, float px, float py, Integer fontColor, float fontSize,
                                  Integer strokeColor, float strokeWidth, Typeface typeface) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubbleText(this, text, px, py, fontColor, fontSize, strokeColor, strokeWidth, typeface);
        }
    }

    @Override
    public void onShowTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowTextStyleSelectView(this);
        }
    }

    @Override
    public void onHideTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideTextStyleSelectView(this);
        }
    }

	@Override
	public boolean canSwitchPage() {
		if (sessionInteractor != null) {
			return sessionInteractor.isPresenter();
		}
		return false;
	}

	@Override
	public BinderPage getSharingPage() {
		if (mPendingPages.size() > 0) {
			return (BinderPage) mPendingPages.get(mPendingPages.size() - 1);
		}
		return sessionInteractor.getSharingPage();
	}

	@Override
	public void forceEndShare(final ApiCallback<Void> callback) {
		if (!componentValid) {
			if (null != callback) {
				callback.onFailed(SessionErrorImp.getError
						(260));
			}
			MxLogger.e(logTag, "Component invalid already");
			return;
		}
		// The fragment is released before the remote steps, so it stays detached even if they
		// fail.
		releaseSharingFragment();
		ensurePresenter(new Interactor.Callback<Boolean>() {
			public void onSuccess(Boolean response) {
				sessionInteractor.deleteAllFiles(new Interactor.Callback<Void>() {
					public void onSuccess(Void response) {
						sessionInteractor.stopPageSharing(new Interactor.Callback<Void>() {
							public void onSuccess(Void response) {
								resetShareState();
								if (null != callback) {
									callback.onCompleted(null);
								}
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								if (null != callback) {
									callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
								}
								MxLogger.e(logTag, "Failed to stop file sharing");
							}

							@Override
							public void onCompleted(Void aVoid) {
								onSuccess(aVoid);
							}
						});
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						if (null != callback) {
							callback.onFailed(SessionErrorImp.getError
									(774, errorMessage));
						}
						MxLogger.e(logTag, "Failed to delete sharing files");
					}

					@Override
					public void onCompleted(Void aVoid) {
						onSuccess(aVoid);
					}
				});

			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if (null != callback) {
					callback.onFailed(SessionErrorImp.getError(SessionError.ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED));
				}
				MxLogger.e(logTag, "Failed to get presenter privilege");
			}

			@Override
			public void onCompleted(Boolean aBoolean) {
				onSuccess(aBoolean);
			}
		});
	}

	@Override
	public boolean isComponentValid() {
		return componentValid;
	}

    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionReconnectingTimeout() {

    }


}
