/*
 * Checked exception carrying a BillingResult built from a response code and message. The result's
 * message becomes the exception message, and the whole result stays available through
 * getErrorInfo.
 */
package io.mi.ra.kee.ui.helper;

public class AppException extends Exception {
    BillingResult errorInfo;

    public AppException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public AppException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public AppException(BillingResult r) {
        this(r, null);
    }

    public AppException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        errorInfo = r;
    }

    public BillingResult getErrorInfo() {
        return errorInfo;
    }
}
