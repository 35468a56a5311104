package com.belrazo.binder.websocket;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

/**
 * timer task class
 */
public abstract class XeBinderTimerTask {

    private static final Logger logger = LoggerFactory.getLogger(XeBinderTimerTask.class);

    // the name of task
    private String name;

    // interval time in MILLSECONDS, never negative
    private long interval;

    // remaining times, -1 means forever
    private int remainingTimes;

    private long lastFireTime = -1;

    /**
     * 
     * @param aName task's name
     * @param aInterval interval time in milliseconds
     * @param aTimes 0 means forever
     */
    public XeBinderTimerTask(String aName, long aInterval, int aTimes) {

        this.name = aName;
        this.interval = aInterval >= 0 ? aInterval : 0;
        // Any count of 0 or less is stored as -1, meaning repeat forever. fire() never decrements
        // it.
        this.remainingTimes = aTimes > 0 ? aTimes : -1;
        // The first fire comes one interval after construction, not after scheduling. Example:
        // created at 1000 with interval 15000, it fires at 16000 or at once if scheduled later.
        this.lastFireTime = System.currentTimeMillis();
    }

    public String getName() {

        return name;
    }

    int getRemainingTimes() {

        return remainingTimes;
    }

    void fire(long time) {

        if (remainingTimes > 0) {
            remainingTimes--;
        }

        lastFireTime = time;
        XeBinderEvent event = new XeBinderAbstractEvent(name) {
            public void onEventFire() {

                XeBinderTimerTask.this.run();
            }
        };
        // run() executes via the event queue, on the reactor thread, after the next select.
        XeBinderReactor.getInstance().postEvent(event, true);
    }

    // next task fire timer
    long getNextFireTime() {

        return lastFireTime + interval;
    }

    public abstract void run();
}
