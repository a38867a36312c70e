// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.common.java.authorities;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A sign-in authority given by its URL; nothing is ever requested from it.
 */
public class Authority {

    private final String url;

    public Authority(final String url) {
        this.url = url;
    }

    public URL getAuthorityURL() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
