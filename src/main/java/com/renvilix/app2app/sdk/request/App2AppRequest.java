/*
 * Mutable request envelope that pairs a Command message type with optional register, payment and
 * config parameter objects, a list type string and a string-to-string custom message map. Callers
 * set the command and whichever parameter groups it needs, and the rest stay null.
 */
package com.renvilix.app2app.sdk.request;

import android.util.ArrayMap;

import com.renvilix.app2app.sdk.Command;
import com.renvilix.app2app.sdk.config.ConfigParameters;
import com.renvilix.app2app.sdk.config.PaymentParameters;
import com.renvilix.app2app.sdk.config.RegisterParameters;

import java.util.Map;

public class App2AppRequest {
    private Command messageType;
    private RegisterParameters registerParameters = null;
    private PaymentParameters paymentParameters = null;
    private ConfigParameters configParameters = null;
    private String listType;
    /**
     * Starts as an empty Android ArrayMap, so getCustomMessage is non-null until setCustomMessage
     * is given null. The getter hands back the live map, so callers can put entries into it
     * directly.
     */
    private Map<String, String> customMessage = new ArrayMap<>();

    public ConfigParameters getConfigParameters() {
        return configParameters;
    }

    public Map<String, String> getCustomMessage() {
        return customMessage;
    }

    public String getListType() {
        return listType;
    }

    public Command getMessageType() {
        return messageType;
    }

    public PaymentParameters getPaymentParameters() {
        return paymentParameters;
    }

    public RegisterParameters getRegisterParameters() {
        return registerParameters;
    }

    public void setConfigParameters(ConfigParameters configParameters) {
        this.configParameters = configParameters;
    }

    /**
     * Swaps in the caller's map by reference, so later changes the caller makes to that map show
     * up in this request.
     */
    public void setCustomMessage(Map<String, String> customMessage) {
        this.customMessage = customMessage;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public void setMessageType(Command messageType) {
        this.messageType = messageType;
    }

    public void setPaymentParameters(PaymentParameters paymentParameters) {
        this.paymentParameters = paymentParameters;
    }

    public void setRegisterParameters(RegisterParameters registerParameters) {
        this.registerParameters = registerParameters;
    }
}
