package com.ralvelor.nfclib;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.blowfish.ConfigState;

public final class BuildConfig {
    private static int counter = 1;
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME;
    public static final String BUILD_TYPE;
    public static final String VERSION_NAME;
    public static final int VERSION_CODE = 3;
    private static int lengthOffset;
    private static int tableBase;
    private static int charBase;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int state;

    static {
        initTables();
        long firstGroup = ExpandableListView.getPackedPositionForGroup(0);
        long secondGroup = ExpandableListView.getPackedPositionForGroup(0);
        int head = (firstGroup < 0 ? -1 : firstGroup == 0 ? 0 : 1) + -762967934;
        short repeat = (short) (20 - (secondGroup < 0 ? -1 : secondGroup == 0 ? 0 : 1));
        int index = -105 - KeyEvent.normalizeMetaState(0);
        long threadTime = SystemClock.currentThreadTimeMillis();
        VERSION_NAME = decodeString(head, repeat, index, (byte) ((threadTime < -1 ? -1 : threadTime == -1 ? 0 : 1) + 98), 1662318979 + TextUtils.indexOf("", "")).intern();
        BUILD_TYPE = decodeString((ViewConfiguration.getFadingEdgeLength() >> 16) + -762967930, (short) ((byte) KeyEvent.getModifierMetaStateMask() + 83), -104 - MotionEvent.axisFromString(""), (byte) (106 - TextUtils.lastIndexOf("", '0', 0)), 1662319042 - (ViewConfiguration.getEdgeSlop() >> 16)).intern();
        LIBRARY_PACKAGE_NAME = decodeString((ViewConfiguration.getJumpTapTimeout() >> 16) + -762967924, (short) (AndroidCharacter.getMirror('0') - 43), -96 - (ViewConfiguration.getPressedStateDuration() >> 16), (byte) (-128 - (ViewConfiguration.getPressedStateDuration() >> 16)), 1662319027 - Color.blue(0)).intern();
        int i = counter + 5;
        state = i % 128;
        if (i % 2 != 0) {
            int unused = 11 / 0;
        }
    }

    // Decodes an obfuscated string constant from the lookup tables.
    private static String decodeString(int head, short repeat, int index, byte times, int step) {
        String name;
        synchronized (ConfigState.lock) {
            StringBuilder stringBuilder = new StringBuilder();
            int offset = lengthOffset;
            int length = index + offset;
            int fromTable = 0;
            if (length == -1) {
                fromTable = 1;
            }
            if (fromTable != 0) {
                byte[] table = byteTable;
                if (table != null) {
                    length = (byte) (table[tableBase + head] + offset);
                } else {
                    length = (short) (shortTable[tableBase + head] + offset);
                }
            }
            if (length > 0) {
                ConfigState.index = head + length - 2 + tableBase + fromTable;
                ConfigState.current = (char) (step + charBase);
                stringBuilder.append(ConfigState.current);
                ConfigState.previous = ConfigState.current;
                ConfigState.position = 1;
                while (ConfigState.position < length) {
                    byte[] table = byteTable;
                    if (table != null) {
                        byte value = table[ConfigState.index--];
                        ConfigState.current = (char) (ConfigState.previous + ((byte) (value + repeat) ^ times));
                    } else {
                        short value = shortTable[ConfigState.index--];
                        ConfigState.current = (char) (ConfigState.previous + ((short) (value + repeat) ^ times));
                    }
                    stringBuilder.append(ConfigState.current);
                    ConfigState.previous = ConfigState.current;
                    ConfigState.position++;
                }
            }
            name = stringBuilder.toString();
        }
        return name;
    }

    static void initTables() {
        byteTable = new byte[]{};
        lengthOffset = 110;
        charBase = -1662318928;
        tableBase = 762967934;
    }
}
