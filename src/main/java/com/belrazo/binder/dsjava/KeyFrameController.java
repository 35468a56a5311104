package com.belrazo.binder.dsjava;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks the blocks of the current frame, one per position. An attendee pushes received blocks
 * here until their caches are present, draws them and cleans the list. A presenter records the
 * cache last sent at each position, so unchanged tiles are not sent again.
 */
public class KeyFrameController {
    private final ArrayList<DSDefines.Block> blocks = new ArrayList<DSDefines.Block>();
    private final HashMap<Integer, Integer> cachePduIdAtPosition = new HashMap<Integer, Integer>();

    public KeyFrameController() {
    }

    public synchronized void Reset() {
        blocks.clear();
        cachePduIdAtPosition.clear();
    }

    public synchronized void AttendeePushBlock(DSDefines.Block block) {
        putBlock(block);
    }

    public synchronized int GetBlockCount() {
        return blocks.size();
    }

    public synchronized DSDefines.Block GetIndexedBlock(int i) {
        if (i < 0 || i >= blocks.size()) {
            return null;
        }
        return blocks.get(i);
    }

    public synchronized void AttendeeCleanBlocks() {
        blocks.clear();
    }

    public synchronized boolean isSameCacheInPosition(int blockPos, int cachePduId) {
        Integer last = cachePduIdAtPosition.get(blockPos);
        return last != null && last == cachePduId;
    }

    public synchronized DSDefines.Block getScreenBlock(int monitorId, int blkPduId, int blockPos, Rect rect,
                                                       int cacheIndex, int cachePduId) {
        DSDefines.Block block = new DSDefines.Block();
        block.monitorId = monitorId;
        block.blockIndex = blockPos;
        block.blockPduId = blkPduId;
        block.blockPostion = blockPos;
        block.rcBlock = new Rect(rect);
        block.cacheIndex = cacheIndex;
        block.cachePduId = cachePduId;
        cachePduIdAtPosition.put(blockPos, cachePduId);
        putBlock(block);
        return block;
    }

    /**
     * A later block at the same position replaces the earlier one.
     */
    private void putBlock(DSDefines.Block block) {
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).blockPostion == block.blockPostion) {
                blocks.set(i, block);
                return;
            }
        }
        blocks.add(block);
    }
}
