package com.ralvelor.nfclib.icode;

/**
 * IICodeCommon interface defines the API exposed for ICODE SLIX cards    
 */
public interface IICodeCommon extends IICode
{
	/** Read password identifier */
	public static final byte READ_PASSWORD_IDENTIFIER = (byte) 0x1;
	
	/** Write password identifier */
	public static final byte WRITE_PASSWORD_IDENTIFIER = (byte) 0x2;
	
	/** Privacy password identifier */
	public static final byte PRIVACY_PASSWORD_IDENTIFIER = (byte) 0x4;

	/** Destroy password identifier */
	public static final byte DESTROY_PASSWORD_IDENTIFIER = (byte) 0x8;

	/** EAS/AFI password identifier */
	public static final byte EASAFI_PASSWORD_IDENTIFIER = (byte) 0x10;

	/**
	 * Password protect EAS API for the ICODE SLIX cards.
	 */
	@Deprecated
	public byte[] passwordProtectEas();
	public byte[] passwordProtectEas(byte flag);

	/**
	 * Get random number API for the ICODE SLIX cards. 
	 */
	@Deprecated
	public byte[] getRandomNumber();
	public byte[] getRandomNumber(byte flag);
}
