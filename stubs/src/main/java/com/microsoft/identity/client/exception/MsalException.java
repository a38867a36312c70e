// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.client.exception;

/**
 * An MSAL failure; the error code is part of the message.
 */
public class MsalException extends Exception {

    public MsalException(final String errorCode, final String errorMessage) {
        super(errorCode + ": " + errorMessage);
    }
}
