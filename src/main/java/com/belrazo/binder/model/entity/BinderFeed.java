/*
 * Exposes one feed entry of a binder as typed getters over the string-keyed properties inherited
 * from EntityBase, plus a local offline mode. Online, each getter reads its property anew. Getters
 * for linked entities turn an id property into a child object that carries that id and this feed's
 * object id, and they reuse the cached child while the id is unchanged. In offline mode the type,
 * times, board comment and actor come only from fields filled through the setters, and those
 * setters throw unless offline is set. List getters send a RETRIEVE_LIST request through
 * mBinderSdk and fill the returned list from the response listener.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BinderFeed extends EntityBase {
    private static final Logger log = LoggerFactory.getLogger(BinderFeed.class);

    /**
     * Set at construction or through setIsOffline. It decides whether the mode-dependent getters
     * read properties or return the local fields below, and whether their setters throw.
     */
    private boolean offline;

    /**
     * Cached child objects. Each getter replaces its field when the property's id changes and sets
     * it to null when the id is empty, so callers get the same instance across calls while the id
     * stays the same.
     */
    private BinderComment boardComment;
    private BinderPage firstPage;
    private BinderComment pageComment;

    private BinderResource resource;
    private BinderResource originalResource;

    private BinderMember actor;
    private BinderComment todoComment;
    private BinderTodo todo;
    private BinderFolder folder;
    private BinderFile file;
    private List<BinderResource> emailAttachments;
    private BinderObject binderObject;
    private UserBinder meet;

    /**
     * Set only through the setters and combined by getTotalProgress; no property feeds them.
     */
    private int convertStatus = 0;
    private float fileUploadProgress;

    /**
     * Local copies. Online getters overwrite them with the property value on each call; offline
     * they hold what the setters stored.
     */
    private int type;
    private long createdTime;
    private long updatedTime;

    /**
     * Defaults to online mode.
     */
    public BinderFeed() {
        this(false);
    }

    public BinderFeed(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Switching back to online does not clear the local fields, but the online getters then
     * overwrite type and times and rebuild the comment and actor from properties.
     */
    public void setIsOffline(boolean isOffline) {
        if (this.offline != isOffline) {
            this.offline = isOffline;
        }
    }

    public long getTimestamp() {
        return super.getPropertyLongValue("timestamp");
    }

    /**
     * Online, the property is read and also stored in createdTime, so after a later switch to
     * offline the last value read is returned until setCreatedTime replaces it.
     */
    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    /**
     * Throws UnsupportedOperationException online, where the getter would overwrite the stored
     * value with the property on its next call anyway.
     */
    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public int getType() {
        if (!offline) {
            type = super.getPropertyIntValue("type");
        }
        return type;
    }

    public void setType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.type = type;
    }

    public String getBinderName() {
        return super.getProperty("board_name");
    }

    public boolean isServerFeed() {
        return super.getPropertyBoolValue("is_server_feed");
    }

    public boolean isTodoFeed() {
        return super.getPropertyBoolValue("is_todo_feed");
    }

    /**
     * True only when getType() returns 260, so it follows the same offline rule as getType.
     */
    public boolean isPageComment() {
        return getType() == 260;
    }

    /**
     * Online, an empty board_comment id clears the cache and returns null, and a new id replaces
     * the cached comment. Offline, the property is ignored and the comment from setBinderComment
     * is returned, which is null if it was never set.
     */
    public BinderComment getBinderComment() {
        if (!offline) {
            String id = super.getProperty("board_comment");
            if (!StringUtils.isEmpty(id)) {
                if (boardComment == null || !StringUtils.equals(boardComment.getId(), id)) {
                    boardComment = new BinderComment();
                    boardComment.setId(id);
                    boardComment.setObjectId(mObjectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public void setBinderComment(BinderComment comment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = comment;
    }

    /**
     * Always returns 0; no property is read.
     */
    public int getFileCount() {
        return 0;
    }

    public int getPageCount() {
        return super.getPropertyIntValue("pages_count");
    }

    /**
     * Unlike the mode-dependent getters, this reads the first_page property in both modes, as do
     * the other child getters below except getActor.
     */
    public BinderPage getFirstPage() {
        String id = super.getProperty("first_page");
        if (!StringUtils.isEmpty(id)) {
            if (firstPage == null || !StringUtils.equals(firstPage.getId(), id)) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setObjectId(mObjectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public BinderComment getPageComment() {
        String id = super.getProperty("page_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pageComment == null || !StringUtils.equals(pageComment.getId(), id)) {
                pageComment = new BinderComment();
                pageComment.setId(id);
                pageComment.setObjectId(mObjectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public BinderResource getResource() {
        String id = super.getProperty("resource");
        if (!StringUtils.isEmpty(id)) {
            if (resource == null || !StringUtils.equals(resource.getId(), id)) {
                resource = new BinderResource();
                resource.setId(id);
                resource.setObjectId(mObjectId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Returns null when the feed has no resource id; otherwise it uses the cached resource's own
     * name getter.
     */
    public String getResourceName() {
        BinderResource resource = getResource();
        if (resource != null) {
            return resource.getName();
        }
        return null;
    }

    public BinderResource getOriginalResource() {
        String id = super.getProperty("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getId(), id)) {
                originalResource = new BinderResource();
                originalResource.setId(id);
                originalResource.setObjectId(mObjectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public int getPageCommentCount() {
        return super.getPropertyIntValue("page_comments_count");
    }

    public String getFileName() {
        return super.getProperty("file_name");
    }

    public boolean isEmailFeed() {
        return super.getPropertyBoolValue("is_email_feed");
    }

    public String getEmailSubject() {
        return super.getProperty("email_subject");
    }

    public String getSenderEmail() {
        return super.getProperty("sender_email");
    }

    public String getSenderName() {
        return null;
    }

    /**
     * The property is read as a long and narrowed to int, so a value outside the int range would
     * wrap.
     */
    public int getEmailAttachmentCount() {
        return (int) super.getPropertyLongValue("email_attachment_files_count");
    }

    /**
     * Reuses one list across calls: it is cleared, then the response listener adds one attachment
     * per returned id. Because the clear happens first, findEmailAttachment only matches entries
     * added earlier in the same response, so a repeated id yields one entry. The caller gets the
     * same list the listener fills, so its contents depend on when the response is handled, and a
     * non-success code leaves it empty.
     */
    public List<BinderResource> getEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<BinderResource>();
        }

        emailAttachments.clear();

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        // The property data item names which list of item mId in object mObjectId the server
        // should return.
        req.addDataItem("property", "email_attachment_files");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // Any non-success code leaves the list as cleared, and no error reaches the
                // caller.
                if (code == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    List<JsonResponseData> attachments = data
                            .datasWithKey("email_attachment_files");
                    if (attachments != null) {
                        BinderResource feed;
                        for (JsonResponseData item : attachments) {
                            String id = item.stringValueWithKey("id");
                            feed = findEmailAttachment(id);
                            if (feed == null) {
                                feed = new BinderResource();
                                feed.setObjectId(mObjectId);
                                feed.setId(id);
                                emailAttachments.add(feed);
                            }
                        }
                    }
                }
            }
        });
        return emailAttachments;
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public long getFavoriteTimestamp() {
        return super.getPropertyLongValue("favorite_timestamp");
    }

    public boolean isMeetFeed() {
        return super.getPropertyBoolValue("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getPropertyBoolValue("is_meet_deleted");
    }

    public String getMeetTopic() {
        return super.getProperty("meet_topic");
    }

    public String getMeetId() {
        return super.getProperty("meet_board_id");
    }

    public String getMeetKey() {
        return super.getProperty("meet_key");
    }

    public int getMeetStatus() {
        return super.getPropertyIntValue("meet_status");
    }

    public int getLastMeetStatus() {
        return super.getPropertyIntValue("meet_last_status");
    }

    public long getMeetScheduledStartTime() {
        return super.getPropertyLongValue("meet_schedule_start_time");
    }

    public long getMeetScheduledEndTime() {
        return super.getPropertyLongValue("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getPropertyLongValue("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getPropertyLongValue("meet_ended_time");
    }

    /**
     * Online, an empty actor id stores a blank BinderMember instead of null. The result is
     * therefore null only offline, when setActor was never called or was given null. In that case
     * the id (always null offline), the mode and the type are logged before null is returned.
     */
    public BinderMember getActor() {
        String id = null;
        if (!offline) {
            id = super.getProperty("actor");
            if (!StringUtils.isEmpty(id)) {
                if (actor == null || !StringUtils.equals(actor.getId(), id)) {
                    actor = new BinderMember();
                    actor.setId(id);
                    actor.setObjectId(mObjectId);
                }
            } else {
                actor = new BinderMember();
            }
        }
        if (actor == null) {
            log.warn("getActor(), id={}", id);
            log.warn("getActor(), mIsOffline={}", offline);
            log.warn("getActor(), feed type={}", getType());
        }
        return actor;
    }

    public void setActor(BinderMember actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    /**
     * Builds a new list on each call, with one member per returned id and no duplicate check. The
     * caller gets the list the listener fills, which stays empty on a non-success code.
     */
    public List<BinderMember> getEffectedUsers() {
        final List<BinderMember> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("property", "effected_users");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    final List<JsonResponseData> dataUsers = data.datasWithKey("effected_users");
                    if (dataUsers != null) {
                        for (JsonResponseData u : dataUsers) {
                            BinderMember member = new BinderMember();
                            member.setId(u.stringValueWithKey("id"));
                            member.setObjectId(mObjectId);
                            users.add(member);
                        }
                    }
                }
            }
        });
        return users;
    }

    /**
     * Takes the first entry of a fresh getEffectedUsers call, so it sends its own request, and it
     * returns null while that list is empty.
     */
    public BinderMember getEffectedUser() {
        List<BinderMember> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    public BinderComment getTodoComment() {
        String id = super.getProperty("todo_comment");
        if (!StringUtils.isEmpty(id)) {
            if (todoComment == null || !StringUtils.equals(todoComment.getId(), id)) {
                todoComment = new BinderComment();
                todoComment.setId(id);
                todoComment.setObjectId(mObjectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    public String getFolderName() {
        return super.getProperty("folder_name");
    }

    public int getPinnedFeedContentType() {
        return super.getPropertyIntValue("pinned_content_type");
    }

    /**
     * Like getEffectedUsers, it fills a new list per call from the listener, but response items
     * are not checked for null here as they are in BinderFile.getPages.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "pages");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    final List<JsonResponseData> dataPages = data.datasWithKey("pages");
                    if (dataPages != null) {
                        for (JsonResponseData item : dataPages) {
                            String id = item.stringValueWithKey("id");
                            BinderPage page = new BinderPage();
                            page.setId(id);
                            page.setObjectId(mObjectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public BinderTodo getTodo() {
        String id = super.getProperty("todo");
        if (!StringUtils.isEmpty(id)) {
            if (todo == null || !StringUtils.equals(todo.getId(), id)) {
                todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public BinderFolder getFolder() {
        String id = super.getProperty("folder");
        if (!StringUtils.isEmpty(id)) {
            if (folder == null || !StringUtils.equals(folder.getId(), id)) {
                folder = new BinderFolder();
                folder.setId(id);
                folder.setObjectId(mObjectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    public BinderFile getFile() {
        String id = super.getProperty("file");
        if (!StringUtils.isEmpty(id)) {
            if (file == null || !StringUtils.equals(file.getId(), id)) {
                file = new BinderFile();
                file.setId(id);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * The meet's object id is the current user's id from mBinderSdk, not this feed's object id as
     * in the other child getters.
     */
    public UserBinder getMeet() {
        String id = super.getProperty("meet");
        if (!StringUtils.isEmpty(id)) {
            if (meet == null || !StringUtils.equals(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    /**
     * Linear search by id that skips null entries. It returns null for a missing or empty list or
     * when no entry matches.
     */
    private BinderResource findEmailAttachment(String itemId) {
        if (emailAttachments != null && !emailAttachments.isEmpty()) {
            for (BinderResource res : emailAttachments) {
                if (res != null && StringUtils.equals(res.getId(), itemId)) {
                    return res;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns false when getActor() is null, which happens only offline; otherwise the answer
     * comes from the actor's isMyself().
     */
    public boolean isSentFromMyself() {
        BinderMember actor = getActor();
        if (actor == null) {
            return false;
        }
        return actor.isMyself();
    }

    /**
     * Always returns false; no property is read.
     */
    public boolean isPinned() {
        return false;
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    /**
     * The binder id is stored as the object's object id, not its id. An empty board_id gives a new
     * blank BinderObject on each call instead of null, so this getter never returns null.
     */
    public BinderObject getBinderObject() {
        String id = getBinderId();
        if (!StringUtils.isEmpty(id)) {
            if (binderObject == null || !StringUtils.equals(id, binderObject.getObjectId())) {
                binderObject = new BinderObject();
                binderObject.setObjectId(id);
            }
        } else {
            binderObject = new BinderObject();
        }
        return binderObject;
    }

    /**
     * Online, getActor() never returns null, so the id comes straight from the cached or blank
     * member.
     */
    public String getActorId() {
        return getActor().getId();
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setFileUploadProgress(float fileUploadProgress) {
        this.fileUploadProgress = fileUploadProgress;
    }

    /**
     * Example: with convertStatus 10 and upload progress 42.5 the result is 42.5. Any other
     * status, including the default 0, gives 100.
     */
    public float getTotalProgress() {
        // Only convert status 10 reports the upload progress; otherwise complete.
        if (convertStatus == 10) {
            return fileUploadProgress;
        } else {
            return 100f;
        }
    }
}
