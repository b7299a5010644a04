package com.syvilix.flash;

public final class CommonUtilities {

	  static final String APP_NAME = "new_flash";
    /**
     * Base URL of the push registration server. Ends with an open send_id parameter, so the id can
     * be appended directly.
     */
    static final String SERVER_URL = "http://push-server.example/reg.php?send_id=";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";
    
    static final String EXTRA_MESSAGE = "message";

}
