/*
 * Receives the result of building the shared Graph client: either the client or the failure.
 */
package onedrive;

import com.microsoft.graph.requests.GraphServiceClient;

public interface ClientCallback {
    void onSuccess(GraphServiceClient client);
    void onError(Exception e);
}
