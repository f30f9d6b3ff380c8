/*
 * Stand-in for the Samsung IAP helper's error value (org.mobitale.integrations.samsung), see
 * IAPHelper.
 */
package org.mobitale.integrations.samsung;

public class ErrorVO {
    private final int errorCode;
    private final String errorString;
    private final String extraString;

    public ErrorVO(int errorCode, String errorString, String extraString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.extraString = extraString;
    }

    /** 0 when there was no error. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /** For an upgrade of the IAP application (-1001): the address of its store page. */
    public String getExtraString() {
        return extraString;
    }
}
