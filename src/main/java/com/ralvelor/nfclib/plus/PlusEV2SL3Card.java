/*
 * Provides the EV2 variant of the SL3 card by extending the EV1 SL3 card class. Each block, value
 * and proximity-check operation here is overridden only to forward its arguments unchanged to the
 * superclass, so behavior, card state and errors all come from the parent. The class and every
 * override are final, so no subclass can replace them.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Package-private, so only code in this package can construct it; it adds the IPlusEV2SL3 type on
 * top of what the EV1 parent already implements.
 */
final class PlusEV2SL3Card extends PlusEV1SL3Card implements IPlusEV2SL3 {

    /**
     * Passes the shared modules straight to the EV1 constructor, which also switches the card into
     * SL3 mode; nothing else is set up here.
     */
    PlusEV2SL3Card(CustomModules modules) {
        super(modules);
    }

    /**
     * This override and every one after it adds no checks or conversions, so argument ranges,
     * block numbering and exceptions are those of the superclass method of the same name.
     */
    @Override
    public final void decrement(boolean flag, int blockNumber, int value) {
        super.decrement(flag, blockNumber, value);
    }

    @Override
    public final void increment(boolean flag, int blockNumber, int value) {
        super.increment(flag, blockNumber, value);
    }

    @Override
    public final void incrementTransfer(boolean flag, int sourceBlock, int destinationBlock, int value) {
        super.incrementTransfer(flag, sourceBlock, destinationBlock, value);
    }

    @Override
    public final byte[] multiBlockRead(IPlusSL3.ReadMode mode, int startBlock, int count) {
        return super.multiBlockRead(mode, startBlock, count);
    }

    @Override
    public final void multiBlockWrite(IPlusSL3.WriteMode mode, int startBlock, int count, byte[] data) {
        super.multiBlockWrite(mode, startBlock, count, data);
    }

    @Override
    public final void proximityCheck(IKeyData keyData, int keyNumber) {
        super.proximityCheck(keyData, keyNumber);
    }

    @Override
    public final byte[] read(IPlusSL3.ReadMode mode, int blockNumber) {
        return super.read(mode, blockNumber);
    }

    @Override
    public final ValueBlockInfo readValue(IPlusSL3.ReadMode mode, int blockNumber) {
        return super.readValue(mode, blockNumber);
    }

    @Override
    public final void restore(boolean flag, int blockNumber) {
        super.restore(flag, blockNumber);
    }

    @Override
    public final void write(IPlusSL3.WriteMode mode, int blockNumber, byte[] data) {
        super.write(mode, blockNumber, data);
    }

    @Override
    public final byte[] writeForTmcTmv(IPlusSL3.WriteMode mode, int blockNumber, byte[] data) {
        return super.writeForTmcTmv(mode, blockNumber, data);
    }

    @Override
    public final void writeValue(IPlusSL3.WriteMode mode, int blockNumber, int value, byte address) {
        super.writeValue(mode, blockNumber, value, address);
    }

    /**
     * This overload takes a prepared ValueBlockInfo instead of a raw value and address byte; each
     * overload forwards to its own superclass overload.
     */
    @Override
    public final void writeValue(IPlusSL3.WriteMode mode, int blockNumber, ValueBlockInfo info) {
        super.writeValue(mode, blockNumber, info);
    }
}
