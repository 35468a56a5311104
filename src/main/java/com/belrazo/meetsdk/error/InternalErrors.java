package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;

/**
 * Numeric error codes shared across the session SDK. Codes from different groups overlap:
 * SYSTEM_ERROR and PROTOCOL_ERROR_DSID_ALREADY_START are both 0x28, and PROTOCOL_ERROR and
 * PROTOCOL_ERROR_DSID_NOT_JOIN are both 0x32. The group, not the number alone, decides the
 * meaning.
 */
public interface InternalErrors extends SessionError {

    int APPLICATION_ERROR = 0x00000A;
    int NETWORK_ERROR = 0x000014;
    int PROXY_ERROR = 0x00001E;

    int SYSTEM_ERROR = 0x28;
    int PROTOCOL_ERROR = 0x32;
    int  APP_ERROR_UNDEFINED = 0x001;
    int  APP_ERROR_INVALID_TOKEN = 0x002;  // Invalid token or binder mismatch
    int  APP_ERROR_NOT_JOIN_CONFERENCE = 0x003;
    int  APP_ERROR_WRONG_ATTENDEEID = 0x006;
    int  APP_ERROR_WRONG_CLIENT_VERSION = 0x007;  //Binder server version is above the Client

    //session connection error
    int  APP_ERROR_MODULE_DENIED = 0x01E;
    int  APP_ERROR_CAPTURE_DEVICE_NOT_FOUND = 0x01F;
    int  APP_ERROR_PALYBACK_DEVICE_NOT_FOUND = 0x020;
    int  APP_ERROR_TIMEOUT_RESOLVING = 0x029;    //Resolving Server IP error
    int  APP_ERROR_TIMEOUT_CONNECTING = 0x02A;   // Connecting /Joining in error
    int  APP_ERROR_TIMEOUT_UPGRADE = 0x02B;
    int  APP_ERROR_TIMEOUT_JOIN = 0x02C;
    int  APP_ERROR_TIMEOUT_KEEPALIVE = 0x02D;
    int  APP_ERROR_TIMEOUT_PROXY_CONNECTING = 0x02E;   //connection to Secured Proxy/firewall error

/* PROXY ERROR */
    int PROXY_ERROR_PROXY_DENIED = 0x04;
    int PROXY_ERROR_PROXY_FAILED = 0x09;
    int PROXY_ERROR_PROXY_PASSWD = 0x0D;

/* PROTOCOL ERROR */
    int PROTOCOL_ERROR__INVALID_TOKEN = 0x14;
    int PROTOCOL_ERROR_INVALID_DSID = 0x1E;
    int PROTOCOL_ERROR_DSID_ALREADY_START = 0x28;
    int PROTOCOL_ERROR_DSID_NOT_JOIN = 0x32;
    int PROTOCOL_ERROR_INVALID_DST = 0x3C;
    int PROTOCOL_ERROR_INVALID_CONFID = 0x46;
    int PROTOCOL_ERROR_CONF_END = 0x50;
    int PROTOCOL_ERROR_KICKOFF_BY_NEW_CONNECTION = 0x5A;  // the current session is be kick-off by the new connection

    //session error
    int ERR_SESSION_PARTICIPANT_OFFLINE = 0x110;
    int ERR_SESSION_PARTICIPANT_NOT_LOGIN = 0x111;
    int ERR_SESSION_NOT_IN_SESSION = 0x112;

    //share screen error
    int ERR_SCREEN_SHARE_NOT_PAUSED = 0x210; /*!< ScreenShare isn't in pause state! */
    int ERR_SCREEN_SHARE_PAUSE_FAILED = 0x211; /*!< Fail to pause ScreenShare! */
    int ERR_SCREEN_SHARE_RESUME_FAILED = 0x212; /*!< Fail to resume ScreenShare! */
    int ERR_SCREEN_SHARE_NOT_STARTED = 0x213; /*!< ScreenShare isn't started yet! */

    //video error
    int ERR_VIDEO_NOT_IN_VIDEO = 0x510;
}
