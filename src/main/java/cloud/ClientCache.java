package cloud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

public abstract class ClientCache {

    private static final Map<String, DbxClientV2> clients = new HashMap<>();

    /**
     * Keeps one client per access token, built on first request and reused after that. The class
     * lock stops two threads from building duplicate clients for the same token.
     */
    public static DbxClientV2 getClient(String accessToken) {
        synchronized (ClientCache.class) {
            DbxClientV2 client = clients.get(accessToken);
            if (client == null) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("PhotoMap/9.9.9")
                        .withUserLocale(Locale.getDefault().toString())
                        .withHttpRequestor(StandardHttpRequestor.INSTANCE)
                        .build();
                client = new DbxClientV2(config, accessToken);
                clients.put(accessToken, client);
            }
            return client;
        }
    }
}
