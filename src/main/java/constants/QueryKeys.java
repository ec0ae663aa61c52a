package constants;

import android.os.Bundle;

/**
 * Parameters of a transaction status query: the keys whose values are hashed after the password,
 * the keys that are never sent, and a builder for the query bundle.
 */
public final class QueryKeys {
    public static final String[] HASH_KEYS = {"ServiceID", "PaymentID", "Amount", "CurrencyCode"};

    public static final String[] EXCLUDED_KEYS = {"Password", "PaymentGateway"};

    private QueryKeys() {
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder() {
            bundle.putString("TransactionType", "QUERY");
        }

        public Builder amount(String value) {
            bundle.putString("Amount", value);
            return this;
        }

        public Builder currencyCode(String value) {
            bundle.putString("CurrencyCode", value);
            return this;
        }

        public Builder paymentId(String value) {
            bundle.putString("PaymentID", value);
            return this;
        }

        public Builder serviceId(String value) {
            bundle.putString("ServiceID", value);
            return this;
        }

        public Builder paymentMethod(String value) {
            bundle.putString("PymtMethod", value);
            return this;
        }

        public Builder paymentGateway(String value) {
            bundle.putString("PaymentGateway", value);
            return this;
        }

        public Builder password(String value) {
            bundle.putString("Password", value);
            return this;
        }

        public Bundle build() {
            return bundle;
        }
    }
}
