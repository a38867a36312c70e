/*
 * Entitlement listener bound to one MainActivity: each time entitlements are reported, the list is
 * passed with that activity to MainActivity.applyEntitlements.
 */
package app.dialogs;

import billing.EntitlementListener;
import eu.brisario.photomap.MainActivity;

import java.util.List;

public final class PhotoListListener implements EntitlementListener {

    // Fields
    public final MainActivity activity;

    // Constructor
    public PhotoListListener(MainActivity activity) {
        this.activity = activity;
    }

    // Method
    @Override
    public final void onEntitlementsUpdated(List entitlements) {
        MainActivity.applyEntitlements(activity, entitlements);
    }
}
