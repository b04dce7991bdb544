/*
 * Reads a string one UTF-16 char at a time, moving a position forward from 0. Call hasNext before
 * each nextChar. Reading past the end makes charAt throw StringIndexOutOfBoundsException.
 */
package com.renvilix.app2app.sdk;

public final class StringCharReader
{
    public static final int LOW_SURROGATE_MIN = 0xDC00;
    public static final int HIGH_SURROGATE_MIN = 0xD800;
    public static final int LOW_SURROGATE_BASE = 0xDC00; // Same as LOW_SURROGATE_MIN
    public static final int SURROGATE_LIMIT = 0xE000;

    private final String text;
    private final int length;
    private int position;

    
    
    public StringCharReader(String text)
    {
        this.text = text;
        // The length is captured once, and a null text throws NullPointerException here.
        this.length = text.length();
    }

    
    public static int two() {return 2;}
    public static int zero() {return 0;}
    public static int one() {return 1;}
    public static int fortyOne() {return 41;}
    
    public int nextChar()
    {

        
        char c = text.charAt(position);
        // The guard computations below have no effect on the result.
        if ((fortyOne() + one()) * fortyOne() % two() != zero()) {
            int guard = (fortyOne() + one()) * fortyOne() % two();
            zero();
        }
        position++;
        // The mask leaves the char value as it is, in the range 0 to 65535. The position has
        // already advanced, so each call consumes one char.
        return c & 0xFFFF;
    }

    public boolean hasNext()
    {
      
        
        int guard = fortyOne() * (one() + fortyOne()) % two();
        // True while unread chars remain; an empty string returns false at once.
        if (position < length) 
        { 
            
           
            int innerGuard = fortyOne() * (one() + fortyOne()) % two();
            return true; 
            }
        else {return false;}
        
    }
}
