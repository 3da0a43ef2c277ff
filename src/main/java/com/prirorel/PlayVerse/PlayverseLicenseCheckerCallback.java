package com.prirorel.PlayVerse;

/**
 * Callback for receiving the results of a license check.
 */
public interface PlayverseLicenseCheckerCallback {
    /**
     * Receives the raw response code with its signed data and signature, left for the implementer
     * to verify.
     */
    void handleRawVerify( int response, String signedData, String signature );
    
    void handleRawFail( int error );

    /**
     * @param type the LibraryError code
     */
    void applicationError(int type);

    /**
     * additional information about the reason why the verify failed
     */
    public static final int ERROR_INVALID_PACKAGE_NAME = 1;
    /**
     * These codes add detail on why a verify failed, beyond the raw response.
     */
    public static final int ERROR_NON_MATCHING_UID = 2;
    public static final int ERROR_NOT_MARKET_MANAGED = 3;
    public static final int ERROR_CHECK_IN_PROGRESS = 4;
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    public static final int ERROR_MISSING_PERMISSION = 6;
}
