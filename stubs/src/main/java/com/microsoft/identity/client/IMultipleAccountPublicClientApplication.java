// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * An MSAL application that may hold several accounts.
 */
public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
            throws MsalException, InterruptedException;

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;
}
