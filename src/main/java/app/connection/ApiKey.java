package app.connection;

import api.Api;
import support.ObjectUtils;

/**
 * Identifies an API client by its api, options and account name together. The hash is computed
 * once in the constructor, so these fields must stay unchanged.
 */
public final class ApiKey<O extends Api.Options> {
    private final int hash;
    private final Api api;
    private final Api.Options apiOptions;
    private final String accountName;

    private ApiKey(Api apiClass, Api.Options apiOptions, String str2) {
        this.api = apiClass;
        this.apiOptions = apiOptions;
        this.accountName = str2;
        this.hash = ObjectUtils.hashOf(this.api, this.apiOptions, this.accountName);
    }

    public final String getApiName() {
        return this.api.getName();
    }

    public static <O extends Api.Options> ApiKey<O> create(Api<O> apiClass, O o, String str) {
        return new ApiKey<O>(apiClass, o, str);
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
        // Must compare the same three fields that feed the hash, so equal keys share a hash code.
        return ObjectUtils.equal(this.api, other.api) && ObjectUtils.equal(this.apiOptions, other.apiOptions) && ObjectUtils.equal(this.accountName, other.accountName);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
