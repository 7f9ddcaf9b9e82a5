/*
 * Defines the fixed string keys for values kept in shared preferences: account details and roles,
 * notifications, registration state, regions, launch tracking and downloaded issues. Each key is
 * only a name; what is stored under it, and its type, is set wherever it is read and written.
 */
package com.quabedor.flippad.activity.preferences;

/**
 * Constants for use in the Shared Preferences setup
 */
public class QuickstartPreferences {

    public static final String ACCOUNT_USERNAME = "username";
    public static final String ACCOUNT_PASSWORD = "password";
    public static final String ACCOUNT_STARTDATE = "startDate";
    public static final String ACCOUNT_ENDDATE = "endDate";
    public static final String ACCOUNT_IS_USER = "accountIsUser";
    public static final String ACCOUNT_IS_ADMIN = "accountIsAdmin";

    public static final String ACTIVE_NOTIFICATIONS = "activeNotifications";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String REGISTRATION_ID = "registrationId";


    /**
     * Stored entries are found only by these exact strings, so changing a value here leaves
     * earlier saved data unreachable.
     */
    public static final String FAVOURITE_REGION = "FavouriteRegion";
    public static final String CLOSEST_REGION = "ClosestRegion";
    public static final String LAST_KNOWN_REGION = "LastKnownRegion";


    public static final String FIRST_START = "firstStart";
    public static final String LAUNCHES_COUNT = "launchesCount";

    public static final String DOWNLOADED_ISSUES = "downloadedIssues";
}
