/*
 * Drives an ICode SLIS tag with 40 blocks of 4 bytes. It adds readEPC (0xA8) and offers the same
 * destroy and privacy pairs as SLIL, each sent through sendCommand. Here destroy(byte) checks only
 * the block number, with no destroy-option check.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * Implementation class for ICode SLIS card
 */
public class ICodeSLIS extends ICodeSlisCardBase implements IICodeSLIS
{
    ICodeSLIS(CustomModules mod) 
    {
        super(mod);
        cardType = CardType.ICodeSLIS;
        blockSize = 4;
        blockCount = 40;
    }

    @Override
    public byte[] readEPC(byte blockNumber)
    {
        ArgumentChecker.checkBlockNumber(blockNumber);
        // Sends read-EPC with the checked block number and no data bytes.
        return sendCommand((byte) 0xA8, blockNumber,new byte[]{});
    }

    @Override
    @Deprecated
    public byte[] destroy() 
    {
        // The deprecated no-argument form always sends 0x20 as the parameter byte.
        return sendCommand((byte) 0xB9,(byte)0x20, new byte[]{});
    }

    @Override
    public byte[] destroy(byte blockNumber) 
    {
        ArgumentChecker.checkBlockNumber(blockNumber);
        // Validated only as a block number before the destroy command (0xB9) is sent.
        return sendCommand((byte) 0xB9, blockNumber, new byte[]{});
    }


    @Override
    @Deprecated
    public byte[] enablePrivacy()
    {
        // Sends enable-privacy (0xBA) with the fixed byte 0x20.
        return sendCommand((byte) 0xBA,(byte)0x20, new byte[]{});
    }

    @Override
    public byte[] enablePrivacy(byte blockNumber) 
    {
        // Checks the block number before sending enable-privacy with it.
        ArgumentChecker.checkBlockNumber(blockNumber);
        return sendCommand((byte) 0xBA,blockNumber, new byte[]{});
    }
}
