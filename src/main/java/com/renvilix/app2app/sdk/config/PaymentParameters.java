/*
 * Mutable holder of four payment fields: amount, order id, transaction id and transaction type.
 * All four are strings and stay null until set. Because the amount is a String, nothing here
 * parses or rounds it, and it travels exactly as the caller wrote it.
 */
package com.renvilix.app2app.sdk.config;

public class PaymentParameters {
    private String amount;
    private String orderId;
    private String transactionId;
    private String transactionType;

    public String getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
