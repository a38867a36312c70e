/*
 * Supplies bearer tokens to the Graph client through MSAL for a multiple-account app. Each request
 * calls getAuthorizationTokenAsync, which runs TokenSupplier on a pool thread. That thread returns
 * the cached token through getAccessToken, or refreshes it under the object lock in
 * acquireAccessToken once it is within 10 seconds of expiry. A refresh resolves the account from
 * the stored id and gets a token silently. With no account, it prompts the user on the activity
 * ActivityTracker last saw and blocks until the prompt ends. After a cancel or an error, prompts
 * are suppressed for one minute.
 */
package onedrive;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.azure.core.credential.AccessToken;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

class OneDriveAuthProvider implements IAuthenticationProvider {
    /**
     * The single permission requested in both the interactive flow and the silent flow.
     */
    private static final String[] SCOPES = new String[]{
            "https://graph.microsoft.com/Files.ReadWrite"
    };

    /**
     * Written by the interactive success callback and by each refresh. It keeps its previous value
     * when no account id is stored.
     */
    private volatile IAccount account = null;
    /**
     * Read without the lock on the fast path and replaced under it, so volatile makes a finished
     * refresh visible to other threads.
     */
    private volatile AccessToken cachedToken = null;
    private final IMultipleAccountPublicClientApplication clientApp;
    /**
     * Set by the error callback and, together with lastCancel, starts a one-minute window in which
     * acquireTokenInteractively returns null instead of prompting.
     */
    private OffsetDateTime lastInteractiveFailure = null;
    private OffsetDateTime lastCancel = null;
    private final AccountIdStore accountIdStore;
    private final ActivityTracker activityTracker;

