/*
 * Describes a card at security level 0: getType reports PlusSL0, and getCardDetails collects
 * vendor id, delivery type, name, reader protocol details, a fixed memory size of 4096 or 2048 and
 * a security level read from the card. The level label comes from decryptPairs, whose length and
 * shift byte are computed from platform calls. Static counters are stepped modulo 128 along the
 * way.
 */
package com.ralvelor.nfclib.plus;

import android.media.AudioTrack;
import android.os.Process;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.strings.decoding.DecodeTableHolder;

final class PlusSL0Card extends PlusBaseCard implements IPlusSL0 {

	PlusSL0Card(CustomModules modules) {
		super(modules);
	}

	@Override
	public final CardType getType() {
		counter = ((lastCounter+97)%128);
		CardType localCardType=CardType.PlusSL0;
		if((lastCounter+97)%2==0){
			((PlusSL0Card) null).superHashCode();
			throw new NullPointerException();
		}
		return localCardType;
	}

	@Override
	public final CardDetails getCardDetails() {
		IPlus.CardDetails localCardDetails = new IPlus.CardDetails();
		localCardDetails.vendorID =0x4;
		localCardDetails.deliveryType = this.getDeliveryType();
		localCardDetails.cardName = this.getCardName();
		ProtocolDetails localProtoDetails = this.getReader()
				.getProtocolDetails();
		if (localProtoDetails != null) {
			localCardDetails.uid = localProtoDetails.uid;
			localCardDetails.atqa = localProtoDetails.atqa;
			localCardDetails.sak = localProtoDetails.sak;
			localCardDetails.maxTranscieveLength = localProtoDetails.maxTransceiveLength;
			localCardDetails.historicalBytes = localProtoDetails.historicalBytes;
		}
		if (totalMemSize == TotalMemSize.FourK) {
			localCardDetails.totalMemory = 4096;
		} else if (totalMemSize == TotalMemSize.TwoK) {
			localCardDetails.totalMemory = 2048;
		}

		this.securityLevel = this.readSecurityLevel();
		// Length is 16 moved by the sign of AudioTrack.getMinVolume(), and the shift is 95 less
		// the scroll delay shifted right 16 bits; the SL0 branch below derives both from the
		// thread priority and the MeasureSpec mode instead.
		if (this.securityLevel == IPlus.SecurityLevel.SL3) {
			lastCounter = ((counter+115)%128);
			float minVolume = AudioTrack.getMinVolume();
			int k=(minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 16;
			byte cy=(byte) (95-(ViewConfiguration.getScrollDefaultDelay()>>16));
			localCardDetails.securityLevel = decryptPairs( k  ,
					 "" , cy).intern();
		} else if (this.securityLevel == IPlus.SecurityLevel.SL0) {
			lastCounter = ((counter+101)%128);
			int k=16-(Process.getThreadPriority(0) + 20 >> 6);
			byte cy=(byte) (View.MeasureSpec.getMode(0)+90);
			localCardDetails.securityLevel = decryptPairs(k ,
					"" , cy).intern();
		}

		// counter is stepped here on every path, including when neither label branch ran.
		counter = ((lastCounter+15)%128);
		return localCardDetails;
	}

	
	private static int lastCounter = 0;
	private static int counter = 1;

	/**
	 * Lookup grid read as row*radix+col in decryptPairs.
	 */
	private static char[] alphabet = {};
	/**
	 * Grid width, 4, used both to split a character into row and column and to wrap shifted
	 * indices.
	 */
	private static char radix =2+2;
	
	/**
	 * Builds i characters from the first i of k. An odd trailing character is just reduced by o,
	 * and the rest are taken in pairs. An equal pair is reduced by o; otherwise each character
	 * splits into row (value/radix) and column (value%radix). A pair sharing a column takes the
	 * grid cells one row up, a pair sharing a row takes the cells one column left, and any other
	 * pair swaps columns. Every output character is finally XORed with 0x359a.
	 */
	private static String decryptPairs(int i , String k, byte o) {
		  char[] word = k != null ? k.toCharArray() : null;
		  synchronized (DecodeTableHolder.lock) {
		    char[]  table=alphabet;
		    int Len = i;
		    char[] result2 = new char[Len];
		    if ((Len % 2)!= 0) {
		      result2[Len-1]=(char) (word[Len-1]-o);
		      Len--;
		    }
		    if (Len  > 1) {
		    	DecodeTableHolder.pos = 0;
		      while (DecodeTableHolder.pos < Len) {
		    	  DecodeTableHolder.first = word[DecodeTableHolder.pos];
		    	  DecodeTableHolder.second= word[DecodeTableHolder.pos + 1];
		        if (DecodeTableHolder.first == DecodeTableHolder.second) {
		          result2[DecodeTableHolder.pos]=(char) (DecodeTableHolder.first-o);
		          result2[DecodeTableHolder.pos+1]=(char) (DecodeTableHolder.second-o);
		        } else {
		        	DecodeTableHolder.row1=(int) DecodeTableHolder.first/radix;
		        	DecodeTableHolder.row2=(int) DecodeTableHolder.second/radix;
		        	DecodeTableHolder.col1=(DecodeTableHolder.first%radix);
		        	DecodeTableHolder.col2=(DecodeTableHolder.second%radix);
		          // Example: '9' (57) and 'A' (65) both have column 1, and their rows 14 and 16
		          // wrap to 1 and 3, so grid cells 5 and 13 are read.
		          if (DecodeTableHolder.col1== DecodeTableHolder.col2) {
		        	  DecodeTableHolder.row1=(DecodeTableHolder.row1+radix-1)%radix;
		        	  DecodeTableHolder.row2=(DecodeTableHolder.row2+radix-1)%radix;
		        	  int ncol1= DecodeTableHolder.row1*radix+ DecodeTableHolder.col1;
		        	  int ncol2= DecodeTableHolder.row2 * radix + DecodeTableHolder.col2;
		            result2[DecodeTableHolder. pos]=table[ncol1];
		            result2[DecodeTableHolder. pos+1]=table[ncol2];
		          } else if (DecodeTableHolder.row1 == DecodeTableHolder.row2) {
		        	  DecodeTableHolder.col1=(DecodeTableHolder.col1+radix-1)%radix;
		        	  DecodeTableHolder.col2=(DecodeTableHolder.col2+radix-1)%radix;
		        	  int ncol1= DecodeTableHolder.row1 * radix+ DecodeTableHolder.col1;
			        	  int ncol2=  DecodeTableHolder.row2 * radix + DecodeTableHolder.col2;
			            result2[DecodeTableHolder. pos]=table[ncol1];
			            result2[DecodeTableHolder. pos+1]=table[ncol2];
		          } else {
		            result2[DecodeTableHolder. pos]=table[DecodeTableHolder.row1*radix+ DecodeTableHolder.col2];
		            result2[DecodeTableHolder. pos+1]=table[DecodeTableHolder.row2 * radix+ DecodeTableHolder.col1];
		          }
		        }
		        DecodeTableHolder.pos+=2;
		      } 
		    }
		    for (int j = 0; j < i; j++) result2[j] = (char) (0x359a ^ result2[j]);
		    return new String(result2);
		  }
		}

	private int superHashCode() {
		return super.hashCode();
	}
	
}
