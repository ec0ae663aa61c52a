package com.ixririx.ipjh.helper;

/**
 * One payment row: {id, paymentdate, paymentmonth, referenceno, unitno, invoiceno, description,
 * remark, amount, createdtime, sharelink}.
 */
public class Payments {
    private final String[] data;

    public Payments(String[] data) {
        this.data = data;
    }

    public String getPaymentDate() { return data[1]; }
    public String getPaymentMonth() { return data[2]; }
    public String getReferenceNo() { return data[3]; }
    public String getUnitNo() { return data[4]; }
    public String getInvoiceNo() { return data[5]; }
    public String getDescription() { return data[6]; }
    public String getRemark() { return data[7]; }
    public String getAmount() { return data[8]; }
    public String getShareLink() { return data[10]; }
}
