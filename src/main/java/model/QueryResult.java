package model;

/**
 * The gateway's answer to a transaction status query.
 */
public class QueryResult {
    private String txnExists;
    private String txnStatus;
    private String queryDesc;
    private String txnMessage;
    private String rawResponse;

    public String getTxnExists() {
        return txnExists;
    }

    public void setTxnExists(String txnExists) {
        this.txnExists = txnExists;
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getQueryDesc() {
        return queryDesc;
    }

    public void setQueryDesc(String queryDesc) {
        this.queryDesc = queryDesc;
    }

    public String getTxnMessage() {
        return txnMessage;
    }

    public void setTxnMessage(String txnMessage) {
        this.txnMessage = txnMessage;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}
