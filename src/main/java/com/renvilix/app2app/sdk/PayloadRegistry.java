package com.renvilix.app2app.sdk;

import java.util.HashMap;

public class PayloadRegistry {
	private final HashMap<String, ParamStore> entries= new HashMap<>();

	public ParamStore findEntry(String type) {
		return this.entries.get(type);
	}

	public void putEntry(String requestId, String responseId, String requestType) {
		if(this.entries.containsKey(requestId)) {
			this.entries.get(requestId).put(responseId, requestType);
		} else {
			ParamStore newKeyId = new ParamStore();
			newKeyId.put(responseId, requestType);
			this.entries.put(requestId, newKeyId);
		}

	}

    public HashMap<String, ParamStore> getEntries() {
		return this.entries;
    }
	public static int getZero()
	{
		return 0;
	}
	public static int getOne()
	{
		return 1;
	}
	public static int getTwo()
	{
		return 2;
	}
	public static int getEightyNine()
	{
		return 89;
	}
}
