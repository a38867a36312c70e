/*
 * Hands out one Dropbox API client per access token, built on first request and kept in a static
 * map so that later calls with the same token share it. Lookup and creation both run under the
 * class lock, so two concurrent callers cannot build two clients for one token.
 */
package cloud;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor.Header;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

public abstract class ClientCache {

    private static final Map<String, DbxClientV2> clients = new HashMap<>();

    public static DbxClientV2 getClient(String accessToken) {
        synchronized (ClientCache.class) {
            DbxClientV2 client = clients.get(accessToken);
            if (client == null) {
                // A service address set in "photomap.dropbox.url" (a local replacement, e.g.
                // http://127.0.0.1:8080) takes every call in place of the SDK's https hosts.
                final String url = System.getProperty("photomap.dropbox.url");
                // The property is read only when a client is first built, so clients already in
                // the map keep the address they were created with.
                DbxRequestConfig config = DbxRequestConfig.newBuilder("PhotoMap/9.9.9")
                        .withUserLocale(Locale.getDefault().toString())
                        .withHttpRequestor(url == null ? StandardHttpRequestor.INSTANCE
                                : new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                            @Override
                            protected HttpURLConnection prepRequest(String address, Iterable<Header> headers,
                                    boolean streaming) throws IOException {
                                return super.prepRequest(url + new URL(address).getFile(), headers, streaming);
                            }
                        })
                        .build();
                client = new DbxClientV2(config, accessToken);
                clients.put(accessToken, client);
            }
            return client;
        }
    }
}
