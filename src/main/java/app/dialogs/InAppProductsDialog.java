/*
 * Shows the in-app product offer and reacts to billing changes. onCreate creates a BillingManager
 * whose listener, InAppProductsListener, routes entitlement updates back to
 * handleEntitlementsUpdate, which recreates the activity. onResume asks billing to refresh
 * entitlements. Clicking the all-inclusive entry goes through InAppBuyClickListener to
 * startPurchase, and the entry is active only while the bundle is not yet unlocked.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import billing.BillingManager;
import eu.brisario.photomap.R;

import java.util.List;

public class InAppProductsDialog extends DialogFragment {
    private BillingManager billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The billing manager is created before super.onCreate and lives as long as this fragment;
        // onResume relies on it being set.
        billing = new BillingManager(getActivity());
        billing.setListener(new InAppProductsListener(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_in_app_products, null);
        TextView allInclusive = layout.findViewById(R.id.allInclusiveDescription);
        allInclusive.setText(Html.fromHtml("<b>" + getResources().getString(R.string.title_all_inclusive)
                + "</b>: " + getResources().getString(R.string.title_pro_features) + " &#65120; " + getResources().getString(R.string.title_remove_ads)));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // When the bundle is already unlocked, the entry is disabled and gets no click listener,
        // so no purchase can start from it.
        if(BillingManager.isAllInclusiveUnlocked(getActivity())) {
            View allInclusiveView = layout.findViewById(R.id.allInclusive);
            allInclusiveView.setEnabled(false);
        } else {
            View allInclusiveView = layout.findViewById(R.id.allInclusive);
            allInclusiveView.setOnClickListener(new InAppBuyClickListener(this));
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        billing.refreshEntitlements();
    }

    private void startPurchase(final View view) {
        billing.queryUltimateDeal();
    }

    private void handleEntitlementsUpdate(final List entitlements) {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        // Recreating the activity rebuilds its UI to match the new entitlements. If no activity is
        // attached, the update is dropped.
        activity.recreate();
    }

    /**
     * Factory method.
     */
    public static DialogFragment newInstance() {
        return new InAppProductsDialog();
    }

    /**
     * These static bridges let the listener classes reach the private methods.
     */
    public static void handleProductsUpdate(InAppProductsDialog dialog, List productList) {
        dialog.handleEntitlementsUpdate(productList);
    }

    public static void handleBuyClick(InAppProductsDialog dialog, View view) {
        dialog.startPurchase(view);
    }
}
