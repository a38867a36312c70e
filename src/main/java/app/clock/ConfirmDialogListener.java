/*
 * Callbacks the hosting activity implements to learn which dialog button was pressed.
 */
package app.clock;

public interface ConfirmDialogListener {
    void onCancel();
    void onConfirm();
}
