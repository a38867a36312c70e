package ui;

/**
 * A fragment that wants the back press before its activity handles it.
 */
public interface BackPressListener {

    /**
     * @return true when the back press was consumed and the activity should not handle it
     */
    boolean onBackPressed();
}
