package com.belrazo.binder.websocket;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single daemon thread that runs timer tasks and posted events. All queued work runs on this
 * thread, one item at a time.
 */
public class XeBinderReactor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(XeBinderReactor.class);

    /**
     * Created eagerly, so the reactor thread starts as soon as this class is loaded.
     */
    private static XeBinderReactor instance = new XeBinderReactor();
    /**
     * Upper bound on each select wait. The loop wakes at least once a second even with no timers
     * due.
     */
    private static long maxSelectWait = 1000L;
    private Thread thread = null;

    private Selector selector = null;

    private List<XeBinderEvent> pendingEvents = new ArrayList<XeBinderEvent>();

    private List<XeBinderTimerTask> timerTasks = new ArrayList<XeBinderTimerTask>();

    public static XeBinderReactor getInstance() {

        return instance;
    }

    private XeBinderReactor() {

        try {
            selector = Selector.open();
        } catch (IOException ee) {
            logger.error(ee.toString(), ee);
        }
        thread = new Thread(this, "ReactorThread");
        // Give update priority a bit of priority boost
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY + 2);
        thread.start();

    }

    @Override
    public void run() {

        // A negative Android thread priority is more favourable than the default of 0.
        android.os.Process.setThreadPriority(-2);
        long lastTime = System.currentTimeMillis();
        long t1 = 0;
        long t2 = 0;
        while (true) {
            long remainingTime = maxSelectWait;

            long currentTime = System.currentTimeMillis();

            // Measures the whole previous pass, including up to maxSelectWait of waiting. Over
            // 5000 ms means timer firing or events ran long; t1 is the select time and t2 the
            // event time of that pass.
            long ts = currentTime - lastTime;
            if (ts > 5000) {// last loop is slow
                logger.error("last run is slow, ts=" + ts + ", t1=" + t1 + ", t2=" + t2);
            }
            lastTime = currentTime;

            // do timer tasks fire
            synchronized (timerTasks) {
                // fire() only queues an event. task.run() therefore executes later, outside this
                // lock, so tasks may call schedule or remove without breaking this iterator.
                Iterator<XeBinderTimerTask> taskIter = timerTasks.iterator();
                while (taskIter.hasNext()) {
                    XeBinderTimerTask task = taskIter.next();
                    if (task.getNextFireTime() <= currentTime) {
                        task.fire(currentTime);
                        // Tasks with a count of -1 never reach 0 and stay scheduled. Counted tasks
                        // are dropped after their last fire.
                        if (task.getRemainingTimes() == 0)
                            taskIter.remove();
                        continue;
                    }
                    // Example: now 10000 and next fire 10300 gives a wait of 300 instead of 1000.
                    // The value is always positive because due tasks were fired above, so select
                    // never gets 0, which would block with no timeout.
                    long timeMillis = task.getNextFireTime() - currentTime;
                    if (timeMillis < remainingTime)
                        remainingTime = timeMillis;
                }
            }

            try {
                // Used as an interruptible timed wait. It returns early on wakeup() from
                // enqueueEvent or schedule.
                selector.select(remainingTime);
            } catch (IOException e) {
                logger.error(e.toString(), e);
                // Ends the loop: no further timers or events run after this.
                break; // Terminate thread normally
            }

            t1 = System.currentTimeMillis() - currentTime;

            // Run any pending events
            // Make a copy of the event queue as new events may be generated
            ArrayList<XeBinderEvent> workingList = new ArrayList<XeBinderEvent>();
            // Swap the queue out under the lock so posters are not blocked while events run.
            // Events posted during this pass wait for the next one. The wakeup() they trigger
            // makes that next select return at once.
            synchronized (pendingEvents) {
                workingList.addAll(pendingEvents);
                pendingEvents.clear();
            }
            // Work through the copied list and execute the events
            // New events may be queued behind us
            Iterator<XeBinderEvent> it = workingList.iterator();

            while (it.hasNext()) {
                XeBinderEvent e = it.next();

                long timeStart = System.currentTimeMillis();
                try {
                    e.onEventFire();
                } catch (Exception ex) {
                    logger.error("run event failed, name=" + e.getName(), ex);
                }
                long timeUsed = System.currentTimeMillis() - timeStart;
                if (timeUsed >= 5000) {
                    logger.error("run event, name=" + e.getName());
                }
                it.remove();
            }

            t2 = System.currentTimeMillis() - currentTime - t1;
        }
    }

    /**
     * post a event to event queue
     * 
     * @param event
     */
    public void postEvent(XeBinderEvent event) {

        postEvent(event, false);
    }

    /**
     * post a event to queue
     * 
     * @param event
     * @param bTimer if is timer, must call this in reactor thread
     */
    public void postEvent(XeBinderEvent event, boolean bTimer) {

        if (bTimer) {
            // Only logged. The event is still queued.
            if (Thread.currentThread() != thread) {
                logger.error("timer event should always in reactor thread");
            }

            enqueueEvent(event);
        } else {
            // Allowed but logged. The event runs on the next pass, not inline.
            if (Thread.currentThread() == thread) {
                logger.warn("posting in reactor thread, event=" + event.getName());
            }
            enqueueEvent(event);
        }
    }

    private void enqueueEvent(XeBinderEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        // Force the reactor to leave select and run any pending events
        selector.wakeup();
    }

    /**
     * schedule a timer task
     * 
     * @param task the task to be scheduled
     */
    public void schedule(XeBinderTimerTask task) {

        synchronized (timerTasks) {
            // A task already scheduled is ignored, so each task is in the list at most once.
            // Rescheduling does not reset its fire time.
            if (!timerTasks.contains(task)) {
                timerTasks.add(task);
            }
        }
        // Force the reactor to leave select so as to correct the waiting time
        selector.wakeup();
    }

    /**
     * remove a scheduled timer task
     * 
     * @param task the scheduled task
     */
    public void remove(XeBinderTimerTask task) {

        synchronized (timerTasks) {
            // Does not cancel an event this task has already queued. That event still runs.
            timerTasks.remove(task);
        }
    }

    public boolean isCurrentThread() {

        return Thread.currentThread() == thread;
    }

}
