/*
 * Mutable holder of the activation code, merchant id and terminal id used for registration. All
 * three are plain strings, start as null and are stored as given, without checks.
 */
package com.renvilix.app2app.sdk.config;

public class RegisterParameters {
    private String activationCode;
    private String merchantId;
    private String terminalId;

    public String getActivationCode() {
        return activationCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
