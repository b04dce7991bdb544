/*
 * Collects device and app facts for callers: network country code, current date-time text, app
 * label, package name, a persistent per-install id, device name and SDK level. Instance methods
 * read through the stored Context, while fixed strings such as a service name, a preference file,
 * its key and fallback values are rebuilt at run time by decryptString from a static byte table.
 * The static initializer must fill that table before any method decodes. Every method also updates
 * the two static counters stateSeed and stateIndex, which are shared across all instances.
 */
package com.ralvelor.nfclib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.blowfish.ConfigState;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;

public class DeviceDetails {

	/**
	 * Context supplied at construction; getAppDetails, getApplicationName, getPackageName and
	 * getDeviceUniqueId read through it, so it must be non-null before they run.
	 */
	public Context ctxDevice ;
	
	public DeviceDetails(Context ctx) {
		this.ctxDevice = ctx;
	}
	
	
	public String getCountryLocation(Activity activity) {
		int step = stateSeed + 101;
		stateIndex = step % 128;
		String countryCode= "";
		// The system service name is decoded at run time, and the result is cast directly to
		// TelephonyManager.
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(decryptString(TextUtils.indexOf("", '0', 0) - 28, (byte)(ViewConfiguration.getMinimumFlingVelocity() >> 16), (short)KeyEvent.getDeadChar(0, 0), (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 611785050, Long.signum(SystemClock.uptimeMillis()) + 416895053).intern());
		// The result is the ISO country code of the network the phone is registered on, not the
		// SIM's country or the locale.
		countryCode = tm.getNetworkCountryIso();
		step = stateSeed + 7;
		stateIndex = step % 128;
		return countryCode;

	}

	public String getDate() {
		int step = stateIndex + 69;
		stateSeed = step % 128;
		if (step % 2 != 0) {
			DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
			throw null;
		}
		// Uses the default locale's date-time style, so the text format changes with device
		// settings.
		DateFormat dateformat = DateFormat.getDateTimeInstance();
		String date = dateformat.format(Calendar.getInstance().getTime());
		step = stateSeed + 77;
		stateIndex = step % 128;
		if (step % 2 == 0) {
			throw null;
		}
		return date;
	}
	
	public String getAppDetails() {
		TextUtils.getCapsMode("", 0, 0);
		android.os.Process.getElapsedCpuTime();
		TextUtils.getOffsetBefore("", 0);
		ViewConfiguration.getZoomControlsTimeout();
		ViewConfiguration.getDoubleTapTimeout();
		String appName = "";
		int appNameId = ctxDevice.getApplicationInfo().labelRes;
		// A labelRes of 0 means the label is not a string resource, so the package name is used
		// instead.
		if (appNameId != 0){
			int step = stateSeed + 103;
			stateIndex = step % 128;
			appName = ctxDevice.getString(appNameId);
		} else{
			appName = ctxDevice.getApplicationInfo().packageName;
		}
		
		int step = stateIndex + 15;
		stateSeed = step % 128;
		if (step % 2 != 0) {
			((DeviceDetails) null).superHashCode();
			throw null;
		}
		return appName;
	}
	
    public String getApplicationName() {
        PackageManager lPackageManager = ctxDevice.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            // A failed lookup is swallowed here and leaves lApplicationInfo null, which selects
            // the decoded fallback below.
            lApplicationInfo = lPackageManager.getApplicationInfo(ctxDevice.getPackageName(), 0);
        } catch(Exception e) {
        }

        try {
            CharSequence label;
            if (lApplicationInfo != null) {
                int step = stateSeed + 85;
                stateIndex = step % 128;
                label = lPackageManager.getApplicationLabel(lApplicationInfo);
                step = stateSeed + 23;
                stateIndex = step % 128;
            } else {
                float level = TypedValue.complexToFloat(0);
                label = decryptString((level > 0.0F ? 1 : level == 0.0F ? 0 : -1) - 29, (byte)(ViewConfiguration.getPressedStateDuration() >> 16), (short)(android.os.Process.myTid() >> 22), ExpandableListView.getPackedPositionType(0L) + 611785059, (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 416894982).intern();
            }
            // Any exception in this block, including one from this cast, ends in the catch, which
            // returns a decoded fallback name.
            return (String) label;
        } catch(Exception e) {
            float level = TypedValue.complexToFloat(0);
            return decryptString((ViewConfiguration.getDoubleTapTimeout() >> 16) - 29, (byte)(ViewConfiguration.getWindowTouchSlop() >> 8), (short)(level > 0.0F ? 1 : level == 0.0F ? 0 : -1), KeyEvent.normalizeMetaState(0) + 611785059, (android.os.Process.myTid() >> 22) + 416894982).intern();
        }
    }
	
	public String getPackageName() {
		int step = stateIndex + 63;
		stateSeed = step % 128;
		String packageName = "" ;
		try {
		packageName = ctxDevice.getApplicationInfo().packageName;
		} catch (Exception e) {
			float maxVolume = AudioTrack.getMaxVolume();
			float level = TypedValue.complexToFloat(0);
			// If reading ApplicationInfo throws, a fixed decoded package name is returned and the
			// counter updates below are skipped.
			return decryptString((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 30, (byte)KeyEvent.normalizeMetaState(0), (short)KeyEvent.keyCodeFromString(""), 611785059 - (ViewConfiguration.getKeyRepeatDelay() >> 16), (level > 0.0F ? 1 : level == 0.0F ? 0 : -1) + 416894982).intern();
		}
		step = stateIndex + 79;
		stateSeed = step % 128;
		if (step % 2 != 0) {
			((DeviceDetails) null).superHashCode();
			throw null;
		}
		return packageName;
	}
	
	
	
	public String getDeviceUniqueId() {
	    String candidate = null;
	    try {
	  	  // The id lives in this app's private preferences, so it stays stable across launches
	  	  // until the app data is cleared.
	  	  SharedPreferences prefs = ctxDevice.getSharedPreferences(decryptString((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 29, (byte)(ViewConfiguration.getMaximumDrawingCacheSize() >> 24), (short)Drawable.resolveOpacity(0, 0), 611785068 - TextUtils.getTrimmedLength(""), View.MeasureSpec.getMode(0) + 416895042).intern(), Context.MODE_PRIVATE);
	  	  String id = decryptString(TextUtils.indexOf("", "") - 29, (byte)(TextUtils.lastIndexOf("", '0') + 1), (short)Color.argb(0, 0, 0, 0), Gravity.getAbsoluteGravity(0, 0) + 611785087, 416895042 - TextUtils.getCapsMode("", 0, 0)).intern();
	  	  candidate = prefs.getString(id, null);
	  	  // On first run there is no stored value: a random UUID is created and written with
	  	  // commit(), which writes synchronously so the id is saved before it is returned.
	  	  if (candidate == null) {
	  		  int step = stateSeed + 37;
	  		  stateIndex = step % 128;
	  		  candidate = UUID.randomUUID().toString();
	  		  prefs.edit().putString(decryptString(-29 - (ViewConfiguration.getScrollBarSize() >> 8), (byte)(KeyEvent.getMaxKeyCode() >> 16), (short)Color.alpha(0), KeyEvent.normalizeMetaState(0) + 611785087, (ViewConfiguration.getScrollDefaultDelay() >> 16) + 416895042).intern(), candidate).commit();
	  	  }
	    } catch (Exception e) {
	    	// keep whatever id was obtained before the failure
	    }
	    // Reached only when preferences failed before any id was obtained; a fixed decoded id is
	    // returned instead of null.
	    if  ( candidate == null ) {
	    	int step = stateIndex + 79;
	    	stateSeed = step % 128;
	    	candidate = decryptString(-28 - Long.signum(android.os.Process.getElapsedCpuTime()), (byte)Color.alpha(0), (short)(ImageFormat.getBitsPerPixel(0) + 1), 611785093 - (ViewConfiguration.getKeyRepeatDelay() >> 16), Long.signum(android.os.Process.getElapsedCpuTime()) + 416894981).intern();
	    }
	    return  candidate;
	  }
	
	public String getDeviceName() {
		int step = stateSeed + 93;
		stateIndex = step % 128;
		if (step % 2 == 0) {
			Build.MODEL.startsWith(Build.MANUFACTURER);
			((DeviceDetails) null).superHashCode();
			throw null;
		}
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This avoids repeating the brand, for example manufacturer "acme" with model "acme X1"
		// gives "Acme X1", not the brand twice.
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			// Otherwise the manufacturer, a decoded separator and the model are joined, for
			// example "acme" and "X1" give "Acme" + separator + "X1".
			String name = capitalizeFirst(manufacturer) + decryptString((KeyEvent.getMaxKeyCode() >> 16) - 29, (byte)(KeyEvent.getMaxKeyCode() >> 16), (short)((byte)KeyEvent.getModifierMetaStateMask() + 1), Color.alpha(0) + 611785109, android.os.Process.getGidForName("") + 416894975).intern() + model;
			step = stateSeed + 89;
			stateIndex = step % 128;
			return name;
		}
	}
	
    /**
     * Upper-cases only the first character and leaves the rest unchanged, for example "widget"
     * becomes "Widget"; null or empty input gives "".
     */
    private static String capitalizeFirst(String target) {
		int step = stateSeed + 41;
		stateIndex = step % 128;
		if (step % 2 == 0) {
			((DeviceDetails) null).superHashCode();
			throw null;
		}
		if (target == null || target.length() == 0)
			return "";


		char first = target.charAt(0);

		// Capitalize if not already
		if (Character.isUpperCase(first)) {
			step = stateSeed + 75;
			stateIndex = step % 128;
			if (step % 2 == 0) {
				throw null;
			}
			return target;
		}
		return Character.toUpperCase(first) + target.substring(1);
	}

	public String getSdkVersion() {
		int step = stateIndex + 17;
		stateSeed = step % 128;
		// SDK_INT is written in decimal, for example level 33 gives "33".
		String version = Integer.toString(Build.VERSION.SDK_INT);
		step = stateIndex + 91;
		stateSeed = step % 128;
		return version;
	}

	
	/**
	 * charBase and indexBase are added to the caller's ret and idxAdd arguments to get the first
	 * character code and the table index; for example idxAdd 611785050 plus indexBase gives index
	 * 0.
	 */
	private static int charBase = 0;
	private static int indexBase = 0;
	/**
	 * Added to a caller's idx to get the string length, so idx -28 gives length 0 and idx -29
	 * gives -1, which means the length is read from the table.
	 */
	private static int cipherOffset = 0;
	private static byte[] cipherBytes = null;
	/**
	 * Used only if cipherBytes is null; initTables fills cipherBytes, so the byte path runs.
	 */
	private static short[] cipherShorts = null;
	// Counters for the parity checks; their parity never lets the throw branches run.
	private static int stateSeed = 0;
	private static int stateIndex = 1;
	static {
		// Must run first, because every decryptString call reads the tables and bases set here.
		initTables();
		KeyEvent.normalizeMetaState(0);
		View.MeasureSpec.makeMeasureSpec(0, 0);
		View.MeasureSpec.getSize(0);
		ViewConfiguration.getScrollDefaultDelay();
		TextUtils.getOffsetBefore("", 0);
		int step = stateSeed + 13;
		stateIndex = step % 128;
		if (step % 2 == 0) {
			((DeviceDetails) null).superHashCode();
			throw null;
		}
	}
	private static void initTables() {
		cipherBytes = new byte[] {
			(byte)-23, (byte)-9, (byte)-1, (byte)7, (byte)-8, (byte)-24, (byte)-9, (byte)-1, 
			(byte)1, (byte)-19, (byte)-69, (byte)-9, (byte)8, (byte)1, (byte)3, (byte)-3, 
			(byte)-7, (byte)77, (byte)-9, (byte)13, (byte)1, (byte)-13, (byte)2, (byte)17, 
			(byte)-13, (byte)3, (byte)8, (byte)-19, (byte)15, (byte)1, (byte)5, (byte)-6, 
			(byte)2, (byte)-6, (byte)-13, (byte)17, (byte)1, (byte)-22, (byte)-5, (byte)10, 
			(byte)-23, (byte)17, (byte)1, (byte)-12, (byte)-60, (byte)2, (byte)-6, (byte)-13, 
			(byte)17, (byte)1, (byte)68, (byte)-78, (byte)-9, (byte)8, (byte)1, (byte)3, 
			(byte)-3, (byte)-7, (byte)77, (byte)-27
		};			
		cipherOffset = 28;	
		charBase = -416894942;
		indexBase = -611785050;
	}
	
		// Decodes an obfuscated string from the cipher table.
		private static String decryptString(int idx, byte mask, short delta, int idxAdd, int ret) {
		// The decoder keeps its cursor and characters in static ConfigState fields, so the lock
		// keeps concurrent decodes from corrupting each other.
		synchronized(ConfigState.lock) {
			StringBuilder tmp = new StringBuilder();
			int valLen = cipherOffset + idx;
			int lengthStored = 0;
             // A length of -1 means the real length is stored in the table entry at idxAdd +
             // indexBase, plus cipherOffset; lengthStored then moves the start one entry further.
             if (valLen == -1) {
             lengthStored = 1;
             }
             if (lengthStored != 0) {
             if (cipherBytes != null) {
                     valLen = (byte) (cipherBytes[indexBase + idxAdd] + cipherOffset);
             } else {
                     valLen = (short) (cipherShorts[indexBase + idxAdd] + cipherOffset);
             }
     }
     // A length of zero or less produces an empty string.
     if (valLen > 0) {
             // Decoding starts from the last entry of the run and moves the position backwards,
             // one table entry per further character.
             ConfigState.position = idxAdd + valLen - 2 + indexBase + lengthStored;
             // The first character comes from ret rather than the table, so a run of n characters
             // uses n - 1 table entries.
             ConfigState.current = (char)(ret + charBase);
             tmp.append(ConfigState.current);
             ConfigState.previous = ConfigState.current;
             ConfigState.count = 1;
             for (; ConfigState.count < valLen;) {
                     if (cipherBytes != null) {
                             // Each character is the previous one plus the table byte after delta
                             // is added and the result is XORed with mask, so each table entry
                             // stores a difference from the previous character.
                             ConfigState.current = (char)(ConfigState.previous + ((byte)(cipherBytes[ConfigState.position--] + delta) ^ mask));
                     } else {
                             ConfigState.current = (char)(ConfigState.previous + ((short)(cipherShorts[ConfigState.position--] + delta) ^ mask));
                     }
                     tmp.append(ConfigState.current);
                     ConfigState.previous = ConfigState.current;
                     ConfigState.count += 1;
             }
     }
     return tmp.toString();
		}
	}

	/**
	 * Returns Object's identity hash, skipping any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

}
