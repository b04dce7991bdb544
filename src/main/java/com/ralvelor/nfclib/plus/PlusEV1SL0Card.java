/*
 * Describes an EV1 card at security level 0: the constructor marks EV1 support, getType reports
 * PlusEV1SL0, and getCardDetails fills an IPlus.CardDetails from the card's own getters, the
 * reader's protocol details, the stored memory size and a freshly read security level. Static
 * counters stepped modulo 128 pick between alternative values, and decryptString builds the
 * security level label.
 */
package com.ralvelor.nfclib.plus;

import android.text.AndroidCharacter;
import android.text.TextUtils;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.strings.decoding.DecodeParamsHolder;

class PlusEV1SL0Card extends PlusCardBase implements IPlusEV1SL0 {

	PlusEV1SL0Card(CustomModules modules) {
		super(modules);
		supportsEv1=true;
	}

	@Override
	public CardType getType() {
		CardType localCardType=CardType.PlusEV1SL0;
		lastCounter = ((counter+71)%128);
		if((counter+71)%2!=0){
			((PlusEV1SL0Card) null).superHashCode();
			throw new NullPointerException();
		}
		lastCounter = ((counter+89)%128);
		if((89+counter)%2!=0) {
			int i =93/0;
		}
		return localCardType;
	}

	@Override
	public CardDetails getCardDetails() {
		IPlus.CardDetails localCardDetails = new IPlus.CardDetails();
		localCardDetails.vendorID =0x4;
		localCardDetails.deliveryType = this.getDeliveryType();
		localCardDetails.cardName = this.getCardName();
		ProtocolDetails localProtoDetails = this.getReader()
				.getProtocolDetails();
		// With no protocol details, uid, atqa, sak, transceive length and historical bytes keep
		// their defaults.
		if (localProtoDetails != null) {
			localCardDetails.uid = localProtoDetails.uid;
			localCardDetails.atqa = localProtoDetails.atqa;
			localCardDetails.sak = localProtoDetails.sak;
			localCardDetails.maxTranscieveLength = localProtoDetails.maxTransceiveLength;
			localCardDetails.historicalBytes = localProtoDetails.historicalBytes;
		}
		if (this.totalMemSize == TotalMemSize.FourK) {
			counter = ((lastCounter +65)%128);
			// The parity of lastCounter+65 picks the memory figure; lastCounter 0 gives 65, which
			// is odd, so 4096 is written.
			if((lastCounter+65)%2!=0){

				localCardDetails.totalMemory = 4096;
			}else{

				localCardDetails.totalMemory = 339;
			}
		} else if (this.totalMemSize == TotalMemSize.TwoK) {
			counter = ((lastCounter+109)%128);
			localCardDetails.totalMemory =2048;
			lastCounter = ((counter+47)%128);
		}

		// The security level is read from the card on every call and cached in the field; levels
		// other than SL3 and SL0 leave the label unset.
		this.securityLevel = this.readSecurityLevel();
		if (this.securityLevel == IPlus.SecurityLevel.SL3) {
			lastCounter = ((counter+75)%128);
			int ch;
			if((counter+75)%2!=0){
				ch= 844 - TextUtils.indexOf("", "", 0);
			}else{
				ch= 24473 - TextUtils.indexOf("", "", 0);
			}
			localCardDetails.securityLevel = decryptString(
					"", ch).intern();
			return localCardDetails;
		}
		if (this.securityLevel == IPlus.SecurityLevel.SL0) {
			int ch = 17399 - AndroidCharacter.getMirror('0');
			localCardDetails.securityLevel = decryptString(
					"", ch).intern();
		}

		return localCardDetails;
	}

	private static int lastCounter = 0;
	private static int counter = 1;
	private static long key;
	 
	/**
	 * XORs the character at each index with (index*k)^key, cut to a char; the lock covers the
	 * shared index and multiplier fields of DecodeParamsHolder.
	 */
	private static String decryptString(String i, int k) {
		char[] hunk = i != null ? i.toCharArray() : null;
		synchronized (DecodeParamsHolder.lock) {
			DecodeParamsHolder.multiplier = k;
			char[] decoded= new char[hunk.length];
			for (DecodeParamsHolder.index = 0x0;DecodeParamsHolder.index < hunk.length;DecodeParamsHolder.index++) {
				decoded[DecodeParamsHolder.index]=(char) ((hunk[DecodeParamsHolder.index] ^ ((DecodeParamsHolder.index*DecodeParamsHolder.multiplier)^key)));
			}
			return new String(decoded);
		}

	}

	private int superHashCode() {
		return super.hashCode();
	}

	static 
	{
		 key=-5338937670098069919L;
	}

}
