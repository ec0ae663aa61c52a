package callback;

import model.QueryResult;

/**
 * Receives the outcome of PaymentClient.queryTransaction.
 */
public interface PaymentCallback {
    void onSuccess(QueryResult result);

    void onError(Exception error);
}
