package com.ralvelor.nfclib.desfire;

/**
 * Helper class to configure the PICC settings
 */
public class EV1PICCConfigurationSettings {
    byte option;
    boolean useRandomID = false;
    boolean disableFormatCommand = false;
    byte[] appDefaultKey;
    byte appDefaultKeyVersion;
    byte[] userDefinedATS;

    /**
     * configures the Random ID and Disable Format Configuration
     * @param useRandomID whether the random ID is used
     * @param disableFormatCommand whether the format command is disabled
     */
    public void setRandomIDAndFormatConfiguration(boolean useRandomID, boolean disableFormatCommand){
        this.useRandomID = useRandomID;
        this.disableFormatCommand = disableFormatCommand;
        option = 0;
    }

    /**
     * configures the Application Default Key and its version
     * @param appDefaultKey the new default key
     * @param appDefaultKeyVersion the default key version
     */
    public void setAppDefaultKey(byte[] appDefaultKey, byte appDefaultKeyVersion){
        this.appDefaultKey = appDefaultKey;
        this.appDefaultKeyVersion = appDefaultKeyVersion;
        option = 1;
    }

    /**
     * configures the User Defined ATS
     * @param userDefinedATS the user defined ATS
     */
    public void setATS(byte[] userDefinedATS){
        this.userDefinedATS = userDefinedATS;
        option = 2;
    }

    byte[] toByteArray(){
        byte flag = useRandomID ? (byte)0x02 : 0x00;
        byte[] temp = null;
        switch(option){
            case 0:
                byte randomIdAndFormat = 0;
                if(useRandomID){
                    randomIdAndFormat |= flag;
                }
                if(disableFormatCommand){
                    randomIdAndFormat |= (byte)0x01;
                }
                temp = new byte[]{option, randomIdAndFormat};
                break;

            case 1:
                temp = new byte[26];
                int val=0;
                temp[0] = option;
                while(val++ < appDefaultKey.length){
                    temp[val] = appDefaultKey[val - 1];
                }
                temp[25] = appDefaultKeyVersion;
                break;

            case 2:
                int val2=0;
                temp = new byte[userDefinedATS.length+1];
                temp[0] = option;
                while(val2++ < userDefinedATS.length){
                    temp[val2] = userDefinedATS[val2 - 1];
                }
                break;

            default:
        }
        return temp;
    }
}
