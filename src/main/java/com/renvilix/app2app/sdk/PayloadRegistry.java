/*
 * Groups alias-to-constant-name pairs by type name, creating a ParamStore for a type the first
 * time it is added. getEntries returns the live map rather than a copy.
 */
package com.renvilix.app2app.sdk;

import java.util.HashMap;

public class PayloadRegistry {
	private final HashMap<String, ParamStore> entries= new HashMap<>();

	public ParamStore findEntry(String type) {
		return this.entries.get(type);
	}

	public void putEntry(String typeName, String alias, String constantName) {
		if(this.entries.containsKey(typeName)) {
			this.entries.get(typeName).put(alias, constantName);
		} else {
			ParamStore aliases = new ParamStore();
			aliases.put(alias, constantName);
			this.entries.put(typeName, aliases);
		}

	}

    public HashMap<String, ParamStore> getEntries() {
		return this.entries;
    }
}
