/*
 * Constants for the GCM code: sender ids, status log strings, a broadcast action and an extra key.
 * Implementing classes, such as the notification launch activity, can use them unqualified.
 */
package com.fenretra.android.flightspecials.notifications.gcm;

/**
 * Constants used during the GCM implementation
 *
 */
public interface GCMConstants {

    /**
     * Both ids hold the same value, so choosing between them changes nothing at runtime.
     */
    static final String PROD_SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String TEST_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * Compares two identical literals, so it always returns PROD_SENDER_ID.
     */
    static String beginSenderId() {
    	if("https://mobile.airline.example/bestfares".equals("https://mobile.airline.example/bestfares")){
    		return PROD_SENDER_ID;
    	} else {
    		return TEST_SENDER_ID;
    	}
    }
    
    /**
     * Computed once, when the interface is initialised.
     */
    static final String SENDER_ID = beginSenderId();

    public static final boolean DEBUG = false;

    static final String DEVICE_REGISTERED = "Device registered for GCM";

    static final String DEVICE_UNREGISTERED = "Device unregistered for GCM";

    static final String RECEIVED_MESSAGE = "Message received";

    static final String DELETED_MESSAGES = "Messages were deleted";

    static final String RECEIVED_ERROR = "Error received";

    static final String RECEIVED_RECOVERABLE_ERROR = "Recoverable error received";

    /**
     * Intent used to display a message in the screen.
     */
    static final String RECEIVED_REG_ID_ACTION = "com.fenretra.android.flightspecials.RECEIVED_REGISTRATION_ID";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

}
