/*
 * Adapts the provider's token fetch to a Supplier so that CompletableFuture.supplyAsync can run
 * it. get returns the token string typed as Object.
 */
package onedrive;

import java.util.function.Supplier;

public final class TokenSupplier implements Supplier {
    public final OneDriveAuthProvider provider;

    public TokenSupplier(OneDriveAuthProvider oneDriveAuthProvider) {
        this.provider = oneDriveAuthProvider;
    }

    @Override
    public final Object get() {
        return OneDriveAuthProvider.fetchAccessToken(this.provider);
    }
}
