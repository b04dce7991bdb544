package com.ralvelor.nfclib.icode;

import java.io.UnsupportedEncodingException;

public interface IICodeSLIXL extends IICodeLCommon {

	/**
	 * Protects the AFI from being reported in the answer to an inventory.
	 */
	public byte[] passwordProtectAfi();

	/**
	 * Sends the destroy command to the ICODE SLIX-L tag.
	 * @param password : destroy password
	 * @return : RF response of the tag
	 * @throws UnsupportedEncodingException
	 */
	public byte[] destroy(byte[] password)throws UnsupportedEncodingException;

	/**
	 * Sends the enable privacy command to the ICODE SLIX-L tag.
	 * @param password : password array
	 * @return : RF response of the tag
	 * @throws UnsupportedEncodingException 
	 */
	 public byte[] enablePrivacy(byte[] password)throws UnsupportedEncodingException;
}
