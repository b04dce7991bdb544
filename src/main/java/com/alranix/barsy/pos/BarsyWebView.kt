package com.alranix.barsy.pos

import android.content.Context
import android.os.SystemClock
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * WebView with Android keyboard/IME guards:
 *
 * - numeric fields also accept a decimal separator
 * - InputConnection applies IME text edits to the focused input through JavaScript
 * - injectFocusOverride(): makes focus() on inputs dispatch a native tap so the IME opens
 */
class BarsyWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Patches focus() of input and text area elements to tap the element natively through
     * BarsyFocus. The patch is applied once per page.
     */
    fun injectFocusOverride() {
        // The flag and patch live on the page's window, so this must run again after every
        // navigation; repeat calls on one page do nothing.
        evaluateJavascript(
            """(function(){
                if(window.__barsyFocusPatched) return;
                window.__barsyFocusPatched = true;
                var origFocus = HTMLInputElement.prototype.focus;
                var origFocusTa = HTMLTextAreaElement.prototype.focus;
                function nativeTap(el, orig, opts){
                    if(!window.BarsyFocus){orig.call(el, opts);return}
                    // Вече фокусиран: тапът би преместил курсора.
                    if(document.activeElement === el){orig.call(el, opts);return}
                    var r = el.getBoundingClientRect();
                    if(r.width === 0 && r.height === 0){orig.call(el, opts);return}
                    BarsyFocus.tapAt(r.left + r.width/2, r.top + r.height/2);
                }
                HTMLInputElement.prototype.focus = function(o){nativeTap(this,origFocus,o)};
                HTMLTextAreaElement.prototype.focus = function(o){nativeTap(this,origFocusTa,o)};
            })();""",
            null
        )
    }

    /**
     * Dispatches a native tap at the given CSS coordinates, scaled to view pixels.
     */
    inner class FocusHelper {
        @JavascriptInterface
        fun tapAt(cssX: Float, cssY: Float) {
            // JavaScript interface calls arrive off the UI thread; post moves the touch dispatch
            // onto it.
            post {
                // getBoundingClientRect is relative to the viewport, which is this view, so only
                // scaling is needed; e.g. CSS 100 at scale 2.0 is 200px.
                val scale = this@BarsyWebView.scale
                val x = cssX * scale
                val y = cssY * scale
                val now = SystemClock.uptimeMillis()
                val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
                // The up event is 30 ms after the down so it reads as a short tap; both are
                // recycled once dispatched.
                val up = MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0)
                dispatchTouchEvent(down)
                dispatchTouchEvent(up)
                down.recycle(); up.recycle()
            }
        }
    }

    init {
        // Only pages loaded after this call see BarsyFocus; without it the patch falls back to
        // plain focus().
        addJavascriptInterface(FocusHelper(), "BarsyFocus")
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // Numeric fields also accept a decimal separator
        if ((outAttrs.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            // Set after super so it adds to the type the WebView chose, e.g. a plain number field
            // then offers a decimal key.
            outAttrs.inputType = outAttrs.inputType or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        return connection?.let { SafeInputConnection(it) }
    }

    /**
     * InputConnection wrapper that applies composing and committed text to the focused input
     * through JavaScript instead of Chromium's composing span. The last composing text and the
     * last composing region are remembered so the next edit replaces the right range.
     */
    private inner class SafeInputConnection(target: InputConnection) :
        InputConnectionWrapper(target, true) {

        // Snapshot of Gboard's active composing state - valid only while Gboard is composing
        private var composingText: String? = null

        // Snapshot of the last setComposingRegion(start, end) call
        private var regionStart: Int = -1
        private var regionEnd: Int = -1

        private fun clearComposingState() {
            composingText = null
            regionStart = -1
            regionEnd = -1
        }

        override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean{
            // Null goes to the default path and leaves the remembered state untouched.
            if (text == null) return super.setComposingText(text, newCursorPosition)
            replaceViaJS(text.toString(), isComposing = true)
            // Updated after replaceViaJS, which needs the previous composing text to find what to
            // replace.
            composingText = text.toString()
            return true
        }

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // Empty commits use the default path and end any composing state.
            if (text == null || text.isEmpty()) {
                clearComposingState()
                return super.commitText(text, newCursorPosition)
            }
            replaceViaJS(text.toString(), isComposing = false)
            composingText = null
            return true
        }

        override fun finishComposingText(): Boolean {
            clearComposingState()
            return super.finishComposingText()
        }

        override fun setComposingRegion(start: Int, end: Int): Boolean {
            // Not passed on, so Chromium doesn't manage its own composing state; remember
            // the range so replaceViaJS can target exactly what the IME asked to replace.
            composingText = null
            regionStart = minOf(start, end) // start may come after end
            regionEnd = maxOf(start, end)
            return true
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Any deletion ends the remembered composing state
            clearComposingState()
            return super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            clearComposingState()
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        override fun sendKeyEvent(event: KeyEvent?): Boolean {
            // A key press edits the field outside this tracking, so the remembered text no longer
            // matches; the matching key-up is ignored.
            if (event?.action == KeyEvent.ACTION_DOWN) clearComposingState()
            return super.sendKeyEvent(event)
        }

        private fun jsString(s: String?): String {
            if (s == null) return "null"
            return "'" + s
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n") + "'"
        }
        private fun replaceViaJS(text: String, isComposing: Boolean) {
            // A null composing text becomes JS null, which turns off the second and third
            // fallbacks below.
            val lastComposingText = jsString(composingText)
            val imeRangeStart = regionStart
            val imeRangeEnd = regionEnd
            // Region is a one-shot hint - it must not leak into the next operation
            regionStart = -1
            regionEnd = -1
            // Replace, in order: the range named by setComposingRegion, the span last written
            // while composing if it still holds `c`, `c` right before the cursor, else the selection.
            val js =
                "(function(){var el=document.activeElement;if(!el||(el.tagName!=='INPUT'&&el.tagName!=='TEXTAREA'))return;" +
                        "var v=el.value,t=${jsString(text)},c=${lastComposingText},cs=-1,ce=-1;" +
                        "var sel=el.selectionStart!==null&&el.selectionStart!==undefined;" +
                        "var s=sel?el.selectionStart:v.length,e=sel?el.selectionEnd:v.length;" +
                        "var st=window.__barsyComp;" +
                        "if(${imeRangeStart}>=0&&${imeRangeStart}<=v.length){cs=${imeRangeStart};ce=Math.min(${imeRangeEnd},v.length);}" +
                        "else if(c!==null&&st&&st.el===el&&v.slice(st.s,st.e)===c){cs=st.s;ce=st.e;}" +
                        "else if(c!==null&&s>=c.length&&v.slice(s-c.length,s)===c){cs=s-c.length;ce=s;}" +
                        "else{cs=s;ce=e;}" +
                        "el.value=v.slice(0,cs)+t+v.slice(ce);var p=cs+t.length;" +
                        "if(sel){try{el.setSelectionRange(p,p)}catch(x){}}" +
                        "window.__barsyComp=${if (isComposing) "{el:el,s:cs,e:p}" else "null"};" +
                        "el.dispatchEvent(new Event('input',{bubbles:true}));" +
                        "el.dispatchEvent(new Event('keyup',{bubbles:true}))})()"
            // Runs on the UI thread after this call has already returned true to the IME.
            post { evaluateJavascript(js, null) }
        }

    }
}
