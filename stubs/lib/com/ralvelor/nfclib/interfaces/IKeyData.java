// Stand-in for the NFC library's key holder interface (com.ralvelor.nfclib, outside code): the
// two members defaultimpl/KeyData.java implements.
package com.ralvelor.nfclib.interfaces;

import java.security.Key;

public interface IKeyData {

	Key getKey();

	void setKey(Key key);
}
