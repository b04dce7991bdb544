/*
 * Forwards application events to Firebase Analytics through a lazily created singleton. sendEvent
 * splits an event string into a name and up to two parameters. It hands them to logEvent, which
 * builds a Bundle under two keys produced by decodeString and logs it. setApplicationContext
 * should be called before events are sent, because logEvent passes the stored context to
 * initFirebase on each event. Exceptions raised while parsing or logging are caught and written
 * through NxpLogUtils.
 */
package com.ralvelor.nfclib.analytics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.shared.DecodeState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.StringTokenizer;

public class AnalyticsTracker {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AnalyticsTracker instance;
    /**
     * keyChars and keyMask are the inputs that decodeString combines; initKeys sets both.
     */
    private static char[] keyChars;
    private static long keyMask;
    private static int sequence = 1;
    private static final String TAG = AnalyticsTracker.class.getName();
    private static int sequenceCheck;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until setApplicationContext is called; logEvent passes whatever is stored here on to
     * FirebaseAnalytics.getInstance.
     */
    private Context context = null;

    static {
        // initKeys runs first in the static initializer, so the key fields are set before any
        // decodeString call.
        initKeys();
        ExpandableListView.getPackedPositionType(0);
        ViewConfiguration.getScrollFriction();
        ViewConfiguration.getFadingEdgeLength();
        Color.argb(0, 0, 0, 0);
        View.MeasureSpec.getSize(0);
        TypedValue.complexToFraction(0, 0.0f, 0.0f);
        int i = sequence + 67;
        sequenceCheck = i % 128;
        if (i % 2 != 0) {
            int i2 = 9 / 0;
        }
    }

    private AnalyticsTracker() {
        SystemClock.uptimeMillis();
        TextUtils.getCapsMode("", 0, 0);
        TypedValue.complexToFloat(0);
        ViewConfiguration.getScrollBarFadeDuration();
        ViewConfiguration.getScrollDefaultDelay();
        ViewConfiguration.getScrollBarFadeDuration();
        TypedValue.complexToFloat(0);
        MotionEvent.axisFromString("");
        Color.green(0);
    }

