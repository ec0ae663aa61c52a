package constants;

/**
 * Parameters of the payment page URL: the keys whose values are hashed after the password, and
 * the SDK's own settings, which are never sent to the gateway.
 */
public final class PaymentKeys {
    public static final String[] HASH_KEYS = {"ServiceID", "PaymentID", "MerchantReturnURL", "Amount", "CurrencyCode"};

    public static final String[] EXCLUDED_KEYS = {"Password", "PaymentGateway", "TriggerReturnURL", "PaymentTimeOut",
            "ExitTitle", "ExitMessage", "cardPageEnabled", "TokenizeRequired", "CVVOptional"};

    private PaymentKeys() {
    }
}
