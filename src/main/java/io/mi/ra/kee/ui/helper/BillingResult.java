package io.mi.ra.kee.ui.helper;

/**
 * Billing stand-in written for this project (no store is reached; see BillingHelper): the outcome
 * of one billing operation, a response code and its message. Code 0 is success, any other code a
 * failure.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
