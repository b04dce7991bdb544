/*
 * Resolves enum constants by name, and falls back to a table of alternate names per enum type when
 * the exact constant name is not found. A static initializer fills the shared PayloadRegistry with
 * triples of type name, alias and constant name, each built at class load by decodeChars from
 * numeric arguments. enumValueOf tries Enum.valueOf first and reads the alias table only after an
 * IllegalArgumentException, so a real constant name wins over an alias.
 */
package com.renvilix.app2app.sdk;

import java.util.HashMap;

public class EnumRegistry
{
    /**
     * Keyed by enum class name in Class.getName() form; each entry maps an alias to the constant
     * name it stands for, and only the static block below fills it.
     */
    private static final PayloadRegistry aliasesByType = new PayloadRegistry();

    /**
     * Runs once at class load, before any enumValueOf call can read the table; each call registers
     * one alias under one type.
     */
    static
    {
        registerMapping( decodeChars("",45,-1,6), decodeChars("",218,238,0),decodeChars("",249,-1,1));
        registerMapping( decodeChars("",17,32, 1), decodeChars("",58, 28,2),decodeChars("",152,-1,2));
        registerMapping( decodeChars("",69,-1,7), decodeChars("",189,-1,1),decodeChars("",54,85,1));
        registerMapping( decodeChars("",34,-1,2),decodeChars("",153,-1,3),decodeChars("",156,185,1));
        registerMapping( decodeChars("",200,-1,4),decodeChars("",250,-1,7), decodeChars("",132,-1,4));
        registerMapping(decodeChars("",112,-1,6), decodeChars("",178,-1,9), decodeChars("",35,135,4));
        registerMapping(decodeChars("",77, 169,0), decodeChars("",197,-1,2), decodeChars("",16,228,3));
        registerMapping(decodeChars("",192,-1,5), decodeChars("",138,199, 2),decodeChars("",105,-1,9));
        registerMapping( decodeChars("",89,155,2), decodeChars("",95, 34,1),decodeChars("",222,-1,5));
        registerMapping(decodeChars("",7,-1,3),decodeChars("",244,-1,2),decodeChars("",187,-1,3));
        registerMapping( decodeChars("",183,175, 5), decodeChars("",252,175,1),decodeChars("",110,188,1));
        registerMapping(decodeChars("",251,-1,0),decodeChars("",152,204,4),decodeChars("",97,-1,4));
        registerMapping( decodeChars("",68,52, 0),decodeChars("",128,-1,8),decodeChars("",126,-1,4));
        registerMapping(decodeChars("",252,-1, 4),decodeChars("",133,-1,9),decodeChars("",185,-1,7));
        registerMapping(decodeChars("",109,39, 0), decodeChars("",4, 54,6),decodeChars("",92,198,1));
        registerMapping( decodeChars("",177,254, 5), decodeChars("",194,101,4),decodeChars("",22,-1,8));
        registerMapping(decodeChars("",42,67,5),decodeChars("",140,-1,9),decodeChars("",81,-1,9));
        registerMapping(decodeChars("",118,-1,9), decodeChars("",59,-1,4),decodeChars("",174, 7,1));
        registerMapping(decodeChars("",76, -1,8),decodeChars("",124,-1,8),decodeChars("",14,18,7));
        registerMapping( decodeChars("",217,-1,5),decodeChars("",51,-1, 4), decodeChars("",119,-1,3));
        registerMapping(decodeChars("",232,58,1), decodeChars("",32,-1,2),decodeChars("",53,-1,9));
        registerMapping(decodeChars("",37,-1,3),decodeChars("",140,203,1), decodeChars("",111,-1, 0));
        registerMapping( decodeChars("",166,-1,1),decodeChars("",246,-1,6),decodeChars("",28,-1,3));
        registerMapping(decodeChars("",88,-1, 2), decodeChars("",79,-1,1), decodeChars("",111, 76,2));
    }

    /**
     * Arguments are, in order, type name, alias and constant name; PayloadRegistry.putEntry
     * decides how repeated keys are treated.
     */
    private static void registerMapping( String typeName, String alias, String constantName)
    {
        aliasesByType.putEntry(typeName, alias, constantName);
    }

    public static <T extends Enum<T>> T enumValueOf(Class<T> enumClass, String name) {
        // A null name makes Enum.valueOf throw NullPointerException, which this catch does not
        // handle.
        try
        {
            return Enum.valueOf(enumClass, name);
        }
        catch (IllegalArgumentException ex)
        {
            // The lookup key is the binary class name, so registerMapping's typeName must use that
            // same form to be found.
            HashMap<String, String> aliases = aliasesByType.findEntry(enumClass.getName()).getEntries();

            String enumValueName = aliases.get(name);
            // Rethrowing the original exception makes an unknown name fail exactly as plain
            // Enum.valueOf would.
            if (enumValueName == null)  throw ex;
            // If an alias points at a name that is not a constant of enumClass, this call throws a
            // new IllegalArgumentException that names the target, not the alias.
            return Enum.valueOf(enumClass, enumValueName);
        }
    }

    /**
     * When code2 is -1, decodeString is called with two chars; any other value calls
     * decodeInterned with three. Each int is cast to char, which keeps only its low 16 bits, so
     * 65601 and 65 give the same char.
     */
    public static String decodeChars(String start, int code1, int code2, int seed) {
        char a1 = (char) code1;
        if (code2 == -1) {
            return StringDecoder.decodeString(start, a1, (char) seed);
        } else {
            char a2 = (char) code2;
            // Works out as (73 + 1) * 73 % 2 = 5402 % 2 = 0, which equals getZero().
            int localCheck = (getSeventyThree() + getOne()) * getSeventyThree() % getTwo();
            if (localCheck != getZero()) {}

            return StringDecoder.decodeInterned(start, a1, a2, (char) seed);
        }
    }


    public static int getZero() {
        return 0;
    }

    public static int getOne() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getSeventyThree() {
        return 73;
    }

}
