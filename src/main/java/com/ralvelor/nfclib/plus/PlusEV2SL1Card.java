/*
 * Represents an EV2 card at security level 1 whose proximity check, ISO select, ISO external
 * authentication and reader lookup all go to a ReaderDelegate built from the same modules, while
 * other behaviour comes from NfcCardBase.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

final class PlusEV2SL1Card extends NfcCardBase implements IPlusEV2SL1 {
	/**
	 * Both constructors replace the null initial value, so the delegate is set once construction
	 * finishes.
	 */
	private ReaderDelegate readerDelegate = null;

	public PlusEV2SL1Card(CustomModules modules) {
		super(modules);
		readerDelegate =  new ReaderDelegate(modules);
	}

	public PlusEV2SL1Card(CustomModules modules, IMFClassic classic) {
		super(modules,classic);
		readerDelegate =  new ReaderDelegate(modules);		
	}

	@Override
	public final void proximityCheck(IKeyData key, int keyNo) {
		readerDelegate.proximityCheck(key, keyNo);
	}

	@Override
	public final void isoSelect(byte[] aid, IKeyData key) {
		readerDelegate.isoSelect(aid, key);
	}

	@Override
	public final void isoExternalAuthenticate(IKeyData key) {
		readerDelegate.isoExternalAuthenticate(key);
	}

	@Override
	public final IReader getReader() {
		return readerDelegate.getReader();
	}

	@Override
	public final CardType getType() {
		return CardType.PlusEV2SL1;
	}

}
