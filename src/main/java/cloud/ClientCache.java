package cloud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dropbox.ClientBuilder;
import http.RequestDefaults;
import client.DropboxClient;

public abstract class ClientCache {

    private static final Map<String, DropboxClient> clients = new HashMap<>();

    /**
     * Keeps one client per access token, built on first request and reused after that. The class
     * lock stops two threads from building duplicate clients for the same token.
     */
    public static DropboxClient getClient(String accessToken) {
        synchronized (ClientCache.class) {
            DropboxClient client = clients.get(accessToken);
            if (client == null) {
                ClientBuilder config = ClientBuilder.create("PhotoMap/9.9.9")
                        .locale(Locale.getDefault().toString())
                        .requestConfig(RequestDefaults.INSTANCE)
                        .build();
                client = new DropboxClient(config, accessToken);
                clients.put(accessToken, client);
            }
            return client;
        }
    }
}
