/*
 * Callback that DeleteConfirmDialog calls on its host activity once deletion is confirmed.
 */
package app.dranovio.settings;

public interface DeleteListener {
    public void onDeleteConfirmed();
}
