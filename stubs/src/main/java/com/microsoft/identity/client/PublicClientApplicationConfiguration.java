// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.client;

import com.microsoft.identity.common.java.authorities.Authority;

/**
 * The application's configuration: only its default authority, the multi-tenant "common" one.
 */
public class PublicClientApplicationConfiguration {

    private final Authority defaultAuthority = new Authority("https://login.microsoftonline.com/common");

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }
}
