/*
 * Keeps one monitor's description together with an int pixel buffer of its captured screen, one
 * int per pixel in row-major order. The buffer is filled with a fixed clear color when created or
 * reset. UpdateScreenData replaces it from a Bitmap, and UpdateBlockData patches it one rectangle
 * at a time through ConvertBuffer2RECT. The remaining methods shift points and rectangles by the
 * monitor's left and top offset.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

public class CMonitorData
{
	public DSDefines.MX_MONITOR		m_Monitor;			///<description of a physical monitor device
	private int[]					screenPixels;		///<captured screen data
	/**
	 * Value written into every pixel when the buffer is created or reset by update.
	 */
	final int clearColor = 0xFF585F61;
	
	public CMonitorData(DSDefines.MX_MONITOR mon)
	{
		m_Monitor = mon;
		// The buffer holds the monitor rectangle's width times height, e.g. 1920x1080 gives
		// 2,073,600 ints.
		int bufSize = mon.rcMonitor.width() * mon.rcMonitor.height();
		screenPixels = null;
		
		try
		{
			screenPixels = new int[bufSize];
		}
		catch(Exception e)
		{
			System.gc();
		}

		Arrays.fill(screenPixels, clearColor);
	}
	
	public void update(DSDefines.MX_MONITOR mon) 
	{
		// Stores a copy of the new descriptor and refills the existing buffer; the buffer's length
		// is not changed to match the new monitor size.
		m_Monitor = new DSDefines.MX_MONITOR(mon);
		Arrays.fill(screenPixels, clearColor);
	}
	
	public void releaseScreenData()
	{
		screenPixels = null;

		System.gc();
	}

	public int[] GetScreenDataAsInt()
	{
		return screenPixels;
	}
	public boolean ScreenToMonitor(Rect rc)
	{
		rc.offset(m_Monitor.rcMonitor.left, m_Monitor.rcMonitor.top);
	    return true;
	}
	public boolean ScreenToMonitor(Point pt)
	{
		pt.x -= m_Monitor.rcMonitor.left;
		pt.y -= m_Monitor.rcMonitor.top;
		return true;
	}
	public boolean MonitorToScreen(Point pt)
	{
		pt.x += m_Monitor.rcMonitor.left;
	    pt.y += m_Monitor.rcMonitor.top;
	    return true;
	}
	public boolean MonitorToScreen(Rect rc)
	{
	    rc.offset(-m_Monitor.rcMonitor.left, -m_Monitor.rcMonitor.top);
	    return true;
	}
	public boolean UpdateScreenData(DSDefines.DSKE_DU_SCREENDATA screenData)
	{
		if (screenData == null)
		{
			Log.w("CMonitorData", "UpdateScreenData screenData is NULL");
			return false;
		}
		
		if (screenData.bitmap == null) {
			Log.w("CMonitorData", "UpdateScreenData screenData.bitmap is NULL");
			return false;
		}

		// The buffer is enlarged when too small but never shrunk. Rows are written with the bitmap
		// width as stride, so a larger leftover buffer keeps stale pixels past width*height.
		int width = screenData.bitmap.getWidth();
		int height = screenData.bitmap.getHeight();

		if (screenPixels == null || screenPixels.length < width * height) {
			screenPixels = new int[width * height];
		}

		// A recycled bitmap can't be read, so the call fails without copying any pixels.
		if(!screenData.bitmap.isRecycled()) {
			screenData.bitmap.getPixels(screenPixels, 0, width, 0, 0, width, height);
			return true;
		} else {
			Log.w("CMonitorData", "UpdateScreenData screenData.bitmap is recycled");
			return false;
		}
	}
	public boolean UpdateBlockData(int[] pBlockData, Rect lpBlockRect)
	{
		if (null == pBlockData)
		{
			return false;
		}
		
		// The block rect is read relative to the monitor's top-left, since ConvertBuffer2RECT
		// compares it against the monitor width and height. A zero-area block returns 0 and so
		// false.
		int nLen = ConvertBuffer2RECT(pBlockData, lpBlockRect, 
       	   screenPixels, m_Monitor.rcMonitor, 32);       
       	
       	return nLen > 0;
	}
	public int ConvertBuffer2RECT(int[] pBuffer, Rect lprc, int[] pScreenData, Rect lpScreenRect, int clrBits)
	{
		if (pBuffer==null || lprc==null || pScreenData==null || lpScreenRect==null)
			return 0;

	    if(clrBits != 32)//we only support 32bits
	        return 0;

	    int nScreenCX = lpScreenRect.width();
	    int nScreenCY = lpScreenRect.height();
	    int nScreenWidth = nScreenCX;
	    int nRectCX = lprc.width();
	    int nRectCY = lprc.height();
	    int nRectWidth = nRectCX;

	    // Copies only when the block lies inside the screen and both arrays are long enough. The
	    // products are computed as long so large rects can't wrap around int and pass the check.
	    if(lprc.top >= 0 && lprc.left >= 0
	    		&& lprc.top <= lprc.bottom && lprc.left <= lprc.right
	    		&& lprc.bottom <= nScreenCY && lprc.left < nScreenCX && lprc.right <= nScreenCX
	    		&& (long) nRectWidth * nRectCY <= pBuffer.length
	    		&& (long) lprc.bottom * nScreenWidth <= pScreenData.length)
	    {
	        int[] pSrcData = pBuffer;
	        int[] pDstData = pScreenData;
	        

	        // The destination starts at row top, column left, and source rows are packed back to
	        // back. With screen width 1920 and a 64x32 block at (100,50), copying starts at
	        // 50*1920+100 = 96100 and 32 rows of 64 ints are copied, returning 2048.
	        int dstOffset = lprc.top*nScreenWidth+lprc.left;
	        int srcOffset = 0;
	        for(int i = lprc.top; i < lprc.bottom; i++)
	        {			
				System.arraycopy(pSrcData, srcOffset, pDstData, dstOffset, nRectWidth);
	        	
	        	srcOffset += nRectWidth;//next line of buffer
	        	dstOffset += nScreenWidth;
	        }

	        return nRectWidth*nRectCY;
	    }

	    return 0;
	}	
}
