/*
 * Holds the outcome of one diagnostic test: a description, a result code, and optionally the
 * exception that caused a failure, a suggested resolution and the settings that were in effect.
 * The test code fills it in through the protected setters, and callers read it through the public
 * getters. The result code starts as FAIL, so a test that never records a result reports a
 * failure.
 */
package com.lansadex.content.client.http.diagnostic;

public class DiagnosticTestResults {
    protected DiagnosticTestResults( String description ) {
        mTestDescription = description;
    }

    protected void setTestDescription( String description ) {
        mTestDescription = description;
    }

    public String getTestDescription() {
        return mTestDescription;
    }

    protected void setTestResult( int result ) {
        mTestResult = result;
    }

    public int getTestResult() {
        return mTestResult;
    }

    /**
     * Maps OK to "OK" and DISABLED to "NOT ENABLED". Every other value, FAIL or any code outside
     * the three constants, becomes "FAIL".
     */
    public String getTestResultString() {
        String resultString;
        switch ( mTestResult ) {
            case OK:
                resultString = PASS_STRING;
                break;
            case DISABLED:
                resultString = DIABLED_STRING;
                break;
                //note the default is the same as case FAIL
            default:
                resultString = FAIL_STRING;
                break;
        }
        return resultString;
    }

    protected void setException( Throwable e ) {
        mException = e;
    }

    public Throwable getException() {
        return mException;
    }

    protected void setResolution( String resolution ) {
        mResolution = resolution;
    }

    public String getResolution() {
        return mResolution;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getSettingsInfo.
     */
    protected void setSettingsInfo( String[] settings ) {
        mSettingsInfo = settings;
    }

    public String[] getSettingsInfo() {
        return mSettingsInfo;
    }

    private String mTestDescription;
    private String mResolution;
    /**
     * Defaults to FAIL, so only an explicit setTestResult(OK) makes the test pass.
     */
    private int mTestResult = FAIL;
    private Throwable mException = null;
    private String mSettingsInfo[] = null;

    private static final String PASS_STRING = "OK";
    private static final String FAIL_STRING = "FAIL";
    private static final String DIABLED_STRING = "NOT ENABLED";

    public static final int OK = 0;
    public static final int FAIL = 1;
    public static final int DISABLED = 2;
}
