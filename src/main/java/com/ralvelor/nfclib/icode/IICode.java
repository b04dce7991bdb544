package com.ralvelor.nfclib.icode;

/**
 * IICode interface defines the API exposed for ICODE cards    
 */
public interface IICode extends IICodeBase{

	
	/**
	 * Sends a Select command to the tag.
	 * @param flags
	 */
	public void select(byte flags);

	
	/**
	 * Sends a Stay Quiet command to the tag.
	 * @param flags
	 */
	public void stayQuiet(byte flags);

	public void writeAFI(byte option,byte afi);
	public void lockAFI(byte option);
	public void writeDSFID(byte option,byte dsfid);
	public void lockDSFID(byte option);

	/**
	 * Sends an Inventory command to the tag.
	 */

	public byte[] inventory(byte flags, byte option, byte maskCount, byte[] data);

	/**
	 * The size of a block
	 * @return block size
	 */
	public int getBlocksize();
	/**
	 * The number of blocks available
	 * @return number of blocks
	 */
	public int getNumBlocks();


	//eas apis
	/**
	 * Enables EAS mode in ICode cards.
	 * @param flag
	 */
	public void setEAS(byte flag);
	@Deprecated
	public void lockEAS();
	
	public void lockEAS(byte flag);
	@Deprecated
	public void resetEAS();
	public void resetEAS(byte flag);
	@Deprecated
	public byte[] easAlarm();
	public byte[] easAlarm(byte flag);

	public void clear();
	
	public void resetToReady(byte option);
	public byte[] lockBlock(byte flag, byte blockNumber);

}