    OneDriveAuthProvider(Activity activity, IMultipleAccountPublicClientApplication client, AccountIdStore accountIdStore) {
        clientApp = client;
        this.accountIdStore = accountIdStore;
        activityTracker = new ActivityTracker(activity);
        // Registering with the application lets later prompts use whichever activity was most
        // recently resumed, not only the one passed in here.
        activity.getApplication().registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * Static entry point that lets TokenSupplier, in the same package, reach the private
     * getAccessToken.
     */
    public static String fetchAccessToken(OneDriveAuthProvider provider) {
        return provider.getAccessToken();
    }

    /**
     * Returns null when a cooldown is active or the user cancels. An MSAL error is rethrown on the
     * calling thread after the callback stores it.
     */
    private AccessToken acquireTokenInteractively(Activity activity, IMultipleAccountPublicClientApplication client) throws MsalException, InterruptedException {
        // No new interactive sign-in within a minute after a cancel or a failure.
        if (lastCancel != null && OffsetDateTime.now().isBefore(lastCancel.plusMinutes(1))) {
            return null;
        }
        // Example: a failure 30 seconds ago gives null. Once 60 seconds have passed, isBefore is
        // false and a new prompt starts.
        if (lastInteractiveFailure != null && OffsetDateTime.now().isBefore(lastInteractiveFailure.plusMinutes(1))) {
            return null;
        }
        // Single-element holders let the anonymous callback pass results back to this method. Each
        // of the three outcomes counts the latch down, which releases the await below.
        var tokenHolder = new AccessToken[1];
        var errorHolder = new MsalException[1];
        var authLatch = new java.util.concurrent.CountDownLatch(1);

        client.acquireToken(activity, SCOPES, new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                account = authenticationResult.getAccount();
                accountIdStore.setAccountId(authenticationResult.getAccount().getId());
                // The same id is also written to the default shared preferences under the same
                // key, in addition to accountIdStore.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("accountId", authenticationResult.getAccount().getId()).apply();
                // MSAL's expiry is turned into a UTC OffsetDateTime, the form that AccessToken and
                // the expiry checks compare against.
                tokenHolder[0] = new AccessToken(authenticationResult.getAccessToken(), authenticationResult.getExpiresOn().toInstant().atOffset(ZoneOffset.UTC));
                authLatch.countDown();
            }

            @Override
            public void onCancel() {
                Log.d("OneDriveAuthenticationProvider", "User canceled the authentication.");
                lastCancel = OffsetDateTime.now();
                authLatch.countDown();
            }

            @Override
            public void onError(MsalException e) {
                Log.d("OneDriveAuthenticationProvider", "Error acquiring token interactively.", e);
                lastInteractiveFailure = OffsetDateTime.now();
                errorHolder[0] = e;
                authLatch.countDown();
            }
        });
        // On cancel neither holder is set, so null is returned and acquireAccessToken turns it
        // into an exception.
        authLatch.await();
        if (errorHolder[0] != null) {
            throw errorHolder[0];
        }
        return tokenHolder[0];
    }

    private AccessToken acquireTokenSilently(IMultipleAccountPublicClientApplication clientApp, IAccount account) throws MsalException, InterruptedException {
        // The silent refresh targets the configuration's default authority. Any MsalException it
        // raises propagates to acquireAccessToken.
        var authority = clientApp.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();
        var authResult = clientApp.acquireTokenSilent(SCOPES, account, authority);
        return new AccessToken(authResult.getAccessToken(), authResult.getExpiresOn().toInstant().atOffset(ZoneOffset.UTC));
    }

    private String acquireAccessToken() {
        // Concurrent callers wait here and then recheck the cache, so only the first one calls
        // MSAL and the rest reuse the token it stored.
        synchronized (this) {
            // A refresh happens when there is no token or it expires within 10 seconds. For
            // example, a token expiring at now+5s is refreshed, while one expiring at now+30s is
            // returned from the cache.
            if (cachedToken == null || !cachedToken.getExpiresAt().isAfter(OffsetDateTime.now().plusSeconds(10))) {
                String accountId = accountIdStore.getAccountId();
                // A stored id is resolved again on every refresh and replaces the account held in
                // memory. Without an id, any previous account is reused.
                if (accountId != null) {
                    try {
                        account = clientApp.getAccount(accountId);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.d("OneDriveAuthenticationProvider", "Error getting account.", e);
                        throw new RuntimeException(e);
                    } catch (MsalException e) {
                        Log.d("OneDriveAuthenticationProvider", "Error getting account.", e);
                        throw new RuntimeException(e);
                    }
                }
                // Every failure in the branches below is logged and rethrown as an unchecked
                // exception. An interrupt also restores the thread's interrupt flag.
                if (account == null) {
                    try {
                        cachedToken = acquireTokenInteractively(activityTracker.getActivity(), clientApp);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.d("OneDriveAuthenticationProvider", "Error acquiring token interactively.", e);
                        throw new RuntimeException(e);
                    } catch (MsalException e) {
                        Log.d("OneDriveAuthenticationProvider", "Error acquiring token interactively.", e);
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        cachedToken = acquireTokenSilently(clientApp, account);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.d("OneDriveAuthenticationProvider", "Error acquiring token silently.", e);
                        throw new RuntimeException(e);
                    } catch (MsalException e) {
                        Log.d("OneDriveAuthenticationProvider", "Error acquiring token silently.", e);
                        throw new RuntimeException(e);
                    }
                }
                // Reads the field once into a local so the null check and the return see the same
                // token.
                var cachedToken = this.cachedToken;
                if (cachedToken == null) {
                    throw new RuntimeException("Access token is null.");
                }
                Log.d("OneDriveAuthenticationProvider", "Access token expires at " + cachedToken.getExpiresAt() + ".");
                return cachedToken.getToken();
            } else {
                return cachedToken.getToken();
            }
        }
    }

    private String getAccessToken() {
        var cachedToken = this.cachedToken;
        // Lock-free fast path: only a missing or nearly expired token goes through the
        // synchronized refresh.
        if (cachedToken != null && cachedToken.getExpiresAt().isAfter(OffsetDateTime.now().plusSeconds(10))) {
            return cachedToken.getToken();
        } else {
            return acquireAccessToken();
        }
    }

    @Override
    public CompletableFuture getAuthorizationTokenAsync(URL url) {
        Log.d("OneDriveAuthenticationProvider", "getAuthorizationTokenAsync got called with requestUrl " + url + ".");
        // supplyAsync runs the blocking fetch on the common pool. A RuntimeException from the
        // refresh completes the future exceptionally instead of being thrown here.
        return CompletableFuture.supplyAsync(new TokenSupplier(this));
    }


}
