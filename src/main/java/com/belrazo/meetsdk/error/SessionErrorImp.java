/*
 * Turns numeric error codes into SessionError objects that carry a readable message. A static
 * table maps known codes to default text; getError(int) looks up that text, while getError(int,
 * String) takes the caller's text, such as a server description.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;

import java.util.HashMap;

public class SessionErrorImp implements SessionError {
    static final String TAG = SessionErrorImp.class.getSimpleName();

    /**
     * Filled once when the class loads and only read afterwards.
     */
    static HashMap<Integer,String> errorMessages = new HashMap<>();
    static{
        errorMessages.put(2,"Invalid parameters!");
        errorMessages.put(3,"Network Proxy error, please set proxy parameter");
        errorMessages.put(4,"Connect server failed!");
        errorMessages.put(5,"The API must be called in Main Thread!");
        errorMessages.put(258,"Already in one session, end or leave the session firstly!");
        errorMessages.put(InternalErrors.ERR_SESSION_NOT_IN_SESSION,"Has not joined session!");
        errorMessages.put(259,"Session invalid, you have quited session or session has been ended!");
        errorMessages.put(260,"Component invalid, component has already been ended or session has been ended!");
        errorMessages.put(261,"Component initialization failed!");

        errorMessages.put(513,"Screen share conference is not ready!");
        errorMessages.put(514,"ScreenShare already in progress!");
        errorMessages.put(515,"No screen share in progress!");
        errorMessages.put(516,"Screen share privilege not acquired");
        errorMessages.put(517,"Create screen share page failed!");
        errorMessages.put(InternalErrors.ERR_SCREEN_SHARE_NOT_STARTED,"ScreenShare isn't in start/resume state!");

        errorMessages.put(769,"File presenting already in progress!");
        errorMessages.put(770,"File presenting privilege not acquired");
        errorMessages.put(771,"Input file doesn't exist!");
        errorMessages.put(772,"Fail to upload file to server!");

        errorMessages.put(1025,"Audio conference not ready!");
        errorMessages.put(1026,"VOIP already in progress!");
        errorMessages.put(1027,"Audio recording device not found!");
        errorMessages.put(1028,"Audio playback device not found!");

        errorMessages.put(1281,"Video conference not ready!");
        errorMessages.put(1282,"Video already in progress!");
        errorMessages.put(1283,"Camera capture device not found or occupied by other application!");
        errorMessages.put(1284,"Video camera has not been turned on!");
        errorMessages.put(InternalErrors.ERR_VIDEO_NOT_IN_VIDEO,"Has not joined video yet!");

        errorMessages.put(1537,"Chat already in progress!");
        errorMessages.put(1793,"Already started recording");
    }

    private int errorCode;
    private String errorMessage = "";

    public static SessionError getError(int errCode, String errMessage){
            return new SessionErrorImp(errCode,errMessage);
    }

    /**
     * An unknown code gets null from the table, so the error ends up with an empty message instead
     * of null.
     */
    public static SessionError getError(int errCode){
        return new SessionErrorImp(errCode,errorMessages.get(errCode));
    }

    private SessionErrorImp(int errCode, String errMessage) {
        errorCode = errCode;
        // A null message leaves the "" default in place, so getErrorMessage and toString never
        // yield null.
        if(null!=errMessage) {
            errorMessage = errMessage;
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // For example, code 260 with no table entry would print error code=[260] message= followed
        // by nothing.
        return "error code=[" + errorCode + "] message=" + errorMessage;
    }
}
