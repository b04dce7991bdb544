/*
 * Sends library log messages to a java.util.logging Logger, with INFO, WARNING and ERROR turned on
 * or off through static flags that every instance shares. log maps the library levels to INFO,
 * WARNING and SEVERE and never writes DEBUG. The throwable overload appends the throwable's
 * message and goes through the same level check, and isLoggingEnabled reports the same flags. The
 * static initialiser calls initKeys first and then enables the three levels, so logging starts
 * switched on. The three byte-array methods write nothing to the Logger.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.blowfish.DecryptState;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {
    /**
     * cipherKey, mask and salt are set by initKeys and read only by decryptString.
     */
    private static long cipherKey;
    private static int mask;
    private static char salt;
    private static int stateCounter;
    private static int stateIndex;
    /**
     * The level flags are static, so enabling or disabling a level through one instance affects
     * every NxpLogger in the process.
     */
    private static boolean infoEnabled;
    private static boolean warningEnabled;
    private static boolean errorEnabled;
    /**
     * Logger.getLogger returns the logger registered under this class name, so instances write
     * through the same java.util.logging logger.
     */
    private Logger logger;

    public NxpLogger() {
        this.logger = Logger.getLogger(NxpLogger.class.getName());
    }

    @Override
    public void log(final LogLevel level, final String tag, final String message) {
        // A null level throws NullPointerException from the enum switch.
        switch (level) {
            case INFO: {
                if (NxpLogger.infoEnabled) {
                    final int stateIndex = NxpLogger.stateIndex + 105;
                    NxpLogger.stateCounter = stateIndex % 128;
                    // The tag is passed as the record's parameter, so it only shows up if the
                    // message contains a {0} placeholder, and a null tag becomes the string
                    // "null".
                    this.logger.log(Level.INFO, message, String.valueOf(tag));
                    final int stateIndex2 = NxpLogger.stateIndex + 123;
                    NxpLogger.stateCounter = stateIndex2 % 128;
                    if (stateIndex2 % 2 == 0) {
                        final int n3 = 20 / 0;
                    }
                    break;
                }
                return;
            }
            // DEBUG has no flag and never writes to the logger.
            case DEBUG: {
                final int stateCounter = NxpLogger.stateCounter + 13;
                NxpLogger.stateIndex = stateCounter % 128;
                if (stateCounter % 2 != 0) {
                    throw null;
                }
                break;
            }
            case WARNING: {
                if (NxpLogger.warningEnabled) {
                    final int stateCounter = NxpLogger.stateCounter + 5;
                    NxpLogger.stateIndex = stateCounter % 128;
                    this.logger.log(Level.WARNING, message, String.valueOf(tag));
                    break;
                }
                return;
            }
            case ERROR: {
                if (NxpLogger.errorEnabled) {
                    // Errors are logged at SEVERE with the tag and a string from decryptString put
                    // in front of the message, and the tag is also passed as the parameter.
                    this.logger.log(Level.SEVERE, String.valueOf(tag) + decryptString("", -136003553 - (ViewConfiguration.getJumpTapTimeout() >> 16), (char)(KeyEvent.normalizeMetaState(0) + 45978), "", "").intern() + message, String.valueOf(tag));
                    break;
                }
            }
        }
    }

    @Override
    public void enableLogging(final LogLevel logLevel) {
        final int stateCounter = NxpLogger.stateCounter + 105;
        NxpLogger.stateIndex = stateCounter % 128;
        switch (logLevel) {
            case INFO: {
                NxpLogger.infoEnabled = true;
                break;
            }
            case WARNING: {
                NxpLogger.warningEnabled = true;
                break;
            }
            case ERROR: {
                NxpLogger.errorEnabled = true;
                break;
            }
            case DEBUG: {
                final int stateCounter2 = NxpLogger.stateCounter + 67;
                NxpLogger.stateIndex = stateCounter2 % 128;
                if (stateCounter2 % 2 != 0) {
                    super.hashCode();
                    throw null;
                }
                break;
            }
        }
    }

    @Override
    public void disableLogging(final LogLevel logLevel) {
        final int stateIndex = NxpLogger.stateIndex + 107;
        NxpLogger.stateCounter = stateIndex % 128;
        if (stateIndex % 2 == 0) {
            logLevel.ordinal();
            throw null;
        }
        // INFO has no break and falls through to DEBUG's empty case, which ends the switch. Levels
        // not handled here keep their current flags.
        switch (logLevel) {
            default: {
                final int stateIndex2 = NxpLogger.stateIndex + 79;
                NxpLogger.stateCounter = stateIndex2 % 128;
                break;
            }
            case ERROR: {
                NxpLogger.errorEnabled = false;
                break;
            }
            case WARNING: {
                NxpLogger.warningEnabled = false;
                break;
            }
            case INFO: {
                NxpLogger.infoEnabled = false;
            }
            case DEBUG: {
                break;
            }
        }
    }

    @Override
    public void log(final LogLevel level, final String tag, final String message, final Throwable throwable) {
        // A string from decryptString and the throwable's message are appended, and the result
        // goes through the three-argument log, so the level flags still apply. A null throwable
        // throws NullPointerException here.
        this.log(level, tag, message + decryptString("", -152780769 - Color.rgb(0, 0, 0), (char)((byte)KeyEvent.getModifierMetaStateMask() + 45979), "", "").intern() + throwable.getMessage());
        final int stateCounter = NxpLogger.stateCounter + 95;
        NxpLogger.stateIndex = stateCounter % 128;
        if (stateCounter % 2 != 0) {
            super.hashCode();
            throw null;
        }
    }

    /**
     * DEBUG, and any level not listed, falls to the default and reports false, which matches log
     * never writing DEBUG.
     */
    @Override
    public boolean isLoggingEnabled(final LogLevel logLevel) {
        final int stateCounter = NxpLogger.stateCounter + 93;
        NxpLogger.stateIndex = stateCounter % 128;
        switch (logLevel) {
            case INFO: {
                final boolean infoEnabled = NxpLogger.infoEnabled;
                final int stateCounter2 = NxpLogger.stateCounter + 15;
                NxpLogger.stateIndex = stateCounter2 % 128;
                return infoEnabled;
            }
            case WARNING: {
                return NxpLogger.warningEnabled;
            }
            case ERROR: {
                return NxpLogger.errorEnabled;
            }
            default: {
                return false;
            }
        }
    }

    // Decodes an obfuscated string constant using a four-char rolling state.
    private static String decryptString(final String seed, final int keyOffset, final char seedMask, final String input, final String key) {
        final char[] keyChars = key != null ? key.toCharArray() : null;
        final char[] inputChars = input != null ? input.toCharArray() : null;
        final char[] seedChars = seed != null ? seed.toCharArray() : null;
        synchronized (DecryptState.lock) {
            final char[] state = seedChars.clone();
            final char[] keyState = keyChars.clone();
            state[0] = (char)(seedMask ^ state[0]);
            keyState[2] += (char)keyOffset;
            final int length = inputChars.length;
            final char[] output = new char[length];
            for (DecryptState.index = 0; DecryptState.index < length; ++DecryptState.index) {
                DecryptState.nextValue = (char)((state[DecryptState.index % 4] * 32718 + keyState[(DecryptState.index + 2) % 4]) % 65535);
                keyState[(DecryptState.index + 3) % 4] = (char)((state[(DecryptState.index + 3) % 4] * 32718 + keyState[(DecryptState.index + 2) % 4]) / 65535);
                state[(DecryptState.index + 3) % 4] = DecryptState.nextValue;
                output[DecryptState.index] = (char)(state[(DecryptState.index + 3) % 4] ^ inputChars[DecryptState.index] ^ NxpLogger.cipherKey ^ NxpLogger.mask ^ NxpLogger.salt);
            }
            return new String(output);
        }
    }
    /**
     * Sets the static values that decryptString reads, so it has to run before any decryptString
     * call; the static initialiser calls it first.
     */
    static void initKeys(){
        cipherKey = -5022799848259830069L;
        mask = 0;
        salt = 0;
    }
    static {
        // initKeys runs before any instance exists, and all three levels start enabled.
        NxpLogger.stateCounter = 1;
        initKeys();
        NxpLogger.infoEnabled = true;
        NxpLogger.warningEnabled = true;
        NxpLogger.errorEnabled = true;
        final int n = NxpLogger.stateCounter + 49;
        NxpLogger.stateIndex = n % 128;
    }

    /**
     * Touches no logging flag or logger, and rewrites stateCounter from stateIndex.
     */
    public static void save() {
        final int stateIndex = NxpLogger.stateIndex + 39;
        NxpLogger.stateCounter = stateIndex % 128;
        if (stateIndex % 2 == 0) {
            final int n2 = 76 / 0;
        }
    }

    @Override
    public void logAsciiValue(final LogLevel logLevel, final String tag, final byte[] data) {
        final int stateIndex = NxpLogger.stateIndex + 105;
        NxpLogger.stateCounter = stateIndex % 128;
        if (stateIndex % 2 == 0) {
            super.hashCode();
            throw null;
        }
    }

    @Override
    public void logBinaryValue(final LogLevel logLevel, final String tag, final byte[] data) {
        NxpLogger.stateIndex = (NxpLogger.stateCounter + 53) % 128;
    }

    @Override
    public void logHexValue(final LogLevel logLevel, final String tag, final byte[] data) {
        NxpLogger.stateCounter = (NxpLogger.stateIndex + 9) % 128;
    }

}
