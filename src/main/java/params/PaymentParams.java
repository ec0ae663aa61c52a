package params;

import android.os.Bundle;

/**
 * Parameters of a payment request, as eghl.sdk.PaymentClient.startPayment reads them: a builder
 * for the request bundle, with the SDK's own settings at their defaults.
 */
public final class PaymentParams {

    private PaymentParams() {
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder() {
            bundle.putString("HashValue", "");
            bundle.putString("TokenType", "");
            bundle.putString("Token", "");
            bundle.putInt("PaymentTimeOut", -1);
            bundle.putBoolean("TriggerReturnURL", false);
            bundle.putBoolean("cardPageEnabled", false);
        }

        private Builder put(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder setServiceId(String value) {
            return put("ServiceID", value);
        }

        public Builder setPassword(String value) {
            return put("Password", value);
        }

        public Builder setAmount(String value) {
            return put("Amount", value);
        }

        public Builder setPaymentDescription(String value) {
            return put("PaymentDesc", value);
        }

        public Builder setCustomerName(String value) {
            return put("CustName", value);
        }

        public Builder setCustomerPhone(String value) {
            return put("CustPhone", value);
        }

        public Builder setCustomerEmail(String value) {
            return put("CustEmail", value);
        }

        public Builder setCustomerIp(String value) {
            return put("CustIP", value);
        }

        public Builder setMerchantName(String value) {
            return put("MerchantName", value);
        }

        public Builder setPaymentId(String value) {
            return put("PaymentID", value);
        }

        public Builder setOrderNumber(String value) {
            return put("OrderNumber", value);
        }

        public Builder setCurrencyCode(String value) {
            return put("CurrencyCode", value);
        }

        public Builder setLanguageCode(String value) {
            return put("LanguageCode", value);
        }

        /** The time, in seconds, that the gateway keeps the payment page open. */
        public Builder setDefaultAmount(String value) {
            return put("PageTimeout", value);
        }

        public Builder setTransactionType(String value) {
            return put("TransactionType", value);
        }

        public Builder setPaymentMethod(String value) {
            return put("PymtMethod", value);
        }

        public Builder setGatewayUrl(String value) {
            return put("PaymentGateway", value);
        }

        public Builder setMerchantReturnUrl(String value) {
            return put("MerchantReturnURL", value);
        }

        public Builder setCallbackUrl(String value) {
            return put("MerchantCallBackURL", value);
        }

        public Bundle build() {
            return new Bundle(bundle);
        }
    }
}
