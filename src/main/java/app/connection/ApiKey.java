/*
 * Identifies a Google API client by its Api, its options and its account name, for use as a map or
 * set key; instances come only from create.
 */
package app.connection;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey<O extends Api.ApiOptions> {
    /**
     * Computed once in the constructor from the same three final fields that equals compares, so
     * equal keys always share a hash.
     */
    private final int hash;
    private final Api api;
    private final Api.ApiOptions apiOptions;
    private final String accountName;

    private ApiKey(Api api, Api.ApiOptions apiOptions, String accountName) {
        this.api = api;
        this.apiOptions = apiOptions;
        this.accountName = accountName;
        this.hash = Objects.hashCode(this.api, this.apiOptions, this.accountName);
    }

    public final String getApiName() {
        return this.api.zad();
    }

    /**
     * The only way to build a key; the type parameter ties the options to the Api they belong to.
     */
    public static <O extends Api.ApiOptions> ApiKey<O> create(Api<O> api, O apiOptions, String accountName) {
        return new ApiKey<O>(api, apiOptions, accountName);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey other = (ApiKey) obj;
        // Equal only when all three fields match pairwise through Objects.equal.
        return Objects.equal(this.api, other.api) && Objects.equal(this.apiOptions, other.apiOptions) && Objects.equal(this.accountName, other.accountName);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
