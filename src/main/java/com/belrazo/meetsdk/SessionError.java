package com.belrazo.meetsdk;

/**
 * An interface to denote error description.
 */
public interface SessionError {
    /**
     * Each area owns its own 0x100 block: 0x00 common, 0x100 session, 0x200 screen share, 0x300
     * file presenting, 0x400 audio, 0x500 video, 0x600 chat, 0x700 recording.
     */
    public static final int ERR_COMMON_BASE                     = 0x00;
    /*
     * Errors which are not clear
     */
    public static final int ERR_UNKNOWN                         = ERR_COMMON_BASE+0x01;
    /*
     * Invalid parameters
     */
    public static final int ERR_INVALID_PARAMETERS              = ERR_COMMON_BASE+0x02;
    /*
     * Proxy error
     */
    public static final int ERR_PROXY_ERROR                     = ERR_COMMON_BASE+0x03;
    /*
     *  Failed to connect server. Server is not available.
     */
    public static final int ERR_CONN_SERVER_FAILED              = ERR_COMMON_BASE+0x04;
    /*
     * Non-main thread
     */
    public static final int ERR_NOT_IN_MAIN_THREAD             = ERR_COMMON_BASE+0x05;


    /**
     * Session codes start at 0x101, e.g. ERR_SESSION_AUTHORIZATION_FAILED = 0x100 + 0x01 = 257.
     */
    public static final int ERR_SESSION_BASE                    = 0x100;
    /*
     * Authorization failed, such as wrong client id.
     */
    public static final int ERR_SESSION_AUTHORIZATION_FAILED    = ERR_SESSION_BASE+0x01;
    /*
     * Already In Session
     */
    public static final int ERR_SESSION_ALREADY_IN_SESSION      = ERR_SESSION_BASE+0x02;
    /*
     * SESSION is expired
     */
    public static final int ERR_SESSION_INVALID                 = ERR_SESSION_BASE+0x03;
    /*
     * Component is invalid
     */
    public static final int ERR_SESSION_COMPONENT_INVALID       = ERR_SESSION_BASE+0x04;
    /*
     * Component initialization failed
     */
    public static final int ERR_SESSION_COMPONENT_INITIALIZATION_FAILED = ERR_SESSION_BASE+0x05;


    /**
     * Screen share codes run 0x201 to 0x205, i.e. 513 to 517.
     */
    public static final int ERR_SCREEN_SHARE_BASE                       = 0x200;
    /*
     * Conference is not ready
     */
    public static final int ERR_SCREEN_SHARE_CONFERENCE_NOT_READY      = ERR_SCREEN_SHARE_BASE+0x01;
    /*
     * Screen sharing is already in progress
     */
    public static final int ERR_SCREEN_SHARE_IN_PROGRESS                = ERR_SCREEN_SHARE_BASE+0x02;
    /*
     * Screen sharing is not in progress
     */
    public static final int ERR_SCREEN_SHARE_NOT_IN_PROGRESS            = ERR_SCREEN_SHARE_BASE+0x03;
    /*
     * You don't have permission to share screen
     */
    public static final int ERR_SCREEN_SHARE_PRIVILEGE_NOT_ACQUIRED     = ERR_SCREEN_SHARE_BASE+0x04;
	/*
     * Failed to create screen share page
     */
    public static final int ERR_SCREEN_SHARE_CREATE_SHARING_PAGE_FAILED = ERR_SCREEN_SHARE_BASE+0x05;


