package billing;

/**
 * Lets tests set what the billing stand-in answers ("paid" or not).
 */
public final class BillingTestHook {
    private BillingTestHook() {
    }

    public static void setPaid(final boolean paid) {
        try {
            final java.lang.reflect.Field field = BillingManager.class.getDeclaredField("allInclusiveUnlocked");
            field.setAccessible(true);
            field.setBoolean(null, paid);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
