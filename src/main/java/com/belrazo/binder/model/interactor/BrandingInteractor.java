/*
 * Declares the branding queries an implementation answers: tag lookups by key with a fallback, two
 * org image paths, two org flags and a cleanup hook. It also holds two parallel sets of int
 * constants for page-adding sources, one numbered and one as bit flags. A further set of string
 * constants have values that repeat their own names.
 */
package com.belrazo.binder.model.interactor;

public interface BrandingInteractor {

    /**
     * The source numbers run from 0 to 14 with no gaps, one number per page-adding source.
     */
    int ADD_PAGE_FROM_NEW_PAGE = 0;
    int ADD_PAGE_FROM_GALLERY = 1;
    int ADD_PAGE_FROM_CAMERA = 2;
    int ADD_PAGE_FROM_WEB_NOTE = 3;
    int ADD_PAGE_FROM_DESKTOP = 4;
    int ADD_PAGE_FROM_BINDER_PAGE = 5;
    int ADD_PAGE_FROM_ICLOUD_DRIVE = 6;
    int ADD_PAGE_FROM_MORE = 7;
    int ADD_PAGE_FROM_BOX = 8;
    int ADD_PAGE_FROM_DROPBOX = 9;
    int ADD_PAGE_FROM_EVERNOTE = 10;
    int ADD_PAGE_FROM_GOOGLE_DRIVE = 11;
    int ADD_PAGE_FROM_WEB_DAV = 12;
    int ADD_PAGE_FROM_WEB_CLIP = 13;
    int ADD_PAGE_FROM_LOCATION = 14;

    /**
     * Each feature value is a single bit equal to 1 shifted left by the matching source number
     * above. For example, camera is source 2 and feature 4, and web clip is source 13 and feature
     * 8192. The flags can be OR-ed together, so gallery plus camera gives 6.
     */
    int ADD_PAGE_FROM_NEW_PAGE_FEATURE = 1;
    int ADD_PAGE_FROM_GALLERY_FEATURE = 2;
    int ADD_PAGE_FROM_CAMERA_FEATURE = 4;
    int ADD_PAGE_FROM_WEB_NOTE_FEATURE = 8;
    int ADD_PAGE_FROM_WEB_CLIP_FEATURE = 8192;
    int ADD_PAGE_FROM_DESKTOP_FEATURE = 16;
    int ADD_PAGE_FROM_BINDER_PAGE_FEATURE = 32;
    int ADD_PAGE_FROM_ICLOUD_DRIVE_FEATURE = 64;
    int ADD_PAGE_FROM_MORE_FEATURE = 128;
    int ADD_PAGE_FROM_BOX_FEATURE = 256;
    int ADD_PAGE_FROM_DROPBOX_FEATURE = 512;
    int ADD_PAGE_FROM_EVERNOTE_FEATURE = 1024;
    int ADD_PAGE_FROM_GOOGLE_DRIVE_FEATURE = 2048;
    int ADD_PAGE_FROM_WEB_DAV_FEATURE = 4096;
    int ADD_PAGE_FROM_LOCATION_FEATURE = 16384;
    /**
     * 65535 sets the low 16 bits, covering every feature bit declared here (1 through 16384) as
     * well as the 32768 bit.
     */
    int ADD_PAGE_FROM_ALL_FEATURES = 65535;

    /**
     * Both overloads take the value to fall back on as their second argument.
     */
    int getTagValue(String key, int defaultValue);
    String getTagValue(String key, String defaultValue);

    String getBrandingClipWaterMarkPath();
    String getBrandingBinderCoverPath();

    boolean hasBranding();
    boolean isHideBelrazoLogo();

    void cleanup();

    // Show_App_Review
    String SHOW_APP_REVIEW = "Show_App_Review";
    // Show_Send_Feedback
    String SHOW_SEND_FEEDBACK = "Show_Send_Feedback";
    // Show_Binder_Options
    String SHOW_BINDER_OPTIONS = "Show_Binder_Options";
    // Show_Binder_Email_Address
    String SHOW_BINDER_EMAIL_ADDRESS = "Show_Binder_Email_Address";
    // JSON_Android_Add_File_Options
    String JSON_ANDROID_ADD_FILE_OPTIONS = "JSON_Android_Add_File_Options";
    // Show_Meet_Now
    String SHOW_MEET_NOW = "Show_Meet_Now";
    // Show_Schedule_Meet
    String SHOW_SCHEDULE_MEET = "Show_Schedule_Meet";
    // Show_Todo
    String SHOW_TODO = "Show_Todo";
    // Start_Meet_From_Binder
    String START_MEET_FROM_BINDER = "Start_Meet_From_Binder";
    // Show_New_Binder
    String SHOW_NEW_BINDER = "Show_New_Binder";
    // Show_Add_File
    String SHOW_ADD_FILE = "Show_Add_File";
    // Note_Watermark_Image
    String NOTE_WATERMARK_IMAGE = "Note_Watermark_Image";
    // Show_Meet_Video
    String SHOW_MEET_VIDEO = "Show_Meet_Video";
    // Show_Meet_Share_Screen
    String SHOW_MEET_SHARE_SCREEN = "Show_Meet_Share_Screen";
    // Enable_Meet_Telephony
    String ENABLE_MEET_TELEPHONY = "Enable_Meet_Telephony";
    // Show_Note_Watermark
    String SHOW_NOTE_WATERMARK = "Show_Note_Watermark";
    // Show_Presence_Indicator
    String SHOW_PRESENCE_INDICATOR = "Show_Presence_Indicator";
    // Disable_Auto_Join_Meet_Audio
    String DISABLE_AUTO_JOIN_MEET_AUDIO = "Disable_Auto_Join_Meet_Audio";
    // Show_Binder_Name
    String SHOW_BINDER_NAME = "Show_Binder_Name";
    // Show_Share
    String SHOW_SHARE = "Show_Share";
    // Allow_CopyMove_AnotherBinder
    String ALLOW_COPY_MOVE_TO_ANOTHER_BINDER = "Allow_CopyMove_AnotherBinder";
}