    /**
     * The synchronized modifier and the inner block both lock the class object, so only one thread
     * at a time can create the instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        AnalyticsTracker analyticsTracker;
        synchronized (AnalyticsTracker.class) {
            int i2 = sequenceCheck + 125;
            sequence = i2 % 128;
            if (instance == null) {
                instance = new AnalyticsTracker();
                int i4 = sequenceCheck + 85;
                sequence = i4 % 128;
                if (i4 % 2 != 0) {
                    int i5 = 2 / 2;
                }
            }
            analyticsTracker = instance;
        }
        return analyticsTracker;
    }

    private synchronized void initFirebase(Context context) {
        int i2 = sequenceCheck + 69;
        sequence = i2 % 128;
        // Called on each logged event, so the analytics handle is fetched again from the current
        // context every time.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        int i3 = sequence + 63;
        sequenceCheck = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 96 / 0;
        }
    }

    public void setApplicationContext(Context context) {
        int i2 = sequence + 5;
        sequenceCheck = i2 % 128;
        this.context = context;
        int i3 = sequenceCheck + 95;
        sequence = i3 % 128;
        if (i3 % 2 == 0) {
            ((AnalyticsTracker) null).superHashCode();
            throw null;
        }
    }

    public void sendEvent(String event) {
        int i2 = sequenceCheck + 97;
        sequence = i2 % 128;
        if (event != null) {
            try {
                // The delimiter set comes from decodeString, and intern returns the canonical copy
                // of that string.
                StringTokenizer stringTokenizer = new StringTokenizer(event, decodeString(20 + TextUtils.lastIndexOf("", '0', 0, 0), (char) (29450 - View.resolveSizeAndState(0, 0, 0)), (-16777200) - Color.rgb(0, 0, 0)).intern());
                // At least three tokens are required; only the first three are read and the rest
                // are ignored. Example: with tokens a, b, c, d the event is logged as name a with
                // parameters b and c.
                if (stringTokenizer.countTokens() > 2) {
                    String secondParam = null;
                    String name = null;
                    if (stringTokenizer.hasMoreElements()) {
                        int i3 = sequence + 5;
                        sequenceCheck = i3 % 128;
                        name = stringTokenizer.nextToken();
                        if (i3 % 2 != 0) {
                            // throws a NullPointerException, logged by the catch below
                            throw null;
                        }
                    }
                    String firstParam = stringTokenizer.hasMoreElements() ? stringTokenizer.nextToken() : null;
                    if (stringTokenizer.hasMoreElements()) {
                        secondParam = stringTokenizer.nextToken();
                    }
                    // After the count check, both name and firstParam hold a token, so logEvent is
                    // reached unless an earlier step throws.
                    if (name != null) {
                        int i4 = sequenceCheck + 31;
                        sequence = i4 % 128;
                        if (firstParam != null) {
                            logEvent(name, firstParam, secondParam);
                        }
                    }
                }
            } catch (Exception e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void logEvent(String name, String firstParam, String secondParam) {
        int i2 = sequenceCheck + 79;
        sequence = i2 % 128;
        if (name != null) {
            int i3 = sequenceCheck + 1;
            sequence = i3 % 128;
            if (i3 % 2 == 0) {
                ((AnalyticsTracker) null).superHashCode();
                throw null;
            }
            if (firstParam != null) {
                try {
                    // The handle is obtained here rather than in the constructor, so the context
                    // set later by setApplicationContext is the one used.
                    initFirebase(this.context);
                    Bundle bundle = new Bundle();
                    // Both bundle keys come from decodeString; secondParam may be null and is then
                    // stored as a null value.
                    bundle.putString(decodeString(8 - (android.os.Process.myTid() >> 22), (char) ((byte) KeyEvent.getModifierMetaStateMask() + 1), 7 + TextUtils.lastIndexOf("", '0', 0)).intern(), firstParam);
                    bundle.putString(decodeString(14 - (ViewConfiguration.getWindowTouchSlop() >> 8), (char) (23576 - TextUtils.indexOf("", "", 0)), 5 - (ViewConfiguration.getTapTimeout() >> 16)).intern(), secondParam);
                    // The first token is used directly as the analytics event name.
                    this.firebaseAnalytics.logEvent(name, bundle);
                    return;
                } catch (Exception e) {
                    NxpLogUtils.e(TAG, e.getMessage(), e);
                    return;
                }
            }
        }
        int i4 = sequence + 97;
        sequenceCheck = i4 % 128;
        if (i4 % 2 != 0) {
            ((AnalyticsTracker) null).superHashCode();
            throw null;
        }
    }

    static void initKeys() {
        keyChars = new char[0];
        keyMask = -9151578766392428375L;
    }

    // Decodes i2 characters of keyChars starting at offset i.
    private static String decodeString(int i, char c, int i2) {
        String str;
        // DecodeState.index is a shared static counter used as the loop index, so holding
        // DecodeState.lock keeps concurrent decodes from moving each other's position.
        synchronized (DecodeState.lock) {
            char[] cArr = new char[i2];
            DecodeState.index = 0;
            while (DecodeState.index < i2) {
                // Each output char is keyChars[i + k] XOR (k * keyMask) XOR c, truncated to 16
                // bits; for k = 0 the mask term is 0, so the first char is keyChars[i] XOR c.
                cArr[DecodeState.index] = (char) ((int) ((keyChars[i + DecodeState.index] ^ (((long) DecodeState.index) * keyMask)) ^ ((long) c)));
                DecodeState.index++;
            }
            str = new String(cArr);
        }
        return str;
    }

    private int superHashCode() {
        // Returns Object's identity-based hash code for this instance.
        return super.hashCode();
    }
}
