/*
 * Models the one-byte PICC master key settings, adding a flag in bit 0x10, isNXPDamKeysEnabled, to
 * the EV1 settings. The byte constructor lets the EV1 constructor parse the other bits and reads
 * the flag itself, while toByteArray rebuilds the byte from the getters. The nested Builder
 * creates an instance through the private constructor and fills it with the package-level setters.
 */
package com.ralvelor.nfclib.desfire;

public class EV3PICCKeySettings extends EV1PICCKeySettings {

    //~ Static fields/initializers *********************************************

    private static final byte NXP_DAM_KEYS_ENABLED = 0x10;

    //~ Instance fields ********************************************************
    private boolean isNXPDamKeysEnabled;

    //~ Constructors ***********************************************************

    /** Creates a new instance of EV3PICCKeySettings */
    private EV3PICCKeySettings() {
        // Reachable only from Builder.build, which sets every field afterwards.
        isNXPDamKeysEnabled = false;
    }

    /** Creates a new instance of EV3PICCKeySettings */
    public EV3PICCKeySettings(byte piccMasterKey) {
        super(piccMasterKey);

        // Tests bit 0x10 of the raw byte: 0x1F sets the flag, 0x0F clears it.
        setNXPDamKeys((piccMasterKey & NXP_DAM_KEYS_ENABLED) == NXP_DAM_KEYS_ENABLED);
    }

    //~ Methods ****************************************************************

    void setNXPDamKeys(boolean isNXPDamKeys) {
        this.isNXPDamKeysEnabled = isNXPDamKeys;
    }

    public boolean isNXPDamKeysEnabled() {
        return isNXPDamKeysEnabled;
    }

    @Override
    public byte[] toByteArray() {
        // Bit layout is 0x08 for settings changeable, 0x01 for master key changeable, 0x04 and
        // 0x02 when authentication is not required, and 0x10 for the flag; all changeable, both
        // authentications required and the flag on give 0x19.
        byte value = 0;

        if (isPiccKeySettingsChangeable()) {
            value |= 0x08;
        }
        if (isPiccMasterKeyChangeable()) {
            value |= 0x01;
        }
        if (!isAuthenticationRequiredForApplicationManagement()) {
            value |= 0x04;
        }
        if (!isAuthenticationRequiredForDirectoryConfigurationData()) {
            value |= 0x02;
        }
        if(isNXPDamKeysEnabled()) {
        	value |= NXP_DAM_KEYS_ENABLED;
        }
        return new byte[] {value};
    }

    //~ Inner Classes **********************************************************

    public static class Builder extends EV1PICCKeySettings.Builder {
        //~ Instance fields ****************************************************
        private boolean isNXPDamKeysEnabled = false;

        //~ Methods ************************************************************

        public EV3PICCKeySettings.Builder setNXPDamKeys(boolean isNXPDamKeysEnabled) {
            this.isNXPDamKeysEnabled = isNXPDamKeysEnabled;
            return this;
        }

        /**
         * Creates an {@link EV3PICCKeySettings} instance with the properties specified to this {@link
         * EV3PICCKeySettings.Builder}.
         */
        @Override
        public EV3PICCKeySettings build() {
            // The four inherited values are read directly from the EV1 builder's fields, and the
            // flag comes from this builder.
            EV3PICCKeySettings piccKeySettings = new EV3PICCKeySettings();

            piccKeySettings.setAuthenticationRequiredForApplicationManagement(authenticationRequiredForApplicationManagement);

            piccKeySettings.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);

            piccKeySettings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);

            piccKeySettings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
            
            piccKeySettings.setNXPDamKeys(isNXPDamKeysEnabled);

            return piccKeySettings;
        }
    }
}
