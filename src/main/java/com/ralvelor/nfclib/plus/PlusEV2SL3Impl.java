/*
 * A security level 3 card for the EV2 variant that reuses PlusCardDelegate's command handling with
 * EV1 mode switched off.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL3Impl extends PlusCardDelegate implements IPlusEV2SL3 {

	PlusEV2SL3Impl(CustomModules context) {
		super(context);
		ev1Mode = false;
	}

	@Override
	public final void restore(boolean flag, int sector) {
		super.restore(flag, sector);
	}
}
