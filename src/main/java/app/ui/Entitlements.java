/*
 * Combines the BillingManager unlock with stored preference flags into three checks of growing
 * breadth. isPremium uses billing alone, isPremiumOrAllInclusive adds the AppGratis all-inclusive
 * flag, and isPaidAnywhere accepts billing or any of the three stored flags.
 */
package app.ui;

import android.content.Context;

import billing.BillingManager;

public abstract class Entitlements {
    public static boolean isPremiumOrAllInclusive(Context context) {
        final boolean allInclusiveUnlocked = BillingManager.isAllInclusiveUnlocked(context);
        return allInclusiveUnlocked || AppGratisPrefs.isAllInclusive(context);
    }

    public static boolean isPremium(Context context) {
        return BillingManager.isAllInclusiveUnlocked(context);
    }

    public static boolean isPaidAnywhere(Context context) {
        return BillingManager.isAllInclusiveUnlocked(context) ||
                AppGratisPrefs.isAdFree(context) || AppGratisPrefs.isAllInclusive(context) ||
                AppOfTheDayPrefs.isAdFree(context);
    }
}
