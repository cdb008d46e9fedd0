package io.mi.ra.kee.ui.helper;

/**
 * Billing stand-in written for this project (no store is reached; see BillingHelper): one bought
 * item as the store would report it. The stand-in never completes a purchase, so none is ever
 * made; the type exists for the listeners and the inventory.
 */
public class Purchase {
    String sku;
    String orderId;
    String token;
    String developerPayload;

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
