/*
 * Forwards each click on the view it is bound to InAppProductsDialog.handleBuyClick, passing along
 * its dialog.
 */
package app.dialogs;

import android.view.View;

public final class InAppBuyClickListener implements View.OnClickListener{
    public final InAppProductsDialog dialog;

    public InAppBuyClickListener(final InAppProductsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        InAppProductsDialog.handleBuyClick(dialog, view);
    }
}
