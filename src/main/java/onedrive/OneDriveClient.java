/*
 * Builds one Graph client, shares it through a static field and hands it to callers by callback.
 * The first createClient call made while no client exists starts MSAL application creation and
 * opens a list of pending callbacks. Calls that arrive before creation finishes only join that
 * list. When MSAL reports back, the list is detached under the class lock, and each queued
 * callback receives either the new client or the error. Once a client exists, createClient does
 * nothing, and callers read the client with getClient.
 */
package onedrive;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public abstract class OneDriveClient {
    /**
     * Volatile so that a client set from the MSAL callback is visible to threads that call
     * getClient without the lock.
     */
    private static volatile GraphServiceClient client = null;
    /**
     * Non-null only while a creation is in progress, and guarded by the class lock.
     */
    private static List<ClientCallback> pendingCallbacks = null;

    /**
     * The list is detached under the lock so that no later call joins a list that will not be
     * drained. After an error it is null again and client is still null, so the next createClient
     * retries creation.
     */
    private static List<ClientCallback> takePendingCallbacks() {
        synchronized (OneDriveClient.class) {
            List<ClientCallback> callbacks = pendingCallbacks;
            pendingCallbacks = null;
            return callbacks;
        }
    }

    static GraphServiceClient peekClient() {
        return client;
    }

    static void setClient(GraphServiceClient newClient) {
        client = newClient;
    }

    public static GraphServiceClient getClient() {
        return client;
    }

    public static void createClient(Activity activity, int configId, ClientCallback callback, AccountIdStore accountIdStore) {
        synchronized (OneDriveClient.class) {
            if (client == null) {
                // A creation is already running, so this callback is queued and that run delivers
                // the result to it.
                if (pendingCallbacks != null) {
                    pendingCallbacks.add(callback);
                    return;
                }
                pendingCallbacks = new ArrayList<>();
                pendingCallbacks.add(callback);
                PublicClientApplication.createMultipleAccountPublicClientApplication(activity, configId, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(IMultipleAccountPublicClientApplication authProvider) {
                        try {
                            if (false) {
                                throw (InterruptedException) null;
                            }
                            if (false) {
                                throw (MsalException) null;
                            }
                            // The provider receives the activity and store from the call that
                            // started creation. The arguments of queued callers are not used.
                            client = GraphServiceClient.builder()
                                    .authenticationProvider(new OneDriveAuthProvider(activity, authProvider, accountIdStore))
                                    .buildClient();
                            // a service root set in "photomap.graph.url" (a local replacement) takes every call
                            client.setServiceRoot(System.getProperty("photomap.graph.url", client.getServiceRoot()));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            Log.d("OneDriveClient", "Error creating graph client.", e);
                            for (ClientCallback c : takePendingCallbacks()) c.onError(e);
                            return;
                        } catch (MsalException e) {
                            Log.d("OneDriveClient", "Error creating graph client.", e);
                            for (ClientCallback c : takePendingCallbacks()) c.onError(e);
                            return;
                        }
                        // Success is reported only after the service root is set, so callbacks
                        // receive a fully configured client.
                        for (ClientCallback c : takePendingCallbacks()) c.onSuccess(client);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Log.d("OneDriveClient", exception.getLocalizedMessage(), exception);
                        for (ClientCallback c : takePendingCallbacks()) c.onError(exception);
                    }
                });
            }
        }
    }
}
