/*
 * Keeps Cache entries keyed by the decimal string of their cacheIndex, with an 800-entry limit
 * enforced by an insertion counter. Once the counter reaches the limit, the entry with the
 * smallest time is evicted for each new index. GetBlockMD5 hashes one rectangle of a monitor's
 * captured pixels. getMD5Cache then finds an entry holding that same digest, or assigns one: a
 * fresh index while the map has fewer than 800 entries, otherwise the oldest entry. Lookups call
 * touch on the entry they return, and eviction and reuse choose by the time field alone.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;

import com.belrazo.binder.dsjava.DSDefines.Cache;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CacheController {

    private HashMap<String, Cache> cacheMap = new HashMap<String, Cache>();
    /**
     * Counts new keys added through AddCacheToHashMap; replacing an existing key doesn't count.
     * Reset zeroes the counter without clearing the map, so after a Reset up to 800 more new keys
     * are added before eviction resumes.
     */
    private int cacheCount = 0;

    public void Reset() {
        cacheCount = 0;
    }

    public void AddCacheToHashMap(Cache pCache) {
        String cacheIndex = String.valueOf(pCache.cacheIndex);

        // An index already present is overwritten in place, without changing the counter or
        // evicting anything.
        Cache oldCache = cacheMap.get(cacheIndex);
        if (oldCache != null) {
            cacheMap.remove(cacheIndex);
            oldCache = null;

            cacheMap.put(cacheIndex, pCache);
            return;
        }

        if (cacheCount < 800) {
            cacheCount++;
            cacheMap.put(cacheIndex, pCache);
            return;
        }

        // Counter full: a linear scan over every entry finds the smallest time, and that entry is
        // removed before the new one is inserted.
        Cache aTimeoutCache = null;

        for (Map.Entry<String, Cache> e : cacheMap.entrySet()) {
            Cache cache = e.getValue();

            if (aTimeoutCache == null || cache.time < aTimeoutCache.time) {
                aTimeoutCache = cache;
            }
        }

        if (aTimeoutCache != null) {
            String timeoutCacheIndex = String.valueOf(aTimeoutCache.cacheIndex);
            cacheMap.remove(timeoutCacheIndex);
            aTimeoutCache = null;
        }

        cacheMap.put(cacheIndex, pCache);
    }

    public Cache GetCacheByIndexAndPduIdFromMap(int cacheIndex, int cachePduId) {
        String strCacheIndex = String.valueOf(cacheIndex);
        Cache foundCache = cacheMap.get(strCacheIndex);

        if (foundCache == null) {
            return null;
        }

        // Only the index selects the entry, and the returned entry is touched.
        foundCache.touch();
        return foundCache;
    }

    public void touchCacheByIndex(int cacheIndex) {
        String strCacheIndex = String.valueOf(cacheIndex);
        Cache foundCache = cacheMap.get(strCacheIndex);

        if (foundCache != null) {
            foundCache.touch();
        }
    }

    public byte[] GetBlockMD5(CMonitorData monData, Rect blockRect, byte[] bmpByteBuf, int[] bmpIntBuf) {
        byte[] md5 = null;
        int nScreenCX = monData.m_Monitor.rcMonitor.width();
        int nScreenCY = monData.m_Monitor.rcMonitor.height();
        // Returns null for blocks outside the monitor rect (taken with its origin at 0,0) and for
        // rects with a negative origin or reversed edges.
        if ((blockRect.left >= nScreenCX) || (blockRect.bottom > nScreenCY)) {
            return md5;
        }
        if ((blockRect.left < 0) || (blockRect.top < 0) || (blockRect.right > nScreenCX)
                || (blockRect.right < blockRect.left) || (blockRect.bottom < blockRect.top)) {
            return md5;
        }

        // Widths here are in pixels, which are ints in the screen buffer; the byte offsets below
        // multiply them by 4.
        int nMonitorLineBytes = monData.m_Monitor.rcMonitor.width();
        int nBlockLineBytes = blockRect.width();

        int[] scrData = monData.GetScreenDataAsInt();
        long blockPixels = (long) nBlockLineBytes * blockRect.height();
        // All three lengths are checked up front with long products, so the row copies can't run
        // past any array.
        if (scrData == null || bmpByteBuf == null || bmpIntBuf == null
                || (long) blockRect.bottom * nMonitorLineBytes > scrData.length
                || blockPixels * 4 > bmpByteBuf.length
                || blockPixels > bmpIntBuf.length) {
            return md5;
        }
        ByteBuffer byteBuf = ByteBuffer.wrap(bmpByteBuf);

        // Each block row is written twice: as big-endian ints (ByteBuffer's default order) into
        // the byte buffer, and as plain ints into bmpIntBuf. For a 16-pixel-wide block, row 3
        // starts at byte 192 and int 48.
        for (int i = blockRect.top; i < blockRect.bottom; i++) {
            int startPos = i * nMonitorLineBytes + blockRect.left;
            int blockStartPos = (i - blockRect.top) * nBlockLineBytes * 4;

            byteBuf = ByteBuffer.wrap(bmpByteBuf, blockStartPos, nBlockLineBytes * 4);
            byteBuf.asIntBuffer().put(scrData, startPos, nBlockLineBytes);

            System.arraycopy(scrData, startPos, bmpIntBuf, blockStartPos >> 2, nBlockLineBytes);
        }

        try {
            // The digest covers the whole byte array, not just the block's width*height*4 bytes,
            // so bytes past the block left by earlier calls are hashed as well.
            byteBuf = ByteBuffer.wrap(bmpByteBuf);
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(byteBuf);
            return (md5 = digester.digest());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Cache getMD5Cache(byte[] md5) {
        Cache aTimeOutCache = null;

        // Linear scan: the first entry with an equal digest is touched and returned, while the
        // entry with the smallest time is remembered as a fallback.
        for (Map.Entry<String, Cache> e : cacheMap.entrySet()) {
            Cache aCache = e.getValue();
            if ((aCache != null) && (aCache.md5 != null) && (Arrays.equals(aCache.md5, md5))) {
                aCache.touch();
                return aCache;
            }

            if ((aTimeOutCache == null) || ((aCache != null) && (aCache.time < aTimeOutCache.time))) {
                aTimeOutCache = aCache;
            }
        }

        Cache aCache = aTimeOutCache;
        // While fewer than 800 entries exist, index size+1 is used instead; with 5 entries, index
        // 6 is looked up or created. If that index is already taken, getOrCreateCache returns the
        // existing entry, which is then reused for this digest.
        if (cacheMap.size() < 800) {
            aCache = getOrCreateCache(cacheMap.size() + 1);
        }

        if (aCache != null) {
            aCache.makeResuable();
            aCache.touch();
            aCache.md5 = md5;
        }

        return aCache;
    }

    public Cache getMD5Cache(byte[] md5, int fromIndex, int toIndex) {
        Cache aTimeOutCache = null;

        for (Map.Entry<String, Cache> e : cacheMap.entrySet()) {
            Cache aCache = e.getValue();
            if ((aCache != null) && (aCache.md5 != null) && (Arrays.equals(aCache.md5, md5))) {
                aCache.touch();
                return aCache;
            }

            if ((aTimeOutCache == null) || ((aCache != null) && (aCache.time < aTimeOutCache.time))) {
                aTimeOutCache = aCache;
            }
        }

        Cache aCache = aTimeOutCache;
        // Same as the one-argument getMD5Cache, except that the fresh index is size+20 (25 with 5
        // entries) and the reused entry is not passed through makeResuable.
        if (cacheMap.size() < 800) {
            int index = cacheMap.size() + 20;
            aCache = getOrCreateCache(index);
        }

        if (aCache != null) {
            aCache.touch();
            aCache.md5 = md5;
        }

        return aCache;
    }

    /**
     * Returns the entry already stored under this index, or creates one and adds it through
     * AddCacheToHashMap, which may evict the oldest entry once the counter is at 800.
     */
    Cache getOrCreateCache(int cacheIndex) {
        Cache aCache = cacheMap.get(String.valueOf(cacheIndex));
        if (aCache != null) {
            return aCache;
        }

        Cache aNewCache = new Cache();
        aNewCache.cacheIndex = cacheIndex;
        AddCacheToHashMap(aNewCache);

        return aNewCache;
    }
}
