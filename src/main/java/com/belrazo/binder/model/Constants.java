/*
 * Collects the model's shared constant codes, each nested interface grouping the int or String
 * values for one kind of value, plus one enum for binder state. Fields of an interface are
 * implicitly public, static and final, so callers reach them by qualified name, such as
 * Constants.EntryType.ENTRY_FILE, or unqualified after implementing Constants.
 */
package com.belrazo.binder.model;

public interface Constants {
    String BELRAZO_BINDER_EMAIL_DOMAIN = "mail-domain.example";
    String EMPTY_STRING = "";
    /**
     * Java accepts this spelling as an alias of the UTF-8 charset name, so it can be passed
     * wherever a charset name is expected.
     */
    String UTF8 = "UTF8";

    /**
     * Unlike most groups here, these codes are strings and must be compared with equals rather
     * than ==.
     */
    interface UserOrgType {
        String SINGLE = "belrazo-business-single";
        String FREE = "belrazo-business-free";
        String MONTHLY = "belrazo-business-pro-monthly";
        String ANNUAL = "belrazo-business-pro-annual";
    }

    /**
     * Windows codes sit below 100, Mac codes run from 100 to 150 and cloud is 300. The generic
     * OS_TYPE_WINDOWS comes after its versions, while the generic OS_TYPE_MAC comes before its
     * versions.
     */
    interface UserOSType {
        int OS_TYPE_WINDOWS_XP = 0;
        int OS_TYPE_WINDOWS_VISTA = 10;
        int OS_TYPE_WINDOWS_7 = 20;
        int OS_TYPE_WINDOWS_8 = 30;
        int OS_TYPE_WINDOWS = 40;

        int OS_TYPE_MAC = 100;
        int OS_TYPE_MAC_10_6 = 110;
        int OS_TYPE_MAC_10_7 = 120;
        int OS_TYPE_MAC_10_8 = 130;
        int OS_TYPE_MAC_10_9 = 140;
        int OS_TYPE_MAC_10_10 = 150;

        int OS_TYPE_CLOUD = 300;
    }

    interface EntryType {
        /**
         * Zero is also the default of an int field, so an entry type that was never set reads as
         * ENTRY_UNKNOWN.
         */
        int ENTRY_UNKNOWN = 0;
        int ENTRY_FILE = 10;
        int ENTRY_FOLDER = 20;
        int ENTRY_DRIVE = 30;
        int ENTRY_BOARD = 40;
    }

    interface UserCategoryType {
        int DEFAULT = 0;
        int REAL = 10;
        /**
         * The name TEAM stands for 20 here, 1 in MemberType and 10 in UserGroupType, so it must
         * always be qualified by its nested interface.
         */
        int TEAM = 20;
        int BUSINESS_ORG = 30;
    }

    interface BinderPageElementType {
        int PAGE_ELEMENT_TYPE_UNDEFINED = 0;
        int PAGE_ELEMENT_TYPE_ARROW = 10;
        int PAGE_ELEMENT_TYPE_DOUBLE_ARROW = 20;
        int PAGE_ELEMENT_TYPE_SIGNATURE = 30;
        int PAGE_ELEMENT_TYPE_AUDIO_TAG = 40;
        int PAGE_ELEMENT_TYPE_TEXT_TAG = 50;
    }

    /**
     * Because this is an enum, ordinal() and compareTo follow the declaration order, so reordering
     * the constants changes their results.
     */
    enum BinderState {
        NONE,
        READY,
        UPTODATE,
        MEET_UPTODATE
    }

    /**
     * These codes are consecutive, 0 to 3, unlike the groups spaced by ten.
     */
    interface ConnectionStatus {
        int NONE = 0;
        int CONNECTED = 1;
        int DISCONNECTED = 2;
        int CONNECTING = 3;
    }

    interface MemberType {
        int CONTACT = 0;
        int TEAM = 1;
        int ORG = 2;
        int ORG_MEMBER = 3;
        int TEAM_MEMBER = 4;
        int BINDER_MEMBER = 5;
    }

    interface UserGroupType {
        int ORG = 0;
        int TEAM = 10;
    }

    interface UserContactStatus {
        int CONTACT_NORMAL = 0;
        int CONTACT_PENDING = 100;
        int CONTACT_INVITED = 200;
        int CONTACT_REGISTERED = 300;
        int CONTACT_UNREGISTERED = 400;
        int CONTACT_UNKNOWN = 500;
    }

    /**
     * String codes, so "1", "0" and "-1" must be compared with equals, and NONE is distinct from
     * DISABLED.
     */
    interface MeetAutoRecordingState {
        String ENABLED = "1";
        String DISABLED = "0";
        String NONE = "-1";
    }

    interface SessionRecordingStatus {
        int RECORDING_STOPPED = 0;
        int RECORDING_STARTED = 10;
        int RECORDING_PAUSED = 20;
        int RECORDING_RESUMED = 30;
        int RECORDING_SAVED = 40;
    }

    interface SessionStatus {
        /**
         * SESSION_ENDED is 0, so an int field left at its default reads as an ended session.
         */
        int SESSION_ENDED = 0;
        int SESSION_SCHEDULED = 10;
        int SESSION_STARTED = 20;
    }

