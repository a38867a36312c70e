/*
 * Passes each updated entitlement list to InAppProductsDialog.handleProductsUpdate for the dialog
 * it holds.
 */
package app.dialogs;

import billing.EntitlementListener;

import java.util.List;

public final class InAppProductsListener implements EntitlementListener{
    public final InAppProductsDialog dialog;

    public InAppProductsListener(final InAppProductsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onEntitlementsUpdated(List entitlements) {
        InAppProductsDialog.handleProductsUpdate(dialog, entitlements);
    }
}
