/*
 * Builds a character table and a long key when the class loads, and decodes slices of that table
 * into strings. The static initializer sets index, calls loadTable to fill table and key, then
 * makes a series of Android framework calls whose results are discarded. It then assigns empty
 * arrays to the four byte fields and recomputes index from counter. decryptString reads table and
 * key while holding DecodeState.lock and uses the shared DecodeState.position as its loop counter,
 * so loadTable must finish before any decode.
 */
package com.ralvelor.nfclib.ntag;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.blowfish.DecodeState;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Constants used while working with NFC Tags based on NTAG22x technology.
 */
public class NTAG22xConstants 
{
	
/**
 * Filled by loadTable, and read by decryptString at offset plus position.
 */
private static char[] table;
private static int counter;
/**
 * Used in decoding as (char) (i * key), so only the low 16 bits of each product affect a
 * character.
 */
private static long key;
	
/**
 * Assigned an empty array in the static initializer; being final, the reference cannot change
 * after that.
 */
static final byte[] apduExchange;
	

static final byte[] firstBytes;
	

static final byte[] secondBytes;

	

static final byte[] thirdBytes;

/**
 * Set to 1 here, then overwritten at the end of the initializer.
 */
private static int index;
	
static  {
	index = 1;
	// Must run first, because decryptString depends on table and key being set.
	loadTable();
	// None of these framework calls writes to this class's fields, and each return value is
	// discarded.
	TextUtils.lastIndexOf("", '0', 0);
	ViewConfiguration.getScrollDefaultDelay();
	ImageFormat.getBitsPerPixel(0);
	Color.blue(0);
	ViewConfiguration.getLongPressTimeout();
	android.os.Process.getThreadPriority(0);
	TextUtils.lastIndexOf("", '0');
	ViewConfiguration.getScrollBarSize();
	TextUtils.indexOf("", '0', 0);
	ViewConfiguration.getScrollFriction();
	android.os.Process.getThreadPriority(0);
	View.getDefaultSize(0, 0);
	TextUtils.lastIndexOf("", '0', 0, 0);
	ImageFormat.getBitsPerPixel(0);
	PointF.length(0.0F, 0.0F);
	android.os.Process.myPid();
	View.combineMeasuredStates(0, 0);
	Color.blue(0);
	TextUtils.getOffsetBefore("", 0);
	ImageFormat.getBitsPerPixel(0);
	Color.argb(0, 0, 0, 0);
	SystemClock.elapsedRealtime();
	android.os.Process.getThreadPriority(0);
	ViewConfiguration.getWindowTouchSlop();
	TextUtils.indexOf("", "", 0, 0);
	Color.argb(0, 0, 0, 0);
	ViewConfiguration.getFadingEdgeLength();
	Drawable.resolveOpacity(0, 0);
	View.combineMeasuredStates(0, 0);
	View.combineMeasuredStates(0, 0);
	TextUtils.lastIndexOf("", '0', 0);
	android.os.Process.getThreadPriority(0);
	ViewConfiguration.getGlobalActionKeyTimeout();
	ViewConfiguration.getJumpTapTimeout();
	TextUtils.indexOf("", '0');
	ViewConfiguration.getScrollDefaultDelay();
	View.combineMeasuredStates(0, 0);
	AndroidCharacter.getMirror('0');
	TypedValue.complexToFloat(0);
	TextUtils.indexOf("", '0', 0);
	android.os.Process.myTid();
	ViewConfiguration.getKeyRepeatTimeout();
	SystemClock.elapsedRealtime();
	SystemClock.uptimeMillis();
	KeyEvent.getDeadChar(0, 0);
	TextUtils.indexOf("", '0', 0, 0);
	ViewConfiguration.getKeyRepeatTimeout();
	View.getDefaultSize(0, 0);
	ExpandableListView.getPackedPositionForChild(0, 0);
	Color.green(0);
	ViewConfiguration.getScrollFriction();
	KeyEvent.getModifierMetaStateMask();
	View.MeasureSpec.getSize(0);
	KeyEvent.getModifierMetaStateMask();
	ViewConfiguration.getJumpTapTimeout();
	ViewConfiguration.getScrollFriction();
	TextUtils.lastIndexOf("", '0', 0);
	ViewConfiguration.getEdgeSlop();
	TextUtils.lastIndexOf("", '0', 0);
	KeyEvent.normalizeMetaState(0);
	AndroidCharacter.getMirror('0');
	TextUtils.indexOf("", '0', 0, 0);
	Color.argb(0, 0, 0, 0);
	Color.alpha(0);
	ViewConfiguration.getWindowTouchSlop();
	Drawable.resolveOpacity(0, 0);
	View.MeasureSpec.getMode(0);
	ViewConfiguration.getFadingEdgeLength();
	TextUtils.lastIndexOf("", '0');
	AudioTrack.getMaxVolume();
	Gravity.getAbsoluteGravity(0, 0);
	android.os.Process.myTid();
	ViewConfiguration.getMaximumFlingVelocity();
	Gravity.getAbsoluteGravity(0, 0);
	SystemClock.uptimeMillis();
	KeyEvent.keyCodeFromString("");
	Color.alpha(0);
	ViewConfiguration.getTapTimeout();
	PointF.length(0.0F, 0.0F);
	ViewConfiguration.getWindowTouchSlop();
	Color.blue(0);
	SystemClock.currentThreadTimeMillis();
	TextUtils.indexOf("", '0');
	SystemClock.uptimeMillis();
	ViewConfiguration.getGlobalActionKeyTimeout();
	ViewConfiguration.getScrollFriction();
	android.os.Process.myTid();
	Color.red(0);
	ViewConfiguration.getLongPressTimeout();
	ViewConfiguration.getLongPressTimeout();
	Color.green(0);
	ViewConfiguration.getEdgeSlop();
	TextUtils.indexOf("", '0');
	android.os.Process.getElapsedCpuTime();
	android.os.Process.getThreadPriority(0);
	SystemClock.elapsedRealtime();
	ViewConfiguration.getTapTimeout();
	android.os.Process.getThreadPriority(0);
	AudioTrack.getMaxVolume();
	apduExchange=new byte[]{};
	firstBytes=new byte[]{};
	secondBytes=new byte[]{}; 
	thirdBytes= new byte[]{};
	// counter is only ever read in this class, so it keeps its default of 0. That gives sum = 59
	// and index = 59 % 128 = 59.
	int sum = counter + 59;
	index = sum % 128;
}
	
/**
 * Constructor
 */
public NTAG22xConstants() { }



// XOR-decodes a slice of the character table into a string
private static String decryptString(char key1,int offset, int length) {
		// Decodes are serialized on this lock because DecodeState.position is a static counter
		// that every caller shares.
		synchronized (DecodeState.lock) {
				char decoded[] = new char[length];
				// i and DecodeState.position advance together, so position ends equal to length.
				for (int i = DecodeState.position = 0; i < length; i = ++DecodeState.position) {
			// Each output char is table[offset + i] XOR (char) (i * key) XOR key1. For example, at
			// i = 0 the middle term is 0, giving table[offset] ^ key1. offset + length must not
			// exceed table.length (1621).
			decoded[i] = (char) (table[i+offset]
							^ (char) (i * key) ^ key1);

				}
				return new String(decoded);
	}
	}
	



static void loadTable() { //internal routine, called by: static
	try {
	// ISO-8859-1 maps each char to one byte, and asCharBuffer reads the bytes in big-endian pairs.
	ByteBuffer byteBuffer = ByteBuffer.wrap(
		"".getBytes("ISO-8859-1"));
	CharBuffer charBuffer = byteBuffer.asCharBuffer();
	int length =1621;
	char[] result = new char[length];
	// Throws BufferUnderflowException unless the buffer holds at least 1621 chars, which is 3242
	// bytes.
	charBuffer.get(result , 0, length );  // copy the encoded table into a char[]
	table = result;
	key = -5804987276672800150L;
	} catch (Throwable e) {
		// Because this runs during class initialization, an exception from here surfaces as
		// ExceptionInInitializerError.
		throw rethrowUnchecked(e);
	}
	}

// rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
	// The cast to T is erased, so the original throwable propagates unchanged and the method never
	// returns normally.
	throw (T) thrown;
}
}
