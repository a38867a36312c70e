// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/**
 * An MSAL client application and the listener that receives a newly created one.
 */
public interface IPublicClientApplication {

    PublicClientApplicationConfiguration getConfiguration();

    /**
     * Receives the application that createMultipleAccountPublicClientApplication makes.
     */
    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
