/*
 * Declares the SDK's integer error codes as interface constants, which are implicitly public,
 * static and final, so implementing classes can use them unqualified.
 */
package com.zalteza.zapr.basesdk;

/**
 * Interface class added to those classes requiring to use error codes
 *
 */
public interface ErrorCodes {

    int NO_FILL = 1001;
    int NETWORK_ERROR = 1002;
    int REQUEST_TIMEOUT = 1003;
    int MISSING_MANDATORY_REQUEST_PARAMETERS = 1004;
    int INVALID_RESPONSE_FORMAT = 1005;
    int ERROR_IN_RESPONSE_PARSING = 1006;
    int INTERNAL_SERVER_ERROR = 1007;
    int ERROR_IN_TRACKER_REQUEST = 1008;
    int INVALID_REQUEST = 1009;
    int REQUEST_CANCELLED = 1010;
    int INVALID_CREATIVE = 1011;
    int VAST_WRAPPER_LIMIT_EXCEEDED = 1012;
    int ERROR_IN_VIDEO_PLAYBACK = 1013;
    int NETWORK_ERROR_WHILE_CACHING_AD = 1014;
    int NETWORK_SSL_ERROR = 1015;
    /**
     * The catch-all code is 1000, just below the specific codes 1001 to 1015.
     */
    int UNDEFINED_ERROR = 1000;


}
