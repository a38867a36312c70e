package com.microsoft.identity.client;

import java.util.Date;

/**
 * Lets tests sign an account in to the MSAL stand-in: an interactive sign-in then succeeds with
 * its token, valid for an hour. A null token signs out.
 */
public final class MsalTestHook {
    private MsalTestHook() {
    }

    public static void signIn(final String accountId, final String token) {
        final Date expiresOn = new Date(System.currentTimeMillis() + 3_600_000L);
        PublicClientApplication.setSignedIn(token == null ? null : new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return () -> accountId;
            }

            @Override
            public Date getExpiresOn() {
                return expiresOn;
            }
        });
    }
}
