/*
 * Stores string key-value pairs in a HashMap.
 */
package com.renvilix.app2app.sdk;

import java.util.HashMap;

public class ParamStore
{
    private final HashMap<String, String> entries = new HashMap<>();

    public void put(String key, String value) 
    {
        // A repeated key overwrites its earlier value.
        entries.put(key, value);
    }

    public HashMap<String, String> getEntries() 
    {
        // Returns the live map rather than a copy, so changes made by callers show up here.
        return entries; 
    }
}
