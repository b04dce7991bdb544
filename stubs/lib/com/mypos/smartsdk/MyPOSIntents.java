// Stand-in for the myPOS Smart SDK (com.mypos.smartsdk): the intents for the payment app.
package com.mypos.smartsdk;

import android.content.Intent;

public class MyPOSIntents {
    /** The payment app's activity takes this action and answers with the result extras. */
    public static final String ACTION_PAYMENT = "com.mypos.smartsdk.action.PAYMENT";

    /**
     * The request as extras named like the result's (amount, currency, tip_amount, ...); a field
     * left null is not sent.
     */
    public static Intent getPaymentIntent(MyPOSPayment p, boolean skipConfirmationScreen) {
        Intent i = new Intent(ACTION_PAYMENT).putExtra("skip_confirmation_screen", skipConfirmationScreen);
        if (p.productAmount != null) i.putExtra("amount", p.productAmount.doubleValue());
        if (p.currency != null) i.putExtra("currency", p.currency.name());
        if (p.tippingModeEnabled != null) i.putExtra("tips_enabled", p.tippingModeEnabled.booleanValue());
        if (p.tipAmount != null) i.putExtra("tip_amount", p.tipAmount.doubleValue());
        if (p.operatorCode != null) i.putExtra("operator_code", p.operatorCode);
        if (p.referenceNumber != null) i.putExtra("reference_number", p.referenceNumber);
        if (p.referenceType != null) i.putExtra("reference_number_type", p.referenceType.intValue());
        if (p.foreignTransactionId != null) i.putExtra("foreign_transaction_id", p.foreignTransactionId);
        if (p.language != null) i.putExtra("language", p.language.toLanguageTag());
        if (p.printMerchantReceipt != null) i.putExtra("print_merchant_receipt", p.printMerchantReceipt.intValue());
        if (p.printCustomerReceipt != null) i.putExtra("print_customer_receipt", p.printCustomerReceipt.intValue());
        if (p.fixedPinpad != null) i.putExtra("fixed_pinpad", p.fixedPinpad.booleanValue());
        if (p.giftCardTransaction != null) i.putExtra("gift_card_transaction", p.giftCardTransaction.booleanValue());
        if (p.motoTransaction != null) i.putExtra("moto_transaction", p.motoTransaction.booleanValue());
        if (p.motoPassword != null) i.putExtra("moto_password", p.motoPassword);
        if (p.motoPAN != null) i.putExtra("moto_pan", p.motoPAN);
        if (p.motoExpDate != null) i.putExtra("moto_exp_date", p.motoExpDate);
        if (p.mastercardSonicBranding != null) i.putExtra("enable_mastercard_sonic", p.mastercardSonicBranding.booleanValue());
        if (p.visaSensoryBranding != null) i.putExtra("enable_visa_sensory", p.visaSensoryBranding.booleanValue());
        if (p.eReceiptReceiver != null) i.putExtra("receipt_receiver", p.eReceiptReceiver);
        if (p.baseColor != null) i.putExtra("base_color", p.baseColor.intValue());
        return i;
    }
}
