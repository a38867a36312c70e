// Stand-in for the app's Google Play Billing client (billing.*), which needs the Play Store: no
// purchase can be made here, so every answer is "unpaid". Nothing here sets "paid"; only test code
// may (BillingTestHook under src/test). Only the members the app calls.
package billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Entitlements of this install: the all-inclusive product, never bought here.
 */
public class BillingManager {
    /** The product id of the all-inclusive deal (pro features and no ads). */
    public static final String ALL_INCLUSIVE = "all_inclusive";

    private static volatile boolean allInclusiveUnlocked = false;

    private final Activity activity;
    private EntitlementListener listener;
    // What the listener was last told (or what held at construction): refreshes that find the
    // same state stay silent, so a listener that recreates its activity cannot loop.
    private boolean knownUnlocked;

    public BillingManager(final Activity activity) {
        this.activity = activity;
        this.knownUnlocked = allInclusiveUnlocked;
    }

    public void setListener(final EntitlementListener listener) {
        this.listener = listener;
    }

    public static boolean isAllInclusiveUnlocked(final Context context) {
        return allInclusiveUnlocked;
    }

    /**
     * Tells the listener the entitlements if they changed since it was last told.
     */
    public void refreshEntitlements() {
        final boolean unlocked = allInclusiveUnlocked;
        if (unlocked == knownUnlocked) {
            return;
        }
        knownUnlocked = unlocked;
        final List entitlements = new ArrayList();
        if (unlocked) {
            entitlements.add(ALL_INCLUSIVE);
        }
        if (listener != null) {
            listener.onEntitlementsUpdated(entitlements);
        }
    }

    /**
     * Would start the purchase of the all-inclusive deal; the store cannot be reached here.
     */
    public void queryUltimateDeal() {
        Toast.makeText(activity, "In-app purchases are not available.", Toast.LENGTH_LONG).show();
    }
}
