/*
 * Mutable bean of display and behaviour options: a working mode, an int orientation, nine boolean
 * flags and an optional timeout. Every field is read and written through plain getters and
 * setters, with no validation. A new instance starts in STANDARD mode, with every flag false,
 * orientation 0 and timeout null. An App2AppRequest carries one of these as its config parameters.
 */
package com.renvilix.app2app.sdk.config;

import com.renvilix.app2app.sdk.enums.App2AppWorkingMode;

public class ConfigParameters {

    /**
     * Only field with a non-default start value; every other field begins at false, 0 or null.
     */
    private App2AppWorkingMode workingMode = App2AppWorkingMode.STANDARD;
    private int orientation;
    private boolean voidButtonEnabled;
    private boolean userPhotoEnabled;
    private boolean refundButtonEnabled;
    private boolean tipScreenEnabled;
    private boolean salesButtonEnabled;
    private boolean settlementButtonEnabled;
    private boolean drawerMenuEnabled;
    private boolean historyButtonEnabled;
    private boolean settingsButtonEnabled;
    /**
     * Boxed so it can hold null, which a new instance does, unlike the primitive orientation that
     * starts at 0.
     */
    private Integer timeOut;

    public int getOrientation() {
        return orientation;
    }

    public Integer getTimeOut() {
        return timeOut;
    }

    public App2AppWorkingMode getWorkingMode() {
        return workingMode;
    }

    public boolean isDrawerMenuEnabled() {
        return drawerMenuEnabled;
    }

    public boolean isHistoryButtonEnabled() {
        return historyButtonEnabled;
    }

    public boolean isRefundButtonEnabled() {
        return refundButtonEnabled;
    }

    public boolean isSalesButtonEnabled() {
        return salesButtonEnabled;
    }

    public boolean isSettingsButtonEnabled() {
        return settingsButtonEnabled;
    }

    public boolean isSettlementButtonEnabled() {
        return settlementButtonEnabled;
    }

    public boolean isTipScreenEnabled() {
        return tipScreenEnabled;
    }

    public boolean isUserPhotoEnabled() {
        return userPhotoEnabled;
    }

    public boolean isVoidButtonEnabled() {
        return voidButtonEnabled;
    }

    public void setDrawerMenuEnabled(boolean drawerMenuEnabled) {
        this.drawerMenuEnabled = drawerMenuEnabled;
    }

    public void setHistoryButtonEnabled(boolean historyButtonEnabled) {
        this.historyButtonEnabled = historyButtonEnabled;
    }

    /**
     * Stores any int as given; no range is checked here.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setRefundButtonEnabled(boolean refundButtonEnabled) {
        this.refundButtonEnabled = refundButtonEnabled;
    }

    public void setSalesButtonEnabled(boolean salesButtonEnabled) {
        this.salesButtonEnabled = salesButtonEnabled;
    }

    public void setSettingsButtonEnabled(boolean settingsButtonEnabled) {
        this.settingsButtonEnabled = settingsButtonEnabled;
    }

    public void setSettlementButtonEnabled(boolean settlementButtonEnabled) {
        this.settlementButtonEnabled = settlementButtonEnabled;
    }

    /**
     * Accepts null, which puts the timeout back to its starting state.
     */
    public void setTimeOut(Integer timeOut) {
        this.timeOut = timeOut;
    }

    public void setTipScreenEnabled(boolean tipScreenEnabled) {
        this.tipScreenEnabled = tipScreenEnabled;
    }

    public void setUserPhotoEnabled(boolean userPhotoEnabled) {
        this.userPhotoEnabled = userPhotoEnabled;
    }

    public void setVoidButtonEnabled(boolean voidButtonEnabled) {
        this.voidButtonEnabled = voidButtonEnabled;
    }

    /**
     * There is no null check, so passing null replaces the STANDARD default.
     */
    public void setWorkingMode(App2AppWorkingMode workingMode) {
        this.workingMode = workingMode;
    }
}
