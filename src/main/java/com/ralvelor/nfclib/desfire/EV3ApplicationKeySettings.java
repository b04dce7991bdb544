/*
 * Models the key settings of an EV3 application on top of the EV2 form, adding a flag for deleting
 * the application with the application master key. createEV3ApplicationKeySettings parses a raw
 * settings array into an instance, and toByteArray serialises one back. It starts from the EV2
 * encoding and, when any option flag is on, sets bit 0x10 of byte 1 and appends an options byte,
 * plus four key-set bytes when key sets are enabled. The nested Builder collects values, checks
 * the key-set count and the key size, and buildImpl copies everything into a fresh instance
 * through the package-level setters.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.blowfish.DecodeState2;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * {@code EV3ApplicationKeySettings} this class is to perform desfire EV3/EV2 application key setting specific
 * operations.
 */
public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings {

	//~ Instance fields ********************************************************

	protected boolean appDeletionWithAppMasterKey;

	//~ Constructors ***********************************************************

	EV3ApplicationKeySettings() {
        // Package-private; the static factory and the Builder both start from this empty instance
        // and fill its fields through setters.
        super();
	}

	public EV3ApplicationKeySettings(byte keySetting1, byte keySetting2,
			byte keySetting3, byte activeKeySetVersion, byte numberOfKeySets,
			byte maxKeySize, byte rollKeysetAccessRight) {
		// Hands the raw setting bytes straight to the EV2 constructor; nothing EV3-specific is set
		// here.
		super(keySetting1, keySetting2, keySetting3, activeKeySetVersion, numberOfKeySets,
				maxKeySize, rollKeysetAccessRight);

	}

	public EV3ApplicationKeySettings(byte[] keyInfo) {
		// Leaves all decoding of keyInfo to the EV2 constructor, unlike
		// createEV3ApplicationKeySettings, which parses the bytes itself.
		super(keyInfo);

	}

	//~ Methods ****************************************************************

    static EV3ApplicationKeySettings createEV3ApplicationKeySettings(
	    byte[] value) {

	// value must hold at least two bytes, or value[0] or value[1] throws
	// ArrayIndexOutOfBoundsException; bytes 2 to 5 are optional and each is read only when the
	// array is long enough to contain it.
	EV3ApplicationKeySettings key = new EV3ApplicationKeySettings();

	// The low nibble of byte 0 carries four flag bits; for example 0x2B gives 0x0B, so bit 8 is
	// set (settings changeable), bit 1 is set (master key changeable), bit 2 is set (no
	// authentication for file management) and bit 4 is clear (authentication required for
	// configuration data).
	byte keySettings = (byte) (value[0] & (byte) 0x0F);
	if ((8 & keySettings) == 8) {
	    key.setAppKeySettingsChangeable(true);
	} else {
	    key.setAppKeySettingsChangeable(false);
	}

	if ((1 & keySettings) == 1) {
	    key.setAppMasterKeyChangeable(true);
	} else {
	    key.setAppMasterKeyChangeable(false);
	}

	// Bits 2 and 4 are inverted compared with bits 8 and 1: a set bit means authentication is not
	// required.
	if ((2 & keySettings) == 2) {
	    key.setAuthenticationRequiredForFileManagement(false);
	} else {
	    key.setAuthenticationRequiredForFileManagement(true);
	}

	if ((4 & keySettings) == 4) {
	    key.setAuthenticationRequiredForFileConfigurationData(false);
	} else {
	    key.setAuthenticationRequiredForFileConfigurationData(true);
	}

	// The high nibble of byte 0 becomes the key-change access right; the final 0x0F mask removes
	// the sign extension left by the arithmetic shift, so 0xE5 yields 0x0E rather than a negative
	// value.
	key.appKeyChangeAccessRight =  (byte) (((byte) ((value[0] & (byte) 0xF0) >> 4) & (byte) 0x0F));

	// The low nibble of byte 1 is the key count, and the EV1 helper decodes the key type from the
	// same byte.
	key.setMaxNumberOfApplicationKeys((byte) (value[1] & (byte) 0x0F));
	key.setKeyTypeOfApplicationKeys(EV1ApplicationKeySettings
		.getKeyTypeBaseOnKeySettingBytes(value[1]));

	// The ISO file identifier flag is always cleared here, whatever the input bytes say.
	key.setIsoFileIdentifierPresent(false);

	if (value.length >= 3) {
	    key.setActiveKeySetVersion(value[2]);
	}
	// A fourth byte both marks key sets as enabled and supplies their count.
	if(value.length >= 4) {
	    key.setApplicationKeySets(true);
	    key.setNumberOfKeySets(value[3]);
	}
	if(value.length >= 5) {
	    key.setMaxKeySize(value[4]);
	}
	if(value.length >= 6) {
	    // Only the low three bits of byte 5 are kept; for example 0x0D becomes 0x05.
	    key.setRollKeysetAccessRight((byte)(value[5] & 0x07));
	}

	return key;
    }

    /**
     *	If this flag is set application master key is required to delete application.
     */
	public boolean isAppDeletionWithAppMasterKey() {
		return appDeletionWithAppMasterKey;
	}

	/**
	 * Only buildImpl calls this in the code shown; the factory never does, so a parsed instance
	 * keeps the default false.
	 */
	void setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
		this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
	}

    @Override
    public byte[] toByteArray() {
        // byte 1 of the EV2 encoding is changed in place below, so toByteArrayEV2 must return at
        // least two bytes.
        byte[] ev2Bytes = super.toByteArrayEV2();
        boolean ev2OptionsSet = false;
        byte[] ev3Bytes = null;
        byte ev3OptionsByte = 0x00;
        // Any of the four option flags sets bit 0x10 of byte 1 to signal that an options byte
        // follows; for example a byte 1 of 0x8E becomes 0x9E.
        if (applicationCapabilityData || applicationVCKeys || applicationKeySets
                        || appDeletionWithAppMasterKey) {
            ev2OptionsSet = true;
            ev2Bytes[1] = (byte) (ev2Bytes[1] | (byte) 0x10);
        }
        // The four key-set bytes are always built, but they are appended only when
        // applicationKeySets is true.
        ev3Bytes = new byte[] {
                (byte) activeKeySetVersion,
                (byte) numberOfKeySets,
                (byte) maxKeySize,
                rollKeysetAccessRight
        };
        // Options byte bits are 0x10 for deletion with the master key, 0x04 for capability data,
        // 0x02 for VC keys and 0x01 for key sets; key sets plus VC keys give 0x03.
        if (appDeletionWithAppMasterKey) {
        	ev3OptionsByte |= 0x10;
        }
        if (applicationCapabilityData) {
            ev3OptionsByte |= 0x04;
        }
        if (applicationVCKeys) {
            ev3OptionsByte |= 0x02;
        }
        if (applicationKeySets) {
            ev3OptionsByte |= 0x01;
        }

        // With every flag off, the output is byte-for-byte the EV2 encoding, without the 0x10
        // marker or an options byte.
        if(!ev2OptionsSet) {
            // no options requested, the EV2 encoding is returned as is
            return ev2Bytes;
        }

        byte[] data = null;
        // The result is the EV2 bytes plus one options byte, or plus five bytes when key sets are
        // on; a 3-byte EV2 encoding grows to 4 or 8 bytes.
        if(!applicationKeySets) {
            data = CustomModules.getUtility().append(new byte[][] {
                    ev2Bytes,
                    new byte[] { ev3OptionsByte }
                    });
        } else {
            data = CustomModules.getUtility().append(new byte[][] {
                    ev2Bytes,
                    new byte[] { ev3OptionsByte },
                    ev3Bytes
                    });
        }
        return data;
    }

    /**
     * The inherited setters are overridden but still declare the EV1 builder return type, so a
     * chain that needs the EV3-only setters afterwards must use the matching ...Impl methods,
     * which return this builder type.
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {
        private static long stringKey = -7500927232326398841L;

        private boolean applicationCapabilityData = false;
        private boolean applicationVCKeys = false;
        private boolean applicationKeySets = false;

        private int activeKeySetVersion = 0;
        /**
         * These defaults sit at the edges of the setter checks: 2 is the smallest count
         * setNumberOfKeySets accepts, and 24 the largest size setMaxKeySize accepts.
         */
        private int numberOfKeySets = 2;
        private int maxKeySize = 24;
        private byte rollKeysetAccessRight = 0;
        private boolean appDeletionWithAppMasterKey = false;

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#build()
         */
        @Override
        public EV1ApplicationKeySettings build() {
            // The declared return type is the EV1 one; callers that need the EV3 type should call
            // buildImpl directly.
            return this.buildImpl();
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeyChangeAccessRight(byte)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppKeyChangeAccessRight(
                byte appKeyChangeAccessRight) {
            return this.setAppKeyChangeAccessRightImpl(appKeyChangeAccessRight);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeySettingsChangeable(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppKeySettingsChangeable(
                boolean appKeySettingsChangeable) {
            return this.setAppKeySettingsChangeableImpl(appKeySettingsChangeable);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppMasterKeyChangeable(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAppMasterKeyChangeable(
                boolean appMasterKeyChangeable) {
            return this.setAppMasterKeyChangeableImpl(appMasterKeyChangeable);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForDirectoryConfigurationData(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationData(
                boolean authenticationRequiredForDirectoryConfigurationData) {
            return this.setAuthenticationRequiredForDirectoryConfigurationDataImpl(authenticationRequiredForDirectoryConfigurationData);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForFileManagement(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagement(
                boolean authenticationRequiredForFileManagement) {
            return this.setAuthenticationRequiredForFileManagementImpl(authenticationRequiredForFileManagement);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setIsoFileIdentifierPresent(boolean)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setIsoFileIdentifierPresent(
                boolean isoFileIdentifierPresent) {
            return this.setIsoFileIdentifierPresentImpl(isoFileIdentifierPresent);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setKeyTypeOfApplicationKeys(com.ralvelor.nfclib.KeyType)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setKeyTypeOfApplicationKeys(
                KeyType keyTypeOfApplicationKeys) {
            return this.setKeyTypeOfApplicationKeysImpl(keyTypeOfApplicationKeys);
        }

        /* (non-Javadoc)
         * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setMaxNumberOfApplicationKeys(int)
         */
        @Override
        public EV1ApplicationKeySettings.Builder setMaxNumberOfApplicationKeys(
                int maxNumberOfApplicationKeys) {
            return this.setMaxNumberOfApplicationKeysImpl(maxNumberOfApplicationKeys);
        }


		public EV3ApplicationKeySettings.Builder setAppMasterKeyChangeableImpl(boolean appMasterKeyChangeable) {
			// Each ...Impl method must call the EV1 setter through super: calling the overridden
			// method instead would forward straight back into this Impl method and recurse without
			// end.
			super.setAppMasterKeyChangeable(appMasterKeyChangeable);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setAuthenticationRequiredForDirectoryConfigurationDataImpl(boolean authenticationRequiredForDirectoryConfigurationData) {
			super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setAppKeySettingsChangeableImpl(boolean appKeySettingsChangeable) {
			super.setAppKeySettingsChangeable(appKeySettingsChangeable);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setAuthenticationRequiredForFileManagementImpl(boolean authenticationRequiredForFileManagement) {
			super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setAppKeyChangeAccessRightImpl(byte appKeyChangeAccessRight) {
			super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setMaxNumberOfApplicationKeysImpl(int maxNumberOfApplicationKeys) {
			super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setIsoFileIdentifierPresentImpl(boolean isoFileIdentifierPresent) {
			super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			return this;
		}


		public EV3ApplicationKeySettings.Builder setKeyTypeOfApplicationKeysImpl(KeyType keyTypeOfApplicationKeys) {
			super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return this;
		}

        public EV3ApplicationKeySettings.Builder setApplicationCapabilityData(
                boolean applicationCapabilityData) {
            this.applicationCapabilityData = applicationCapabilityData;
            return this;
        }

        /**
         * @param applicationVCKeys
         *            the applicationVCKeys to set
         */
        public EV3ApplicationKeySettings.Builder setApplicationVCKeys(
                boolean applicationVCKeys) {
            this.applicationVCKeys = applicationVCKeys;
            return this;
        }

        /**
         * @param applicationKeySets
         *            the applicationKeySets to set
         */
        public EV3ApplicationKeySettings.Builder setApplicationKeySets(
                boolean applicationKeySets) {
            this.applicationKeySets = applicationKeySets;
            return this;
        }

        /**
         * @param activeKeySetVersion
         *            the activeKeySetVersion to set
         */
        public EV3ApplicationKeySettings.Builder setActiveKeySetVersion(
                int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * @param activeKeySetVersion
         *            the activeKeySetVersion to set
         */
        public EV3ApplicationKeySettings.Builder setApplicationKeySetVersion(
                int activeKeySetVersion) {
            // Writes the same field as setActiveKeySetVersion, so the later of the two calls wins.
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * @param numberOfKeySets
         *            the numberOfKeySets to set
         */
        public EV3ApplicationKeySettings.Builder setNumberOfKeySets(
                int numberOfKeySets) {
            // Accepts 2 to 16 inclusive; anything else throws UsageException before the field
            // changes, so the previous value is kept.
            if (numberOfKeySets < 2 || numberOfKeySets > 16)
                    throw new UsageException(decodeString("",
                            1 - (ViewConfiguration.getTapTimeout() >> 16)).intern());
            this.numberOfKeySets = numberOfKeySets;
            return this;
        }

        /**
         * @param maxKeySize
         *            the maxKeySize to set
         */
        public EV3ApplicationKeySettings.Builder setMaxKeySize(int maxKeySize) {
            // Only the upper bound of 24 is checked; zero and negative sizes are accepted.
            if (maxKeySize > 24)
                throw new UsageException(decodeString("",
                        TextUtils.indexOf("", "", 0) + 1).intern());
            this.maxKeySize = maxKeySize;
            return this;
        }

        /**
         * @param rollKeysetAccessRight
         *            the rollKeysetAccessRight to set
         */
        public EV3ApplicationKeySettings.Builder setRollKeysetAccessRight(
                byte rollKeysetAccessRight) {
            // Stored as given, with no three-bit mask like the one the factory applies when
            // parsing.
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        /**
         * @param appDeletionWithAppMasterKey
         *            the appDeletionWithAppMasterKey to set
         */
        public EV3ApplicationKeySettings.Builder setAppDeletionWithAppMasterKey(
                boolean appDeletionWithAppMasterKey) {
            this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
            return this;
        }

        /**
         * @return the new EV3ApplicationKeySettings
         */
        public EV3ApplicationKeySettings buildImpl() {
            // Every builder value, including those held by the EV1 builder, is copied onto a fresh
            // instance through its setter.
            EV3ApplicationKeySettings appKeySettings = new EV3ApplicationKeySettings();

            appKeySettings.setApplicationVCKeys(applicationVCKeys);
            appKeySettings.setApplicationKeySets(applicationKeySets);

            appKeySettings.setApplicationCapabilityData(applicationCapabilityData);

            appKeySettings.setActiveKeySetVersion(activeKeySetVersion);
            appKeySettings.setNumberOfKeySets(numberOfKeySets);

            appKeySettings.setMaxKeySize(maxKeySize);

            appKeySettings.setRollKeysetAccessRight(rollKeysetAccessRight);

            appKeySettings
                            .setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            // The builder's directory configuration flag feeds the instance's file configuration
            // data setting.
            appKeySettings
                            .setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            appKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);

            appKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);

            appKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);

            appKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);

            appKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);

            appKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);

            appKeySettings.setAppDeletionWithAppMasterKey(appDeletionWithAppMasterKey);

            return appKeySettings;
        }

        // decodes an obfuscated string constant
        private static String decodeString(String s, int variant) {
            char[] chars = s != null ? s.toCharArray() : null;
            String result;
            // DecodeState2.index and offset are shared static fields, so the whole loop runs under
            // DecodeState2.lock; without it, concurrent calls would overwrite each other's
            // position.
            synchronized (DecodeState2.lock) {
                char[] decoded = DecodeState2.prepare(stringKey, chars, variant);
                DecodeState2.index = 4;
                while (DecodeState2.index < decoded.length) {
                    DecodeState2.offset = DecodeState2.index - 4;
                    decoded[DecodeState2.index] = (char) (int) (decoded[DecodeState2.index] ^ decoded[DecodeState2.index % 4] ^ DecodeState2.offset * stringKey);
                    DecodeState2.index++;
                }
                // The first four characters only feed the mixing step in the loop and are left out
                // of the returned string.
                result = new String(decoded, 4, decoded.length - 4);
            }
            return result;
        }
    }
}
