// Stand-in for the NFC library's default utility module (com.ralvelor.nfclib, outside code):
// CustomModules creates one; no built file calls a member of it.
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IUtility;

public class Utilities implements IUtility {
}
