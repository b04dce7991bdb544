// Stand-in for the myPOS Smart SDK (com.mypos.smartsdk): a payment request and its builder.
package com.mypos.smartsdk;

import java.util.Locale;

/**
 * Fields left null are not sent, so the payment app's own defaults apply.
 */
public class MyPOSPayment {
    Double productAmount;
    Currency currency;
    Boolean tippingModeEnabled;
    Double tipAmount;
    String operatorCode;
    String referenceNumber;
    Integer referenceType;
    String foreignTransactionId;
    Locale language;
    Integer printMerchantReceipt;
    Integer printCustomerReceipt;
    Boolean fixedPinpad;
    Boolean giftCardTransaction;
    Boolean motoTransaction;
    String motoPassword;
    String motoPAN;
    String motoExpDate;
    Boolean mastercardSonicBranding;
    Boolean visaSensoryBranding;
    String eReceiptReceiver;
    Integer baseColor;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final MyPOSPayment p = new MyPOSPayment();

        public Builder productAmount(Double v) { p.productAmount = v; return this; }
        public Builder currency(Currency v) { p.currency = v; return this; }
        public Builder tippingModeEnabled(boolean v) { p.tippingModeEnabled = v; return this; }
        public Builder tipAmount(Double v) { p.tipAmount = v; return this; }
        public Builder operatorCode(String v) { p.operatorCode = v; return this; }
        public Builder reference(String number, int type) { p.referenceNumber = number; p.referenceType = type; return this; }
        public Builder foreignTransactionId(String v) { p.foreignTransactionId = v; return this; }
        public Builder language(Locale v) { p.language = v; return this; }
        public Builder printMerchantReceipt(int v) { p.printMerchantReceipt = v; return this; }
        public Builder printCustomerReceipt(int v) { p.printCustomerReceipt = v; return this; }
        public Builder fixedPinpad(boolean v) { p.fixedPinpad = v; return this; }
        public Builder giftCardTransaction(boolean v) { p.giftCardTransaction = v; return this; }
        public Builder motoTransaction(boolean v) { p.motoTransaction = v; return this; }
        public Builder motoPassword(String v) { p.motoPassword = v; return this; }
        public Builder motoPAN(String v) { p.motoPAN = v; return this; }
        public Builder motoExpDate(String v) { p.motoExpDate = v; return this; }
        public Builder mastercardSonicBranding(boolean v) { p.mastercardSonicBranding = v; return this; }
        public Builder visaSensoryBranding(boolean v) { p.visaSensoryBranding = v; return this; }
        public Builder eReceiptReceiver(String v) { p.eReceiptReceiver = v; return this; }
        public Builder baseColor(int v) { p.baseColor = v; return this; }

        public MyPOSPayment build() {
            return p;
        }
    }
}
