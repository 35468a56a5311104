package com.belrazo.binder.dsjava;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DSCaptureProvider implements UITimer.OnTimerListener{
	final static String TAG = DSCaptureProvider.class.getSimpleName();
	
	private static DSCaptureProvider instance = null;
	/**
	 * Only the first call's sink is stored; later calls return the existing instance and ignore
	 * their argument until destroyInst clears it.
	 */
	public static DSCaptureProvider createInst(DSCaptureProviderSink sink) {
		if(instance == null){
			instance = new DSCaptureProvider(sink);
		}
		return instance;
	}
	public static void destroyInst() {
		if(instance != null){
			if(instance.capturing)
				instance.stopCapture();
			instance.sink = null;
			instance = null;
		}
	}
	
	private View sharedView;
	private boolean capturing = false;
	private boolean paused = false;
	
	private Rect lastRect;
	
	private Thread captureThread;
	
	private Bitmap capturedBitmap;
	
	private List<String> ignoredViewClasses;
	
	private UITimer uiTimer;
	
	private List<View> views = null;

	public interface DSCaptureProviderSink {
		void onDSKeSharingInfo(DSDefines.DSKE_DU_SHARINGINFO info);
		void onDSKeScreenData(DSDefines.DSKE_DU_SCREENDATA screenData);
		void onDSCaptureStopped();
	}
	private DSCaptureProviderSink sink;

	private DSCaptureProvider(DSCaptureProviderSink sink) {
		this.sink = sink;
		lastRect = new Rect();
	}

	public void setSink(DSCaptureProviderSink sink) {
		this.sink = sink;
	}

	public boolean startCapture(final View v) {
		Log.d(TAG, "startCapture sharedView=" + v);
		capturing = true;
		sharedView = v;
		if(captureThread == null){
			createCaptureThread();
		}
		if(!captureThread.isAlive()){
			captureThread.start();
		}
		if(uiTimer == null) {
			uiTimer = new UITimer();
		}
		uiTimer.startTimer(this, 1000);
		return true;
	}

	private void createCaptureThread() {
		Log.d(TAG, "createCaptureThread");
		// The stop callback goes to the sink held when the thread is created, so a later setSink
		// does not change who receives onDSCaptureStopped.
		final DSCaptureProviderSink fSink = sink;
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms and sends only when onTimer has left a bitmap, so at most one
				// frame goes out per timer tick of one second.
				for (;capturing;) {
					sendCapturedScreen();
					Lock lock = new ReentrantLock();
					lock.lock();
					try { 
						Thread.sleep(100); 
					}
					catch (InterruptedException e) {
					} 
					lock.unlock();
				}
				capturing = false;
				if (fSink != null) {
					fSink.onDSCaptureStopped();
				}
			}
		});
		Log.w(TAG, "createCaptureThread end");
	}
	
	public void setPauseFlag(boolean pause) {
		paused = pause;
	}
	
	public boolean isCapturePaused(){
		return paused;
	}

	public boolean stopCapture() {
		Log.w(TAG, "stopCapture");
		if(uiTimer != null){
			uiTimer.stopTimer();
		}
		uiTimer = null;
		disableDrawingCache();
		Log.w(TAG, "stopCapture clear mStartCapture");
		capturing = false;
		sharedView = null;
		if(captureThread != null){
			Log.w(TAG, "stopCapture interrupt");
			captureThread.interrupt();
			// Returns false while the thread is still running; captureThread is then kept rather
			// than cleared.
			if(!captureThread.isInterrupted() && captureThread.isAlive()){
				Log.w(TAG, "stopCapture thread isAlive");
				return false;
			}
			captureThread = null;
		}
		Log.w(TAG, "stopCapture thread stopped");
		return true;
	}
	
	private void sendCapturedScreen() {
		// A paused state or no pending bitmap means nothing is sent on this pass.
		if (sharedView == null || capturedBitmap == null || paused) {
			return;
		}
		// check if need to send the sharing info
		Bitmap bitmap = capturedBitmap;
        Rect curRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Sharing info is sent only when the frame size changes; lastRect starts empty, so the
        // first frame always sends it.
        if (!lastRect.equals(curRect)) {
			if (sink != null && capturing) {
        		sink.onDSKeSharingInfo(buildSharingInfo(bitmap.getWidth(), bitmap.getHeight()));
			}
        	lastRect = curRect;
        }
        
        // Send screen data
    	DSDefines.DSKE_DU_SCREENDATA screenData = new DSDefines.DSKE_DU_SCREENDATA();
    	
    	screenData.type = 1; // screen type
    	screenData.rect.left = 0;
    	screenData.rect.top = 0;
    	screenData.rect.right = bitmap.getWidth();
    	screenData.rect.bottom = bitmap.getHeight();
    	screenData.bitsPerPixel = 32;
    	// 32 bits per pixel is 4 bytes, so a 1280x720 frame gives 3,686,400 bytes.
    	screenData.dataSize = bitmap.getWidth() * bitmap.getHeight() * 4;
    	screenData.rectCopy = new Rect(screenData.rect);
    	screenData.bitmap = bitmap;
        if (sink != null && capturing) {
        	sink.onDSKeScreenData(screenData);
        }
        
        // Clearing the bitmap hands control back to onTimer, which captures a new frame only while
        // this is null.
        capturedBitmap = null;
	}
	
	private DSDefines.DSKE_DU_SHARINGINFO buildSharingInfo(int captureWidth, int captureHeight) {
    	//Mark it as desktop sharing
    	DSDefines.DSKE_DU_SHARINGINFO sharingInfo = new DSDefines.DSKE_DU_SHARINGINFO();
    	
    	sharingInfo.captureMode = 2; // the capturing method
    	sharingInfo.szBlockSize = new DSDefines.Size(128L, 128L); // block size
    	sharingInfo.isDesktopSharing = true;
    	sharingInfo.rcAllSharedMonitors = new Rect(0, 0, captureWidth, captureHeight);
    	sharingInfo.Monitors.count = 1;
    	sharingInfo.Monitors.monitors[0] = new DSDefines.MX_MONITOR();
    	sharingInfo.Monitors.monitors[0].MonitorId = 1;
    	sharingInfo.Monitors.monitors[0].DeviceId = 1;
    	sharingInfo.Monitors.monitors[0].MonitorName = "Android";
    	sharingInfo.Monitors.monitors[0].DeviceName = "Android";
    	sharingInfo.Monitors.monitors[0].bitsPixel = 32;
    	sharingInfo.Monitors.monitors[0].backgroundColor = 0;
    	sharingInfo.Monitors.monitors[0].rcMonitor = new Rect(sharingInfo.rcAllSharedMonitors);

    	return sharingInfo;
	}

	@Override
	public void onTimer() {
		if (sharedView == null) {
			return;
		}
		if (isCapturePaused()) {
			return;
		}
		
		// The cache is turned off and back on so each capture draws the view afresh.
		disableDrawingCache();
		if(capturedBitmap == null) {
			enableDrawingCache();
			long tick1 = System.currentTimeMillis();
			capturedBitmap = captureScreen();
			long tick2 = System.currentTimeMillis();
			Log.w(TAG, "Screen Capture took time=" + (tick2 - tick1));
			if(capturedBitmap == null){
				disableDrawingCache();
			}
		}
	}

    public void setIgnoredViews(List<String> classes) {
    	ignoredViewClasses = classes;
    }
	
	private Bitmap captureScreen() {
		 if(sharedView == null) {
			 return null;
		 }
		// Below API 14 only the shared view's own drawing cache is captured, without other
		// windows.
		if(Build.VERSION.SDK_INT < 14) {
			return sharedView.getDrawingCache();
		}
		 
		WindowManager wm = (WindowManager) sharedView.getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		Field mViewsField = null;
		
		Object mGlobal = null;
		views = null;
		try{
			// The window list is read by reflection, and its location depends on the API level.
			// From 17 it sits in mGlobal; from 19 mViews is a List, and earlier it is an array.
			// Below 17, mViews is on the window manager itself.
			if(Build.VERSION.SDK_INT >= 17){
				Class<? extends WindowManager> clz = wm.getClass();
				// This window manager class wraps the real one in mDelegate, so the fields are
				// looked up on the delegate.
				if(clz.getName().equals("amazon.view.AmazonWindowManagerImpl")) {
					Field mDelegateField = clz.getDeclaredField("mDelegate");
					mDelegateField.setAccessible(true);
					wm = (WindowManager) mDelegateField.get(wm);
					clz = wm.getClass();
				}
				Field mGlobalField = clz.getDeclaredField("mGlobal");
				mGlobalField.setAccessible(true);
				mGlobal = mGlobalField.get(wm);
				mViewsField = mGlobal.getClass().getDeclaredField("mViews");
				mViewsField.setAccessible(true);
				
				if(Build.VERSION.SDK_INT >= 19){
					views = (List<View>)mViewsField.get(mGlobal);
				}else{
					View[] vs = (View[])mViewsField.get(mGlobal);
					views = Arrays.asList(vs);						
				}
			}else{
				mViewsField = wm.getClass().getDeclaredField("mViews");
				mViewsField.setAccessible(true);
				View[] vs = (View[])mViewsField.get(wm);
				views = Arrays.asList(vs);
			}
		}catch (NoSuchFieldException e){
			Log.w(TAG, e.getMessage());
		}catch (IllegalAccessException e){
			Log.w(TAG, e.getMessage());
		}
		
		View dialogView = null;
		
		Canvas canvas = null;
		Bitmap bitmap = null;
		if(views != null){
			int[] mainViewLocation = new int[2];
			List<Integer> viewIdx = new ArrayList<Integer>(views.size());
			for(int i= 0; i < views.size() ; i++){
				viewIdx.add(i);
			}
			Collections.sort(viewIdx, new Comparator<Integer>() {

				@Override
				public int compare(Integer idx1, Integer idx2) {
					View view1 = views.get(idx1);
					View view2 = views.get(idx2);
					// Only pairs of DecorView windows are ordered: a higher mDefaultOpacity sorts
					// first, and on a tie the main activity goes first. Every other pair compares
					// equal, and because Collections.sort is stable they keep their window-list
					// order.
					if(view1.getClass().getName().contains("DecorView") && view2.getClass().getName().contains("DecorView")){
						try {
							Field mDefaultOpacityField = view1.getClass().getDeclaredField("mDefaultOpacity");
							mDefaultOpacityField.setAccessible(true);
							int v1 = (Integer) mDefaultOpacityField.get(view1);
							int v2 = (Integer) mDefaultOpacityField.get(view2);
							if(v1 == v2){
								// Put the main activity first
								if(view1.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity"))
									return -1;
								if(view2.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity"))
									return 1;
								return 0;
							}else if(v1 < v2){
								return 1;
							}else if(v1 > v2){
								return -1;
							}
						} catch (NoSuchFieldException e){
							Log.w(TAG, e.getMessage());
						}catch (IllegalArgumentException e) {
							Log.w(TAG, e.getMessage());
						} catch (IllegalAccessException e) {
							Log.w(TAG, e.getMessage());
						}
					}
					return 0;
				}
			});
			// The first view not ignored fixes the canvas origin. Later windows are drawn at their
			// screen position minus the first one's. For example, a first view at (0,50) and a
			// dialog at (100,300) put the dialog at (100,250).
			for(int idx : viewIdx) {
				dialogView = views.get(idx);
				// Views are skipped by simple class name, matched against the list from
				// setIgnoredViews.
				if(ignoredViewClasses != null && ignoredViewClasses.contains(dialogView.getClass().getSimpleName())){
					continue;
				}

				if (dialogView != null) {
					if(canvas == null){
						// The canvas has the display size and ARGB_8888 format, matching the 32
						// bits per pixel reported in the screen data.
						bitmap = Bitmap.createBitmap(
								size.x, size.y,
								Bitmap.Config.ARGB_8888);
						canvas = new Canvas(bitmap);
						// The cache is turned off before turning it on, so getDrawingCache
						// rebuilds it instead of returning an old image.
						if (dialogView.isDrawingCacheEnabled()) {
							dialogView.setDrawingCacheEnabled(false);
						}
						dialogView.setDrawingCacheEnabled(true);
						Bitmap viewBitmap = dialogView.getDrawingCache();
						dialogView.getLocationOnScreen(mainViewLocation);
						if(viewBitmap != null) {
							canvas.drawBitmap(viewBitmap, 0, 0, new Paint());
						}
					}else{
						int[] location = new int[2];
						dialogView.getLocationOnScreen(location);
						if (dialogView.isDrawingCacheEnabled()) {
							dialogView.setDrawingCacheEnabled(false);
						}
						dialogView.setDrawingCacheEnabled(true);

						Bitmap viewBitmap = dialogView.getDrawingCache();
						if(viewBitmap != null) {
							canvas.drawBitmap(viewBitmap, location[0]-mainViewLocation[0], location[1]-mainViewLocation[1], new Paint());
						}
					}
				}
			}
		}else{
			return sharedView.getDrawingCache();
		}
		return bitmap;
	}

	public void onViewChanged(View v) {
		// The old view's cache is released before switching; the same view is left untouched.
		if(v != sharedView) {
			disableDrawingCache();
			sharedView = v;
		}
	}
	private void enableDrawingCache(){
		if(sharedView == null){
			return;
		}
		if(sharedView.isDrawingCacheEnabled() == false){
			sharedView.setDrawingCacheEnabled(true);
		}
	}
	private void disableDrawingCache(){
		if(sharedView == null){
			return;
		}
		if(sharedView.isDrawingCacheEnabled()){
			sharedView.setDrawingCacheEnabled(false);
		}
	}
}
