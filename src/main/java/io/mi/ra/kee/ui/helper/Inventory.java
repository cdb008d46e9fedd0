package io.mi.ra.kee.ui.helper;

/**
 * Billing stand-in written for this project (no store is reached; see BillingHelper): the items
 * the user owns. It answers unpaid, so it holds no purchase for any SKU.
 */
public class Inventory {

    /**
     * Always null: nothing is owned.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
