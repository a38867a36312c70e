// Stand-in for the app's Google Play Billing client (billing.*), which needs the Play Store: no
// purchase can be made here, so every answer is "unpaid". Only the members the app calls.
package billing;

import java.util.List;

/**
 * Told when the entitlements (product ids owned) have changed since the last refresh.
 */
public interface EntitlementListener {
    void onEntitlementsUpdated(List entitlements);
}
