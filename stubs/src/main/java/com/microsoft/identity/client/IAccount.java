// Stand-in for MSAL Android (com.microsoft.identity.client:msal), which is not served: no account is
// ever signed in, and an interactive sign-in ends cancelled. Only the members the app calls.
package com.microsoft.identity.client;

/**
 * A signed-in account.
 */
public interface IAccount {
    String getId();
}
