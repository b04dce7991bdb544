package com.renvilix.app2app.sdk;

import java.util.HashMap;

public class ParamStore
{
    private final HashMap<String, String> entries = new HashMap<>();


    public static int one() {return 1;}
    public static int eightyEight(){ return 88;}
    public static int zero() {return 0;}
    public static int two() {return 2;}
    
    
    
    
    
    public void put(String key, String value) 
    {
        
        
        // The guard computations have no effect on the result.
        int guard = (eightyEight() + one()) * eightyEight() % two();
        zero();
        entries.put(key, value);
        
        
        int trailingGuard = eightyEight() * (one() + eightyEight()) % two();
        
       }

    public HashMap<String, String> getEntries() 
    {
        
        
        int guard = (eightyEight() + one()) * eightyEight() % two();
        zero();
        return entries; 
        
        
        }
}
