/*
 * Defines the action names and extra keys shared by the local broadcasts that the messaging
 * services send and their receivers read.
 */
package com.caldalia.genericwebapp.Intent;

public class FCMId {
    /**
     * Action for a new messaging token, which travels under EXTENDED_DATA_TOKEN.
     */
    public static final String BROADCAST_HAVE_FCM_ID = "com.caldalia.genericwebapp.HAVE_FCM_ID";
    public static final String BROADCAST_HAVE_FCM_RECONFIGURE = "com.caldalia.genericwebapp.HAVE_FCM_RECONFIGURE";
    /**
     * Action for a pushed notification, carrying title, message and url extras.
     */
    public static final String BROADCAST_HAVE_FCM_NOTIFICATION = "com.caldalia.genericwebapp.HAVE_FCM_NOTIFICATION";
    public static final String EXTENDED_DATA_TOKEN = "com.caldalia.genericwebapp.EXTENDED_DATA_TOKEN";
    public static final String EXTENDED_DATA_TITLE = "com.caldalia.genericwebapp.EXTENDED_DATA_TITLE";
    public static final String EXTENDED_DATA_MESSAGE = "com.caldalia.genericwebapp.EXTENDED_DATA_MESSAGE";

    public static final String EXTENDED_DATA_URL = "com.caldalia.genericwebapp.EXTENDED_DATA_URL";
}
