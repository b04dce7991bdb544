package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.defaultimpl.Utilities;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Holds the modules a card operation uses: a transceiver, crypto and logger for each instance,
 * plus one utility shared by all instances. The constructor installs a default logger and a Crypto
 * built on the shared utility. The transceiver stays null until setTransceive is called.
 */
public class CustomModules {

    private static IUtility utility = null;
    private IApduHandler transceiver = null;
    private ICrypto crypto = null;
    private ILogger logger = null;

    public CustomModules() {
        logger = new NxpLogger();
        crypto = new Crypto(getUtility());
    }

    public void setTransceive(IApduHandler transceiver) {
        this.transceiver = transceiver;
    }
    public void setCrypto(ICrypto crypto) {
        this.crypto = crypto;
    }
    public static void setUtility(IUtility utility) {
        CustomModules.utility = utility;
    }

    public IApduHandler getTransceive() {
        return transceiver;
    }
    public ICrypto getCrypto() {
        return crypto;
    }
    public ILogger getLogger() {
        return logger;
    }

    /**
     * The utility is created on first use. A setUtility call made before that replaces the
     * default, and setting it to null brings a new default back on the next call.
     */
    public static IUtility getUtility() {
        if (utility == null) {
            utility = new Utilities();
        }
        return utility;
    }
}
