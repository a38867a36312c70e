package billing;

/**
 * Lets tests set what the billing stand-in answers ("paid" or not).
 */
public final class BillingTestHook {
    private BillingTestHook() {
    }

    public static void setPaid(final boolean paid) {
        BillingManager.setAllInclusiveUnlocked(paid);
    }
}
