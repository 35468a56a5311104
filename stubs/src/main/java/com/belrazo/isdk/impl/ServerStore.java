/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the server, kept in memory and shared by every MxBinderSdkImpl of
 * the process. It holds users, meets (boards), rosters, comments, files, pages and page elements,
 * answers each request from that state and pushes the changes to the subscriptions of all clients.
 */
package com.belrazo.isdk.impl;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType;
import com.belrazo.isdk.util.Log;
import com.belrazo.stub.dsserver.DesktopShareServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-process binder server. Every call comes on the caller's thread. Pushes are queued when a
 * state changes and drained when the outermost client call returns, so a request's answer always
 * comes before the pushes it causes (except BOARD_COPY_FILE, which drains first).
 */
final class ServerStore {
    private static final String TAG = "ServerStore";
    private static final ServerStore INSTANCE = new ServerStore();

    /** Page types, as the page viewers read them from "page_type". */
    private static final int PAGE_WHITEBOARD = 0;
    private static final int PAGE_UNKNOWN = 1;
    private static final int PAGE_IMAGE = 10;
    private static final int PAGE_WEB = 20;
    private static final int PAGE_VIDEO = 30;
    private static final int PAGE_AUDIO = 40;
    private static final int PAGE_PDF = 50;
    private static final int PAGE_URL = 60;
    private static final int PAGE_NOTE = 70;
    private static final int PAGE_DESKTOP_SHARE = 80;
    private static final int PAGE_GEO = 90;

    /** Ports the media conferences are announced on; the engine stand-ins do not connect. */
    private static final long MEDIA_UDP_PORT = 5004;
    private static final long MEDIA_TCP_PORT = 443;

    private enum Kind { EVENTS, ROSTERS, COMMENTS, FILES, ELEMENTS, PAGE }

    private static final class User {
        String id;
        String orgId = "";
        String uniqueId = "";
        String firstName = "";
        String email = "";
    }

    private static final class Roster {
        String id;
        MxBinderSdkImpl client;
        User user;
        String tag = "";
        boolean inVoip;
        boolean voipMuted;
        long ssrc;
        boolean inVideo;
        boolean broadcast;
        int updateTypes;
        long number;
    }

    private static final class Comment {
        String id;
        String text;
        long created;
        long updated;
        String actor;
    }

    private static final class BFile {
        String id;
        String name;
        long updated;
        final List<String> pageIds = new ArrayList<>();
    }

    private static final class Page {
        String id;
        String fileId;
        int type;
        long width;
        long height;
        String name;
        long updated;
        /** Paths, urls and other per-type values, read as properties under their own keys. */
        final Map<String, Object> props = new HashMap<>();
        final List<String> elementIds = new ArrayList<>();
    }

    private static final class Element {
        String id;
        String pageId;
        String svgTag;
        long type;
        long created;
        long updated;
        final Map<String, String> resources = new LinkedHashMap<>();
    }

    private static final class Board {
        String id;
        String meetKey;
        String topic;
        String domainHost;
        boolean ended;
        String hostRid;
        String presenterRid;
        int recording;
        boolean recordedOnce;
        boolean pageShareStarted;
        String pageSharePage = "";
        boolean dsInProgress;
        String dsId = "";
        long dsStatus;
        String dsConfIp = "";
        long dsConfPort;
        String dsConfId = "";
        String dsConfToken = "";
        boolean audioActive;
        boolean videoActive;
        String audioConfId;
        String audioConfToken;
        String videoConfId;
        String videoConfToken;
        long rosterCount;
        final Map<String, Roster> rosters = new LinkedHashMap<>();
        /** Rosters that left: their properties stay readable, as in a client's cache after a DELETE. */
        final Map<String, Roster> leftRosters = new HashMap<>();
        final Map<String, Comment> comments = new LinkedHashMap<>();
        final Map<String, BFile> files = new LinkedHashMap<>();
        final Map<String, Page> pages = new LinkedHashMap<>();
        /** Deleted pages: their properties stay readable, as in a client's cache after a PAGE_DELETE. */
        final Map<String, Page> deletedPages = new HashMap<>();
        final Map<String, Element> elements = new LinkedHashMap<>();
    }

    private static final class Sub {
        MxBinderSdkImpl client;
        String requestId;
        String boardId;
        Kind kind;
        String pageId;
        boolean active = true;
    }

    private static final class Push {
        final Sub sub;
        final JSONObject datas;

