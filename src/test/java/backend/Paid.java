package backend;

/**
 * Test-only: marks a user of the in-process backend stand-in as paid. The stand-in itself sells nothing and
 * answers unpaid; only tests reach this, by setting the fields on its Store.
 */
public final class Paid {

    private Paid() {
    }

    /** Sets design_feature_allowed, no_ads_purchased (to "1") or subscription (to the plan); the account as login answers it. */
    public static String set(Backend backend, String username, String field, String value) {
        synchronized (backend.store) {
            Store.User u = backend.store.user(username);
            if (field.equals("design_feature_allowed")) u.designAllowed = value.equals("1");
            else if (field.equals("no_ads_purchased")) u.noAds = value.equals("1");
            else u.subscription = value;
            return Json.write(backend.store.account(u, backend.base()));
        }
    }
}
