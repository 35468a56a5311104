/*
 * Builds event objects for the core event bus, each carrying its sender, an integer id and
 * optional int and object payloads.
 */
package com.belrazo.binder.ui.eventbus;

public class CoreEvent {

    /**
     * Ids start above 500, e.g. the single tap is 501.
     */
    public final static int CORE_EVENT_BASE = 500;
    public final static int EVENT_SINGLE_TAP_CONFIRMED = CORE_EVENT_BASE + 1;
    public static final int EVENT_PLAY_VIDEO = CORE_EVENT_BASE + 2;
    public static final int EVENT_PLAY_AUDIO = CORE_EVENT_BASE + 3;

    private Object source;
    private int eventId;
    public int arg1;
    public int arg2;
    public Object obj;


    private CoreEvent(Object source, int eventId) {
        this.source = source;
        this.eventId = eventId;
    }

    public int getId() {
        return eventId;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Each obtain overload fills the fields it lacks with 0 or null and passes on to the
     * five-argument version, which always makes a new event.
     */
    public static CoreEvent obtain(Object source, int id) {
        return CoreEvent.obtain(source, id, null);
    }

    public static CoreEvent obtain(Object source, int id, Object obj) {
        return CoreEvent.obtain(source, id, 0, 0, obj);
    }

    public static CoreEvent obtain(Object source, int id, int arg1, int arg2) {
        return CoreEvent.obtain(source, id, arg1, arg2, null);
    }

    public static CoreEvent obtain(Object source, int id, int arg1, int arg2, Object obj) {
        CoreEvent coreEvent = new CoreEvent(source, id);
        coreEvent.arg1 = arg1;
        coreEvent.arg2 = arg2;
        coreEvent.obj = obj;
        return coreEvent;
    }
}
