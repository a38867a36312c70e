// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only test code may sign one in (through
// the package-private setSignedIn). Only the members the app calls.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;

/**
 * The MSAL client application: knows no account and cancels every interactive sign-in.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    private final PublicClientApplicationConfiguration configuration =
            new PublicClientApplicationConfiguration();

    /** The sign-in that test code set, or null. */
    private static volatile IAuthenticationResult signedIn = null;

    PublicClientApplication() {
    }

    /**
     * Hands a new application to the listener at once; the configuration resource is not read.
     */
    public static void createMultipleAccountPublicClientApplication(final Context context,
            final int configFileResourceId,
            final IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    static void setSignedIn(final IAuthenticationResult result) {
        signedIn = result;
    }

    /**
     * No sign-in page can be shown, so the sign-in ends as if the user cancelled it, unless test
     * code set one.
     */
    @Override
    public void acquireToken(final Activity activity, final String[] scopes,
            final AuthenticationCallback callback) {
        final IAuthenticationResult result = signedIn;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onCancel();
        }
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(final String[] scopes, final IAccount account,
            final String authority) throws MsalException {
        throw new MsalException("no_account_found", "No account is signed in.");
    }

    /**
     * No account is signed in, so every id is unknown.
     */
    @Override
    public IAccount getAccount(final String identifier) {
        return null;
    }
}