    interface BinderResourceStatus {
        int BOARD_RESOURCE_STATUS_NONE = 0;
        int BOARD_RESOURCE_STATUS_QUEUED = 10;
        int BOARD_RESOURCE_STATUS_CONVERTING = 20;
        int BOARD_RESOURCE_STATUS_CONVERTED = 30;
        int BOARD_RESOURCE_STATUS_CONVERT_FAILED = 40;
        int BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED = 50;
    }

    interface TeamMemberStatus {
        int INVALID = 0;
        int INVITED = 30;
        int MEMBER = 40;
    }

    interface BinderMemberStatus {
        /**
         * BOARD_MEMBER is 0, so an int field left at its default compares equal to a full member.
         */
        int BOARD_MEMBER = 0;
        int BOARD_INVITED = 10;
        int BOARD_MEMBER_REQUESTED = 20;
        int BOARD_VISITED = 30;
    }

    interface BinderFeedType {
        int FEED_INVALID = 0;
        int FEED_BOARD_CREATE = 100;
        int FEED_BOARD_NAME_CHANGE = 101;
        int FEED_BOARD_COMMENT = 102;
        int FEED_BOARD_VOICE_COMMENT = 103;
        int FEED_PAGES_CREATE = 200;
        int FEED_PAGES_CREATE_WITH_ANNOTATION = 201;
        int FEED_PAGES_ANNOTATION = 230;
        int FEED_PAGES_UPDATE = 240;
        int FEED_PAGES_DELETE = 250;
        int FEED_PAGES_COMMENT = 260;
        int FEED_PAGES_RENAME = 270;
        int FEED_PAGES_RECYCLE = 271;
        int FEED_PAGES_MOVE = 272;
        int FEED_EMAIL_RECEIVE = 300;
        int FEED_RELATIONSHIP_JOIN = 500;
        int FEED_RELATIONSHIP_LEAVE = 501;
        int FEED_RELATIONSHIP_INVITE = 502;
        int FEED_RELATIONSHIP_DECLINE = 503;
        int FEED_RELATIONSHIP_CANCEL = 504;
        int FEED_RELATIONSHIP_REMOVE = 505;
        int FEED_RELATIONSHIP_CHANGE_ROLE = 506;

        int FEED_TODO_CREATE = 600;
        int FEED_TODO_CREATE_WITH_RESOURCE = 601;
        int FEED_TODO_UPDATE = 602;
        int FEED_TODO_DELETE = 603;
        int FEED_TODO_ASSIGN = 604;
        int FEED_TODO_COMMENT = 605;
        int FEED_TODO_ATTACHMENT = 606;
        int FEED_TODO_DUE_DATE = 607;
        int FEED_TODO_COMPLETE = 608;
        int FEED_TODO_REOPEN = 609;
        int FEED_TODO_DUE_DATE_ARRIVE = 610;

        int FEED_FOLDER_CREATE = 700;
        int FEED_FOLDER_RENAME = 701;
        int FEED_FOLDER_RECYCLE = 702;
        int FEED_FOLDER_DELETE = 703;

        int FEED_SESSION_SCHEDULE = 800;
        int FEED_SESSION_RESCHEDULE = 801;
        int FEED_SESSION_START = 802;
        int FEED_SESSION_END = 803;
        int FEED_SESSION_RECORDING_READY = 804;
        int FEED_SESSION_CANCEL = 805;
        int FEED_SESSION_RENAME = 806;
        int FEED_PIN = 900;
    }

    /**
     * Values rise in the order listed, from no access at 0 to owner at 300, with upload-only at 90
     * just below read.
     */
    interface BinderAccessType {
        int BOARD_NO_ACCESS = 0;
        int BOARD_UPLOAD_ONLY = 90;
        int BOARD_READ = 100;
        int BOARD_READ_WRITE = 200;
        int BOARD_OWNER = 300;
    }

    interface BinderFeedPageCreateType {
        // BoardFeedEntityPageCreate Type
        int FEED_PAGES_CREATE_INVALID = 0;
        /**
         * Consecutive from 0, unlike the other page and feed codes, which are spaced by ten.
         */
        int FEED_PAGES_CREATE_ADD_PAGE = 1;
        int FEED_PAGES_CREATE_IMAGE_TRANSFERING = 2;
        int FEED_PAGES_CREATE_IMAGE_TRANSFERRED = 3;
        int FEED_PAGES_CREATE_FILE_TRANSFERING = 4;
        int FEED_PAGES_CREATE_FILE_TRANSFERRED = 5;
        int FEED_PAGES_CREATE_FILE_CONVERT_FAILED = 6;
    }

    interface BinderPageType {
        int PAGE_TYPE_WHITEBOARD = 0;
        /**
         * NOT_SUPPORTED takes 1, between whiteboard at 0 and image at 10, and ANY at 999 lies
         * outside the sequence.
         */
        int PAGE_TYPE_NOT_SUPPORTED = 1;
        int PAGE_TYPE_IMAGE = 10;
        int PAGE_TYPE_WEB = 20;
        int PAGE_TYPE_VIDEO = 30;
        int PAGE_TYPE_AUDIO = 40;
        int PAGE_TYPE_PDF = 50;
        int PAGE_TYPE_URL = 60;
        int PAGE_TYPE_NOTE = 70;
        int PAGE_TYPE_DESKTOPSHARE = 80;
        int PAGE_TYPE_GEO = 90;
        int PAGE_TYPE_ANY = 999;
    }

}
