/*
 * Drives an ICode SLIL tag with 8 blocks of 4 bytes, sending destroy and privacy commands through
 * sendCommand as a command code plus a parameter byte. The deprecated no-argument forms send a
 * fixed 0x20; the others check the byte first.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * Implementation class for ICode SLIL card
 */
public class ICodeSLIL extends ICodeCardBase implements IICodeSLIL 
{
    ICodeSLIL(CustomModules mod) 
    {
        super(mod);
        cardType = CardType.ICodeSLIL;
        blockSize = 4;
        blockCount = 8;
    }

    @Override
    @Deprecated
    public byte[] destroy() 
    {
        // Sends destroy (0xB9) with the fixed parameter byte 0x20.
        return sendCommand((byte) 0xB9, (byte)0x20, new byte[]{});
    }

    @Override
    public byte[] destroy(byte blockNumber) 
    {
    	// The byte must pass both the destroy-option check and the block-number check before the
    	// command goes out.
    	ArgumentChecker.checkDestroyOption(blockNumber);
        ArgumentChecker.checkBlockNumber(blockNumber);
        return sendCommand((byte) 0xB9, blockNumber, new byte[]{});
    }

    @Override
    @Deprecated
    public byte[] enablePrivacy() {
        return sendCommand((byte) 0xBA,(byte)0x20, new byte[]{});
    }

    @Override
    public byte[] enablePrivacy(byte blockNumber) {
        ArgumentChecker.checkBlockNumber(blockNumber);
        // Sends enable-privacy (0xBA) with the checked byte.
        return sendCommand((byte) 0xBA,blockNumber, new byte[]{});
    }

}