    /**
     * File presenting codes run 0x301 to 0x306, i.e. 769 to 774.
     */
    public static final int ERR_FILE_PRESENTING_BASE                            = 0x300;
    /*
     * File presenting is already in progress
     */
    public static final int ERR_FILE_PRESENTING_ALREADY_IN_PROGRESS             = ERR_FILE_PRESENTING_BASE+0x01;
    /*
     * You don't have permission to share file
     */
    public static final int ERR_FILE_PRESENTING_PRIVILEGE_NOT_ACQUIRED          = ERR_FILE_PRESENTING_BASE+0x02;
    /*
     * Selected file not exist
     */
    public static final int ERR_FILE_PRESENTING_FILE_NOT_EXIST                  = ERR_FILE_PRESENTING_BASE+0x03;
    /*
     * Failed to upload file
     */
    public static final int ERR_FILE_PRESENTING_UPLOAD_FAILED                   = ERR_FILE_PRESENTING_BASE+0x04;
    /*
     * Failed to start presenting
     */
    public static final int ERR_FILE_PRESENTING_START_PRESENTING_FAILED         = ERR_FILE_PRESENTING_BASE+0x05;
    /*
     * failed to clear files
     */
    public static final int ERR_FILE_PRESENTING_CLEAR_FILES_FAILED              = ERR_FILE_PRESENTING_BASE+0x06;

    /**
     * Audio codes are 0x401 to 0x405; the VoIP constants share this block despite the different
     * prefix.
     */
    public static final int ERR_AUDIO_BASE                      = 0x400;
    /*
     * Conference is not ready
     */
    public static final int ERR_AUDIO_CONF_NOT_READY            = ERR_AUDIO_BASE+0x01;
    /*
     * Voip is already in progress
     */
    public static final int ERR_VOIP_ALREADY_IN_PROGRESS        = ERR_AUDIO_BASE+0x02;
    /*
     * Recording device not found
     */
    public static final int ERR_VOIP_RECORDING_DEVICE_NOT_FOUND     = ERR_AUDIO_BASE+0x03;
    /*
     * Playback device not found
     */
    public static final int ERR_VOIP_PLAYBACK_DEVICE_NOT_FOUND      = ERR_AUDIO_BASE+0x04;
    /*
     * Failed to join voip
     */
    public static final int ERR_VOIP_JOIN_FAILED                    = ERR_AUDIO_BASE+0x05;


    /**
     * Video codes run 0x501 to 0x504, i.e. 1281 to 1284.
     */
    public static final int ERR_VIDEO_BASE                      = 0x500;
    /*
     * Conference is not ready
     */
    public static final int ERR_VIDEO_CONFERENCE_NOT_READY      = ERR_VIDEO_BASE+0x01;
    /*
     * Video is already in progress
     */
    public static final int ERR_VIDEO_ALREADY_IN_PROGRESS       = ERR_VIDEO_BASE+0x02;
    /*
     * Video capture device not found
     */
    public static final int ERR_VIDEO_CAPTURE_DEVICE_NOT_FOUND  = ERR_VIDEO_BASE+0x03;
    /*
     * Camera is not on
     */
    public static final int ERR_VIDEO_CAMERA_NOT_ON             = ERR_VIDEO_BASE+0x04;


    /**
     * Only one chat code, 0x601 = 1537; new chat codes must stay below 0x700 to avoid the
     * recording block.
     */
    public static final int ERR_CHAT_BASE                      = 0x600;
    /*
     * Chat is already in progress
     */
    public static final int ERR_CHAT_ALREADY_IN_PROGRESS       = ERR_CHAT_BASE+0x01;


    /**
     * Recording codes run 0x701 to 0x703, i.e. 1793 to 1795.
     */
    public static final int ERR_RECORDING_BASE                      = 0x700;
    /*
     * Recording is already in progress
     */
    public static final int ERR_RECORDING_ALREADY_STARTED           = ERR_RECORDING_BASE+0x01;
    /*
     * Failed to fetch meeting url
     */
    public static final int ERR_RECORDING_FETCH_URL_FAILED          = ERR_RECORDING_BASE+0x02;
    /*
     * Failed to start/pause recording
     */
    public static final int ERR_RECORDING_OPERATION_FAILED          = ERR_RECORDING_BASE+0x03;

    /**
     * @return a SessionError ERROR_TYPE at runtime.
     */
    public int getErrorCode();

    /**
     * @return a string to describe the detail error information.
     */
    @Override
    public String toString();

    /**
     * @return a string to describe the detail error information.
     */
    public String getErrorMessage();
}
