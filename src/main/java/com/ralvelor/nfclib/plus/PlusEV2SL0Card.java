/*
 * Reuses all EV1 security level 0 behaviour, reporting PlusEV2SL0 as its type and making restore
 * final, which still runs the parent's version unchanged.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL0Card extends PlusEV1SL0Card implements IPlusEV2SL0 {

	PlusEV2SL0Card(CustomModules modules) {
		super(modules);
	}

	@Override
	public final CardType getType() {
		return CardType.PlusEV2SL0;
	}

	@Override
	public final void restore(boolean changeKey, int keyNo) {
		super.restore(changeKey, keyNo);
	}

}