        Push(Sub sub, JSONObject datas) {
            this.sub = sub;
            this.datas = datas;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long sequence;
    private long lastTime;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, Board> boards = new HashMap<>();
    private final Map<String, Board> boardsByKey = new HashMap<>();
    private final Map<String, String> uploads = new HashMap<>();
    private final List<Sub> subs = new ArrayList<>();
    private final ArrayDeque<Push> queue = new ArrayDeque<>();
    private int depth;
    private boolean draining;

    private ServerStore() {
    }

    static ServerStore get() {
        return INSTANCE;
    }

    String newId(String prefix) {
        return prefix + (++sequence);
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---------------------------------------------------------------------------------------------
    // Calls in and push delivery

    void enter() {
        depth++;
    }

    void exit() {
        depth--;
        if (depth == 0 && !draining) {
            draining = true;
            try {
                drain();
            } finally {
                draining = false;
            }
        }
    }

    private void drain() {
        Push push;
        while ((push = queue.poll()) != null) {
            if (push.sub.active && !push.sub.client.isCleanedUp()) {
                push.sub.client.deliver(push.sub.requestId,
                        new JsonResponse(ResponseCodeType.SUCCESS, 0, null, push.datas));
            }
        }
    }

    void removeSubscription(MxBinderSdkImpl client, String requestId) {
        for (Iterator<Sub> it = subs.iterator(); it.hasNext(); ) {
            Sub sub = it.next();
            if (sub.client == client && sub.requestId.equals(requestId)) {
                sub.active = false;
                it.remove();
            }
        }
    }

    void removeClient(MxBinderSdkImpl client) {
        for (Iterator<Sub> it = subs.iterator(); it.hasNext(); ) {
            Sub sub = it.next();
            if (sub.client == client) {
                sub.active = false;
                it.remove();
            }
        }
    }

    private void subscribe(MxBinderSdkImpl client, JsonRequest req, Board b, Kind kind, String pageId) {
        if (req.getRequestId() == null) {
            return;
        }
        removeSubscription(client, req.getRequestId());
        Sub sub = new Sub();
        sub.client = client;
        sub.requestId = req.getRequestId();
        sub.boardId = b.id;
        sub.kind = kind;
        sub.pageId = pageId;
        subs.add(sub);
    }

    /** Queues datas to the board's subscriptions of a kind, optionally only one client's or all but one. */
    private void push(Board b, Kind kind, String pageId, JSONObject datas, MxBinderSdkImpl only, MxBinderSdkImpl except) {
        for (Sub sub : subs) {
            if (sub.boardId.equals(b.id) && sub.kind == kind
                    && (pageId == null || pageId.equals(sub.pageId))
                    && (only == null || sub.client == only) && sub.client != except) {
                queue.add(new Push(sub, datas));
            }
        }
    }

    private void event(Board b, JSONObject event, MxBinderSdkImpl only, MxBinderSdkImpl except) {
        push(b, Kind.EVENTS, null, obj("event", new JSONArray().put(event)), only, except);
    }

    private void pushList(Board b, Kind kind, String pageId, String key, JSONArray items, MxBinderSdkImpl except) {
        if (items.length() > 0) {
            push(b, kind, pageId, obj(key, items), null, except);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    private static JSONObject obj(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static JSONObject delta(String id, String operation) {
        return obj("id", id, "operation", operation);
    }

    private static List<String> strings(JSONObject data, String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    result.add(array.optString(i));
                }
            }
        }
        return result;
    }

    private static String str(JSONObject data, String key) {
        return data.isNull(key) ? "" : data.optString(key, "");
    }

    private static JsonResponse ok(JSONObject datas) {
        return new JsonResponse(ResponseCodeType.SUCCESS, 0, null, datas);
    }

    private static JsonResponse error(int code, String description) {
        Log.w(TAG, "error " + code + ": " + description);
        return new JsonResponse(ResponseCodeType.ERROR, code, description, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    JsonResponse handle(MxBinderSdkImpl c, JsonRequest req, boolean longRequest) {
        String type = (req.getType() == null) ? "" : req.getType();
        if (!c.isConnected()) {
            return error(503, "not connected");
        }
        JSONObject d = req.getData();
        switch (type) {
            case "LOGIN":
                return login(c, d);
            case "LOGOUT":
                c.setUser(null);
                return ok(null);
            case "START_MEET":
                return startMeet(c, d);
            case "JOIN_MEET":
                return joinMeet(c, d);
            case "LEAVE_MEET":
                return leaveMeet(c, d);
            case "END_MEET":
                return endMeet(c, d);
            case "UNSUBSCRIBE_BOARD":
            case "UNSUBSCRIBE_BOARD_PAGE":
            case "POST_LOG":
                // Unsubscribing is done by unregisterSubscribeListener, per request id: several
                // subscriptions share one board.
                return ok(null);
            case "GET_UPLOAD_FEED_ID": {
                String feedId = newId("FD");
                String fileId = newId("F");
                uploads.put(feedId, fileId);
                return ok(obj("upload_feed_id", feedId, "upload_file_id", fileId));
            }
            default:
                break;
        }

        Board b = boards.get(req.getObjectId());
        if (b == null) {
            return error(404, "no such board: " + req.getObjectId());
        }
        if (b.ended) {
            return error(410, "meet has ended");
        }
        Roster me = rosterOf(c, b);
        String item = (req.getItemId() == null) ? "" : req.getItemId();

        switch (type) {
            case "SUBSCRIBE_BOARD":
                if (longRequest) {
                    subscribe(c, req, b, Kind.EVENTS, null);
                }
                return ok(obj("state", "MEET_STATE_UPTODATE"));
            case "SUBSCRIBE_BOARD_PAGE":
                if (!b.pages.containsKey(item)) {
                    return error(404, "no such page: " + item);
                }
                if (longRequest) {
                    subscribe(c, req, b, Kind.PAGE, item);
                }
                return ok(null);
            case "RETRIEVE_LIST":
                return retrieveList(c, req, b, item, longRequest);
            case "RETRIEVE_PROPERTY":
                return retrieveProperty(c, b, item, d);
            case "HAS_RESOURCE":
            case "GET_RESOURCE_PATH": {
                Element e = b.elements.get(item);
                if (e == null) {
                    return error(404, "no such element: " + item);
                }
                String path = e.resources.get(str(d, "resource_name"));
                if ("HAS_RESOURCE".equals(type)) {
                    return ok(obj("result", path != null && new File(path).isFile()));
                }
                return (path == null) ? error(404, "no such resource") : ok(obj("properties", obj("resource_path", path)));
            }
            default:
                break;
        }

        if (me == null) {
            return error(403, "not a participant of this meet");
        }
        switch (type) {
            case "CREATE_COMMENT":
                return createComment(b, me, d);
            case "DELETE_COMMENT": {
                String id = str(d, "comment_id");
                if (b.comments.remove(id) == null) {
                    return error(404, "no such comment: " + id);
                }
                pushList(b, Kind.COMMENTS, null, "comments", new JSONArray().put(delta(id, "DELETE")), null);
                return ok(null);
            }
            case "MUTE":
            case "UNMUTE":
            case "MUTE_ALL":
                return mute(c, b, me, type, d);
            case "ROSTER_SET_TAG": {
                Roster r = b.rosters.get(item);
                if (r == null) {
                    return error(404, "no such roster: " + item);
                }
                r.tag = str(d, "tag");
                r.updateTypes |= 8;
                pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(r.id, "UPDATE")), null);
                return ok(null);
            }
            case "SET_RECORDING_STATE":
                return setRecording(b, d.optInt("state", -1));
            case "GET_MEET_RECORDING_PUBLIC_URL":
                if (!b.recordedOnce) {
                    return error(404, "meet has no recording");
                }
                return ok(obj("url", "https://" + b.domainHost + "/rec/" + b.meetKey));
            case "JOIN_AUDIO":
                me.inVoip = true;
                me.voipMuted = d.optBoolean("mute", false);
                me.ssrc = d.optLong("ssrc", 0);
                me.updateTypes = 1;
                if (!b.audioActive) {
                    b.audioActive = true;
                    event(b, obj("name", "MEET_AUDIO_CONF_STARTED"), null, null);
                }
                pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(me.id, "UPDATE")), null);
                return ok(null);
            case "LEAVE_AUDIO":
                me.inVoip = false;
                me.updateTypes = 1;
                pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(me.id, "UPDATE")), null);
                return ok(null);
            case "JOIN_VIDEO":
                me.inVideo = true;
                me.broadcast = d.optBoolean("broadcast", false);
                me.updateTypes = 4;
                if (!b.videoActive) {
                    b.videoActive = true;
                    event(b, obj("name", "MEET_VIDEO_CONF_STARTED"), null, null);
                }
                pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(me.id, "UPDATE")), null);
                return ok(null);
            case "LEAVE_VIDEO":
                me.inVideo = false;
                me.broadcast = false;
                me.updateTypes = 4;
                pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(me.id, "UPDATE")), null);
                return ok(null);
            case "SET_PRESENTER": {
                String rid = str(d, "roster_id");
                if (!b.rosters.containsKey(rid)) {
                    return error(404, "no such roster: " + rid);
                }
                setPresenter(b, rid);
                return ok(null);
            }
            case "SWITCH_PAGE": {
                String pageId = str(d, "page_id");
                if (!b.pages.containsKey(pageId)) {
                    return error(404, "no such page: " + pageId);
                }
                b.pageShareStarted = true;
                b.pageSharePage = pageId;
                event(b, obj("name", "MEET_PAGE_SHARING_SWITCHED", "page_id", pageId), null, null);
                return ok(null);
            }
            case "STOP_PAGE_SHARING":
                if (b.pageShareStarted) {
                    b.pageShareStarted = false;
                    b.pageSharePage = "";
                    event(b, obj("name", "MEET_PAGE_SHARING_STOPPED"), null, null);
                }
                return ok(null);
            case "START_DESKTOP_SHARING":
                return startDesktopSharing(b);
            case "SET_DESKTOP_SHARING_STATE": {
                if (b.dsId.isEmpty()) {
                    return error(404, "no desktop sharing");
                }
                b.dsStatus = d.optLong("state", 0);
                if (b.dsStatus == 0) {
                    b.dsInProgress = false;
                }
                // Sent to the sender too, which reports the start from it; a stop (0) is not
                // echoed, as it would run the sender's stop handler before its own quit sequence.
                event(b, obj("name", "MEET_DS_STATUS_UPDATED", "status", b.dsStatus, "page_id", b.dsId), null,
                        b.dsStatus == 0 ? c : null);
                return ok(null);
            }
            case "BOARD_DELETE_PAEG":
                return deletePages(b, strings(d, "pages"));
            case "CREATE_FILE":
                return createFile(b, d, fileType(str(d, "type")), str(d, "path"), null);
            case "UPLOAD_ORIGINAL_FILE": {
                String fileId = uploads.remove(str(d, "upload_id"));
                if (fileId == null || !fileId.equals(str(d, "upload_file_id"))) {
                    return error(400, "unknown upload id");
                }
                String path = str(d, "path");
                return createFile(b, d, uploadType(path), path, fileId);
            }
            case "DELETE_FILE":
                return deleteFiles(b, strings(d, "files"));
            case "BOARD_COPY_FILE":
                return copyFiles(b, str(d, "to_board_id"), strings(d, "files"));
            case "MOVE_LASER_POINTER":
                event(b, obj("name", "MEET_LASER_POINT_MOVED", "page_id", str(d, "page_id"),
                        "laser_px", d.optLong("px", 0), "laser_py", d.optLong("py", 0)), null, c);
                return ok(null);
            case "CLEAR_LASER_POINTER":
                event(b, obj("name", "MEET_LASER_POINT_CLEARED", "page_id", str(d, "page_id")), null, c);
                return ok(null);
            case "CREATE_PAGE_ELEMENT":
                return createElement(b, item, d);
            case "UPDATE_PAGE_ELEMENT":
                return updateElement(b, item, d);
            case "DELETE_PAGE_ELEMENT":
                return deleteElements(b, item, strings(d, "elements"));
            default:
                return error(400, "unsupported request " + type);
        }
    }

    private JsonResponse login(MxBinderSdkImpl c, JSONObject d) {
        String type = str(d, "type");
        String key;
        String uniqueId = "";
        String orgId = "";
        if ("client".equals(type)) {
            uniqueId = str(d, "unique_id");
            orgId = str(d, "org_id");
            if (str(d, "client_id").isEmpty() || str(d, "secret").isEmpty() || uniqueId.isEmpty()) {
                return error(401, "client_id, secret and unique_id are required");
            }
            key = "client:" + orgId + ":" + uniqueId;
        } else if ("token".equals(type)) {
            if (str(d, "token").isEmpty()) {
                return error(401, "token is required");
            }
            key = "token:" + str(d, "token");
        } else {
            return error(400, "unknown login type " + type);
        }
        User user = usersByLogin.get(key);
        if (user == null) {
            user = new User();
            user.id = newId("U");
            user.uniqueId = uniqueId;
            user.orgId = orgId;
            user.firstName = uniqueId.isEmpty() ? "User " + user.id : uniqueId;
            users.put(user.id, user);
            usersByLogin.put(key, user);
        }
        c.setUser(user.id);
        return ok(null);
    }

    private JsonResponse startMeet(MxBinderSdkImpl c, JSONObject d) {
        if (c.getLoggedInUserId() == null) {
            return error(401, "login required to start a meet");
        }
        Board b = new Board();
        b.id = newId("B");
        do {
            b.meetKey = String.valueOf(100000000 + random.nextInt(900000000));
        } while (boardsByKey.containsKey(b.meetKey));
        b.topic = str(d, "topic").isEmpty() ? "Meet" : str(d, "topic");
        b.domainHost = c.getDomainHost();
        // The meet's audio and video conferences are set up with the meet, because the providers
        // read them before their first JOIN_AUDIO / JOIN_VIDEO. A server can run with a media
        // service off (system property isdk.conf.off, e.g. "video" or "audio,video"): its new
        // meets then get no such conference.
        String confOff = System.getProperty("isdk.conf.off", "");
        if (!confOff.contains("audio")) {
            b.audioConfId = "AC" + b.id;
            b.audioConfToken = newToken();
        }
        if (!confOff.contains("video")) {
            b.videoConfId = "VC" + b.id;
            b.videoConfToken = newToken();
        }
        if (d.optBoolean("auto_recording", false)) {
            b.recording = 10;
            b.recordedOnce = true;
        }
        boards.put(b.id, b);
        boardsByKey.put(b.meetKey, b);
        Roster r = addRoster(c, b);
        b.hostRid = r.id;
        b.presenterRid = r.id;
        return ok(obj("board_id", b.id, "meet_key", b.meetKey));
    }

    private JsonResponse joinMeet(MxBinderSdkImpl c, JSONObject d) {
        Board b = boardsByKey.get(str(d, "meet_key"));
        if (b == null) {
            return error(404, "no meet with key " + str(d, "meet_key"));
        }
        if (b.ended) {
            return error(410, "meet has ended");
        }
        if (rosterOf(c, b) == null) {
            Roster r = addRoster(c, b);
            if (b.hostRid == null) {
                b.hostRid = r.id;
            }
            pushList(b, Kind.ROSTERS, null, "rosters", new JSONArray().put(delta(r.id, "ADD")), c);
        }
        return ok(obj("board_id", b.id, "meet_key", b.meetKey));
    }

    private JsonResponse leaveMeet(MxBinderSdkImpl c, JSONObject d) {
        Board b = boardsByKey.get(str(d, "meet_key"));
        Roster me = (b == null) ? null : rosterOf(c, b);
        if (me == null) {
            return error(404, "not in meet " + str(d, "meet_key"));
        }
        b.rosters.remove(me.id);
        b.leftRosters.put(me.id, me);
        JSONArray items = new JSONArray().put(delta(me.id, "DELETE"));
        Roster next = b.rosters.isEmpty() ? null : b.rosters.values().iterator().next();
        boolean handOver = me.id.equals(b.hostRid) || me.id.equals(b.presenterRid);
        if (me.id.equals(b.hostRid)) {
            b.hostRid = (next != null) ? next.id : null;
        }
        if (me.id.equals(b.presenterRid)) {
            b.presenterRid = (next != null) ? next.id : null;
            if (b.dsInProgress) {
                // A presenter who leaves takes the desktop sharing along.
                b.dsInProgress = false;
                b.dsStatus = 0;
                event(b, obj("name", "MEET_DS_STATUS_UPDATED", "status", 0L, "page_id", b.dsId), null, c);
            }
        }
        if (handOver && next != null && (next.id.equals(b.hostRid) || next.id.equals(b.presenterRid))) {
            items.put(delta(next.id, "UPDATE"));
        }
        pushList(b, Kind.ROSTERS, null, "rosters", items, c);
        return ok(null);
    }

    private JsonResponse endMeet(MxBinderSdkImpl c, JSONObject d) {
        Board b = boardsByKey.get(str(d, "meet_key"));
        Roster me = (b == null) ? null : rosterOf(c, b);
        if (me == null) {
            return error(404, "not in meet " + str(d, "meet_key"));
        }
        if (!me.id.equals(b.hostRid)) {
            return error(403, "only the host can end the meet");
        }
        b.ended = true;
        event(b, obj("name", "MEET_ENDED"), null, null);
        return ok(null);
    }

    private JsonResponse retrieveList(MxBinderSdkImpl c, JsonRequest req, Board b, String item, boolean longRequest) {
        String property = str(req.getData(), "property");
        JSONArray list = new JSONArray();
        Kind kind;
        String pageId = null;
        switch (property) {
            case "rosters":
                kind = Kind.ROSTERS;
                for (Roster r : b.rosters.values()) {
                    list.put(obj("id", r.id));
                }
                break;
            case "comments":
                kind = Kind.COMMENTS;
                for (Comment m : b.comments.values()) {
                    list.put(obj("id", m.id));
                }
                break;
            case "files":
                kind = Kind.FILES;
                for (BFile f : b.files.values()) {
                    JSONArray pages = new JSONArray();
                    for (String p : f.pageIds) {
                        pages.put(obj("id", p));
                    }
                    list.put(obj("id", f.id, "pages", pages));
                }
                break;
            case "elements": {
                Page page = b.pages.get(item);
                if (page == null) {
                    return error(404, "no such page: " + item);
                }
                kind = Kind.ELEMENTS;
                pageId = page.id;
                for (String e : page.elementIds) {
                    list.put(obj("id", e));
                }
                break;
            }
            default:
                return error(400, "unsupported list " + property);
        }
        if (longRequest && req.isSubscribe()) {
            subscribe(c, req, b, kind, pageId);
        }
        return ok(obj(property, list));
    }

    private JsonResponse retrieveProperty(MxBinderSdkImpl c, Board b, String item, JSONObject d) {
        JSONObject properties = new JSONObject();
        for (String key : strings(d, "properties")) {
            Object value = property(c, b.id, item, key);
            if (value == null || String.valueOf(value).isEmpty()) {
                return error(404, "no " + key + " for " + item);
            }
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                return error(500, e.getMessage());
            }
        }
        return ok(obj("properties", properties));
    }

    private JsonResponse createComment(Board b, Roster me, JSONObject d) {
        String text = str(d, "text");
        if (text.isEmpty()) {
            return error(400, "text is required");
        }
        Comment m = new Comment();
        m.id = newId("C");
        m.text = text;
        m.created = now();
        m.updated = m.created;
        m.actor = me.id;
        b.comments.put(m.id, m);
        pushList(b, Kind.COMMENTS, null, "comments", new JSONArray().put(delta(m.id, "ADD")), null);
        return ok(obj("item_id", m.id));
    }

    private JsonResponse mute(MxBinderSdkImpl c, Board b, Roster me, String type, JSONObject d) {
        boolean mute = !"UNMUTE".equals(type);
        List<Roster> targets = new ArrayList<>();
        if ("MUTE_ALL".equals(type)) {
            for (Roster r : b.rosters.values()) {
                if (r != me) {
                    targets.add(r);
                }
            }
        } else {
            List<String> ids = strings(d, "roster_ids");
            if (ids.isEmpty() && !str(d, "roster_id").isEmpty()) {
                ids.add(str(d, "roster_id"));
            }
            if (ids.isEmpty()) {
                targets.add(me);
            }
            for (String id : ids) {
                Roster r = b.rosters.get(id);
                if (r == null) {
                    return error(404, "no such roster: " + id);
                }
                targets.add(r);
            }
        }
        JSONArray items = new JSONArray();
        for (Roster r : targets) {
            r.voipMuted = mute;
            r.updateTypes |= 1;
            items.put(delta(r.id, "UPDATE"));
        }
        pushList(b, Kind.ROSTERS, null, "rosters", items, null);
        for (Roster r : targets) {
            if (r.client != null && r.client != c) {
                event(b, obj("name", mute ? "MEET_AUDIO_MUTED_BY_HOST" : "MEET_AUDIO_UNMUTED_BY_HOST"), r.client, null);
            }
        }
        return ok(null);
    }

    private JsonResponse setRecording(Board b, int state) {
        boolean allowed;
        switch (state) {
            case 10:
                allowed = b.recording == 0;
                break;
            case 20:
                allowed = b.recording == 10 || b.recording == 30;
                break;
            case 30:
                allowed = b.recording == 20;
                break;
            case 0:
                allowed = b.recording != 0;
                break;
            default:
                allowed = false;
                break;
        }
        if (!allowed) {
            return error(400, "recording cannot go from " + b.recording + " to " + state);
        }
        b.recording = state;
        if (state == 10) {
            b.recordedOnce = true;
        }
        event(b, obj("name", "MEET_RECORDING_UPDATE", "status", state), null, null);
        return ok(null);
    }

    private void setPresenter(Board b, String rid) {
        String old = b.presenterRid;
        b.presenterRid = rid;
        JSONArray items = new JSONArray();
        if (old != null && !old.equals(rid) && b.rosters.containsKey(old)) {
            items.put(delta(old, "UPDATE"));
        }
        items.put(delta(rid, "UPDATE"));
        pushList(b, Kind.ROSTERS, null, "rosters", items, null);
        event(b, obj("name", "MEET_PRESENTER_CHANGED", "roster_id", rid), null, null);
    }

    private JsonResponse startDesktopSharing(Board b) {
        if (b.dsInProgress) {
            return error(409, "desktop sharing is already in progress");
        }
        // The DS server's port: "isdk.ds.port" when set (the in-process server is started on it
        // unless another server already listens there), otherwise the in-process server's port.
        long dsPort;
        Integer port = Integer.getInteger("isdk.ds.port");
        try {
            dsPort = DesktopShareServer.ensureStarted();
        } catch (RuntimeException e) {
            if (port == null) {
                return error(503, "desktop sharing server unavailable: " + e);
            }
            dsPort = port;
        }
        BFile f = newFile(b, "Screen Share", null);
        Page p = newPage(b, f, PAGE_DESKTOP_SHARE, 0, 0);
        b.dsId = p.id;
        b.dsInProgress = true;
        b.dsStatus = 0;
        b.dsConfIp = System.getProperty("isdk.ds.host", "localhost");
        b.dsConfPort = dsPort;
        b.dsConfId = "DS" + p.id;
        b.dsConfToken = newToken();
        pushList(b, Kind.FILES, null, "files", fileCreated(f), null);
        event(b, obj("name", "MEET_DS_CONF_STARTED"), null, null);
        return ok(obj("page_id", p.id));
    }

    // ---------------------------------------------------------------------------------------------
    // Files, pages and elements

    private static int fileType(String type) {
        switch (type) {
            case "whiteboard":
                return PAGE_WHITEBOARD;
            case "image":
                return PAGE_IMAGE;
            case "web":
                return PAGE_WEB;
            case "video":
                return PAGE_VIDEO;
            case "audio":
                return PAGE_AUDIO;
            case "pdf":
                return PAGE_PDF;
            case "url":
                return PAGE_URL;
            case "note":
                return PAGE_NOTE;
            case "geo_location":
                return PAGE_GEO;
            default:
                return -1;
        }
    }

    /** Type of an uploaded file from its content: an image, a PDF, else a web page by its name. */
    private static int uploadType(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return PAGE_UNKNOWN;
        }
        if (FileProbe.imageSize(file) != null) {
            return PAGE_IMAGE;
        }
        if (FileProbe.isPdf(file)) {
            return PAGE_PDF;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        return (name.endsWith(".html") || name.endsWith(".htm")) ? PAGE_WEB : PAGE_UNKNOWN;
    }

    private BFile newFile(Board b, String name, String id) {
        BFile f = new BFile();
        f.id = (id != null) ? id : newId("F");
        f.name = name;
        f.updated = now();
        b.files.put(f.id, f);
        return f;
    }

    private Page newPage(Board b, BFile f, int type, long width, long height) {
        Page p = new Page();
        p.id = newId("P");
        p.fileId = f.id;
        p.type = type;
        p.width = width;
        p.height = height;
        p.name = f.name;
        p.updated = now();
        f.pageIds.add(p.id);
        b.pages.put(p.id, p);
        return p;
    }

    private static JSONArray fileCreated(BFile f) {
        JSONArray items = new JSONArray().put(delta(f.id, "ADD"));
        for (String p : f.pageIds) {
            items.put(obj("id", f.id, "operation", "PAGE_CREATE", "page_id", p));
        }
        return items;
    }

    /**
     * Creates a file and its pages from CREATE_FILE or UPLOAD_ORIGINAL_FILE data. Image pages get
     * their size from the image, PDF files one page per PDF page, each with its own one-page PDF
     * file and size; the paths the page viewers load are kept as page properties.
     */
    private JsonResponse createFile(Board b, JSONObject d, int type, String path, String fileId) {
        if (type < 0) {
            return error(400, "unknown file type " + str(d, "type"));
        }
        File source = path.isEmpty() ? null : new File(path);
        if (type != PAGE_WHITEBOARD && type != PAGE_URL && (source == null || !source.isFile())) {
            return error(404, "no file at " + path);
        }
        String name = str(d, "name");
        if (name.isEmpty()) {
            name = (source != null) ? source.getName() : (type == PAGE_URL ? str(d, "url") : "Whiteboard");
        }
        long width = d.optLong("width", 0);
        long height = d.optLong("height", 0);
        List<int[]> sizes = new ArrayList<>();
        List<File> pdfPages = new ArrayList<>();
        if (type == PAGE_PDF) {
            Map<File, int[]> split = FileProbe.splitPdf(source);
            if (split == null) {
                return error(415, "not a PDF: " + path);
            }
            pdfPages.addAll(split.keySet());
            sizes.addAll(split.values());
        } else if (type == PAGE_IMAGE) {
            int[] size = (width > 0 && height > 0) ? new int[]{(int) width, (int) height} : FileProbe.imageSize(source);
            if (size == null) {
                return error(415, "not an image: " + path);
            }
            sizes.add(size);
        } else {
            sizes.add(new int[]{(int) (width > 0 ? width : 768), (int) (height > 0 ? height : 1024)});
        }

        BFile f = newFile(b, name, fileId);
        JSONArray ids = new JSONArray().put(obj("item_id", f.id));
        for (int i = 0; i < sizes.size(); i++) {
            Page p = newPage(b, f, type, sizes.get(i)[0], sizes.get(i)[1]);
            p.props.put("page_number", (long) (i + 1));
            p.props.put("original_resource_name", name);
            putPath(p, "thumbnail_path", str(d, "thumbnail_path"));
            switch (type) {
                case PAGE_IMAGE:
                    putPath(p, "background_path", path);
                    putPath(p, "original_image_path", str(d, "original_path").isEmpty() ? path : str(d, "original_path"));
                    break;
                case PAGE_URL:
                    p.props.put("url", str(d, "url"));
                    break;
                case PAGE_PDF:
                case PAGE_WEB:
                case PAGE_GEO:
                    File vector = (type == PAGE_PDF) ? pdfPages.get(i) : source;
                    putPath(p, "vector_path", vector.getPath());
                    p.props.put("vector_url", vector.toURI().toString());
                    p.props.put("vector_resource_name", name);
                    p.props.put("vector_size", vector.length());
                    break;
                case PAGE_VIDEO:
                case PAGE_AUDIO:
                case PAGE_NOTE:
                    putPath(p, "vector_path", path);
                    putPath(p, "background_path", str(d, "background_path"));
                    p.props.put("vector_resource_name", name);
                    p.props.put("vector_duration", d.optLong("media_length", 0));
                    break;
                case PAGE_UNKNOWN:
                    putPath(p, "original_resource_path", path);
                    break;
                default:
                    break;
            }
            ids.put(obj("item_id", p.id));
        }
        pushList(b, Kind.FILES, null, "files", fileCreated(f), null);
        return ok(obj("file_id", ids));
    }

    private static void putPath(Page p, String key, String path) {
        if (path != null && !path.isEmpty()) {
            p.props.put(key, path);
        }
    }

    /** Removes pages; a file left without pages is removed too. */
    private JsonResponse deletePages(Board b, List<String> pageIds) {
        JSONArray items = new JSONArray();
        for (String id : pageIds) {
            Page p = b.pages.remove(id);
            if (p == null) {
                continue;
            }
            removePageContent(b, p);
            items.put(obj("id", p.fileId, "operation", "PAGE_DELETE", "page_id", p.id));
            BFile f = b.files.get(p.fileId);
            if (f != null) {
                f.pageIds.remove(p.id);
                if (f.pageIds.isEmpty()) {
                    b.files.remove(f.id);
                    items.put(delta(f.id, "DELETE"));
                }
            }
        }
        if (items.length() == 0) {
            return error(404, "no such pages: " + pageIds);
        }
        pushList(b, Kind.FILES, null, "files", items, null);
        return ok(null);
    }

    private JsonResponse deleteFiles(Board b, List<String> fileIds) {
        JSONArray items = new JSONArray();
        for (String id : fileIds) {
            BFile f = b.files.remove(id);
            if (f == null) {
                continue;
            }
            for (String pageId : f.pageIds) {
                Page p = b.pages.remove(pageId);
                if (p != null) {
                    removePageContent(b, p);
                }
                items.put(obj("id", f.id, "operation", "PAGE_DELETE", "page_id", pageId));
            }
            items.put(delta(f.id, "DELETE"));
        }
        if (items.length() == 0 && !fileIds.isEmpty()) {
            return error(404, "no such files: " + fileIds);
        }
        pushList(b, Kind.FILES, null, "files", items, null);
        return ok(null);
    }

    private void removePageContent(Board b, Page p) {
        b.deletedPages.put(p.id, p);
        for (String e : p.elementIds) {
            b.elements.remove(e);
        }
        if (p.id.equals(b.pageSharePage)) {
            b.pageSharePage = "";
        }
        push(b, Kind.PAGE, p.id, obj("event", new JSONArray().put(obj("name", "PAGE_DELETED"))), null, null);
    }

    private JsonResponse copyFiles(Board from, String toBoardId, List<String> fileIds) {
        Board to = toBoardId.isEmpty() ? from : boards.get(toBoardId);
        if (to == null) {
            return error(404, "no such board: " + toBoardId);
        }
        JSONArray items = new JSONArray();
        for (String id : fileIds) {
            BFile f = from.files.get(id);
            if (f == null) {
                return error(404, "no such file: " + id);
            }
            BFile copy = newFile(to, f.name, null);
            for (String pageId : f.pageIds) {
                Page p = from.pages.get(pageId);
                Page pc = newPage(to, copy, p.type, p.width, p.height);
                pc.props.putAll(p.props);
            }
            JSONArray created = fileCreated(copy);
            for (int i = 0; i < created.length(); i++) {
                items.put(created.opt(i));
            }
        }
        pushList(to, Kind.FILES, null, "files", items, null);
        // The copy's pushes go out before its answer: the file provider shares the copied page
        // only while it still waits for this answer.
        drain();
        return ok(null);
    }

    private JsonResponse createElement(Board b, String pageId, JSONObject d) {
        Page p = b.pages.get(pageId);
        if (p == null) {
            return error(404, "no such page: " + pageId);
        }
        String svg = str(d, "svg_tag");
        if (svg.isEmpty()) {
            return error(400, "svg_tag is required");
        }
        Element e = new Element();
        e.id = newId("E");
        e.pageId = p.id;
        e.svgTag = svg;
        e.type = d.optLong("type", 0);
        e.created = now();
        e.updated = e.created;
        putResources(e, d);
        b.elements.put(e.id, e);
        p.elementIds.add(e.id);
        pushList(b, Kind.ELEMENTS, p.id, "elements", new JSONArray().put(delta(e.id, "ADD")), null);
        return ok(obj("item_id", e.id));
    }

    private JsonResponse updateElement(Board b, String elementId, JSONObject d) {
        Element e = b.elements.get(elementId);
        if (e == null) {
            return error(404, "no such element: " + elementId);
        }
        e.svgTag = str(d, "svg_tag");
        e.updated = now();
        putResources(e, d);
        pushList(b, Kind.ELEMENTS, e.pageId, "elements", new JSONArray().put(delta(e.id, "UPDATE")), null);
        return ok(obj("item_id", e.id));
    }

    private JsonResponse deleteElements(Board b, String pageId, List<String> elementIds) {
        Page p = b.pages.get(pageId);
        if (p == null) {
            return error(404, "no such page: " + pageId);
        }
        JSONArray items = new JSONArray();
        for (String id : elementIds) {
            if (p.elementIds.remove(id)) {
                b.elements.remove(id);
                items.put(delta(id, "DELETE"));
            }
        }
        if (items.length() == 0) {
            return error(404, "no such elements: " + elementIds);
        }
        pushList(b, Kind.ELEMENTS, p.id, "elements", items, null);
        return ok(null);
    }

    /** Pairs resource_names with resource_paths (the uploaded copies). */
    private static void putResources(Element e, JSONObject d) {
        List<String> names = strings(d, "resource_names");
        List<String> paths = strings(d, "resource_paths");
        for (int i = 0; i < names.size() && i < paths.size(); i++) {
            e.resources.put(names.get(i), paths.get(i));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rosters and properties

    private Roster addRoster(MxBinderSdkImpl c, Board b) {
        Roster r = new Roster();
        r.id = newId("R");
        r.client = c;
        r.user = users.get(c.getLoggedInUserId());
        r.number = ++b.rosterCount;
        b.rosters.put(r.id, r);
        return r;
    }

    private static Roster rosterOf(MxBinderSdkImpl c, Board b) {
        for (Roster r : b.rosters.values()) {
            if (r.client == c) {
                return r;
            }
        }
        return null;
    }

    /**
     * A property as the client c sees it: a board's own key when item is empty, else a key of the
     * roster, page, file, comment or element item of the board; for a user object, item user_board
     * entries name a board. Null when there is no such value.
     */
    Object property(MxBinderSdkImpl c, String objectId, String item, String key) {
        Board b = boards.get(objectId);
        if (b == null) {
            User u = users.get(objectId);
            if (u == null) {
                return null;
            }
            if (item.isEmpty()) {
                return userProperty(u, key);
            }
            Board ub = boards.get(item);
            if (ub == null) {
                return null;
            }
            return "board_id".equals(key) ? ub.id : ("name".equals(key) ? ub.topic : null);
        }
        if (item.isEmpty()) {
            return boardProperty(c, b, key);
        }
        Roster r = b.rosters.containsKey(item) ? b.rosters.get(item) : b.leftRosters.get(item);
        if (r != null) {
            return rosterProperty(c, b, r, key);
        }
        Page p = b.pages.containsKey(item) ? b.pages.get(item) : b.deletedPages.get(item);
        if (p != null) {
            return pageProperty(b, p, key);
        }
        BFile f = b.files.get(item);
        if (f != null) {
            switch (key) {
                case "name":
                    return f.name;
                case "first_page":
                    return f.pageIds.isEmpty() ? null : f.pageIds.get(0);
                case "page_count":
                    return (long) f.pageIds.size();
                case "board_id":
                    return b.id;
                case "updated_time":
                    return f.updated;
                default:
                    return null;
            }
        }
        Comment m = b.comments.get(item);
        if (m != null) {
            switch (key) {
                case "text":
                    return m.text;
                case "created_time":
                    return m.created;
                case "updated_time":
                    return m.updated;
                case "actor":
                    return m.actor;
                case "is_deleted":
                    return false;
                default:
                    return null;
            }
        }
        Element e = b.elements.get(item);
        if (e != null) {
            switch (key) {
                case "svg_tag":
                    return e.svgTag;
                case "svg_tag_type":
                    return e.type;
                case "created_time":
                    return e.created;
                case "updated_time":
                    return e.updated;
                case "is_deleted":
                    return false;
                default:
                    return null;
            }
        }
        return null;
    }

    private static Object userProperty(User u, String key) {
        switch (key) {
            case "id":
            case "user_id":
                return u.id;
            case "unique_id":
                return u.uniqueId;
            case "org_id":
                return u.orgId;
            case "first_name":
            case "name":
                return u.firstName;
            case "email":
                return u.email;
            default:
                return null;
        }
    }

    private Object boardProperty(MxBinderSdkImpl c, Board b, String key) {
        Roster me = rosterOf(c, b);
        switch (key) {
            case "id":
            case "board_id":
                return b.id;
            case "meet_key":
                return b.meetKey;
            case "topic":
            case "name":
                return b.topic;
            case "myself_roster":
                return (me != null) ? me.id : null;
            case "is_presenter":
                return me != null && me.id.equals(b.presenterRid);
            case "is_host":
                return me != null && me.id.equals(b.hostRid);
            case "user_board":
                // The meet is in the user's own binder list under the board's id.
                return (c.getLoggedInUserId() != null) ? b.id : null;
            case "host_roster":
                return b.hostRid;
            case "presenter_roster":
                return b.presenterRid;
            case "recording_status":
                return (long) b.recording;
            case "telephone_numbers":
                // The call-in numbers of the telephony configuration: [[numbers...],[locations...]].
                return System.getProperty("isdk.telephone.numbers", "");
            case "user_zone":
                return "";
            case "page_share_is_started":
                return b.pageShareStarted;
            case "page_share_sharing_page":
                return b.pageSharePage;
            case "desktop_share_is_in_progress":
                return b.dsInProgress;
            case "desktop_share_id":
                return b.dsId;
            case "desktop_share_conf_ip":
                return b.dsConfIp;
            case "desktop_share_conf_port":
                return b.dsConfPort;
            case "desktop_share_conf_id":
                return b.dsConfId;
            case "desktop_share_conf_token":
                return b.dsConfToken;
            case "is_audio_conf_in_progress":
                return b.audioActive;
            case "is_video_conf_in_progress":
                return b.videoActive;
            case "audio_conf_id":
                return b.audioConfId;
            case "audio_conf_token":
                return b.audioConfToken;
            case "audio_conf_address":
            case "video_conf_address":
                return b.domainHost;
            case "audio_udp_port":
            case "video_udp_port":
                return MEDIA_UDP_PORT;
            case "audio_tcp_port":
            case "video_tcp_port":
                return MEDIA_TCP_PORT;
            case "audio_edge_servers":
                return "[]";
            case "video_conf_id":
                return b.videoConfId;
            case "video_conf_token":
                return b.videoConfToken;
            default:
                return null;
        }
    }

    private static Object rosterProperty(MxBinderSdkImpl c, Board b, Roster r, String key) {
        switch (key) {
            case "id":
                return r.id;
            case "is_myself":
                return r.client == c;
            case "roster_tag":
                return r.tag;
            case "is_in_voip_session":
                return r.inVoip;
            case "is_voip_muted":
            case "is_telephone_muted":
                return r.voipMuted;
            case "is_deleted":
                return !b.rosters.containsKey(r.id);
            case "is_in_telephony_Session":
            case "is_pure_telephony_roster":
            case "is_team":
                return false;
            case "is_in_video_session":
                return r.inVideo;
            case "is_broadcast":
                return r.broadcast;
            case "ssrc":
                return r.ssrc;
            case "is_host":
                return r.id.equals(b.hostRid);
            case "is_presenter":
                return r.id.equals(b.presenterRid);
            case "isonline":
                return r.client != null && !r.client.isCleanedUp();
            case "update_types":
                return (long) r.updateTypes;
            case "participant_number":
                return r.number;
            case "first_name":
            case "name":
                return (r.user != null) ? r.user.firstName : "Guest " + r.number;
            default:
                return (r.user != null) ? userProperty(r.user, key) : null;
        }
    }

    private static Object pageProperty(Board b, Page p, String key) {
        switch (key) {
            case "id":
                return p.id;
            case "page_type":
                return (long) p.type;
            case "file":
                return p.fileId;
            case "binder_id":
                return b.id;
            case "name":
                return p.name;
            case "width":
                return p.width;
            case "height":
                return p.height;
            case "updated_time":
            case "sequence":
                return p.updated;
            case "elements_count":
                return (long) p.elementIds.size();
            case "is_empty_whiteBoard":
                return p.type == PAGE_WHITEBOARD && p.elementIds.isEmpty();
            case "has_background":
                return p.props.containsKey("background_path");
            case "has_vector":
                return p.props.containsKey("vector_path");
            case "has_thumbnail":
                return p.props.containsKey("thumbnail_path");
            case "has_original_image":
                return p.props.containsKey("original_image_path");
            case "has_original_resource":
                return p.props.containsKey("original_resource_path");
            case "is_deleted":
                return !b.pages.containsKey(p.id);
            default:
                return p.props.get(key);
        }
    }
}
