package expo.modules.notiflistener

import android.graphics.drawable.InsetDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class KeyboardService : InputMethodService() {

    var dictOn = false
    val main = Handler(Looper.getMainLooper())
    // -- Emoji panel state --
    private var emojiCat = -1                   // -1 = recent, else index into Emojis.cats
    private lateinit var keysBox: LinearLayout
    private var page = "abc"

    private fun key(
        label: String, weight: Float = 1f, fn: Boolean = false, fontSize: Float = 22f, h: Int = 50,
        repeat: Boolean = false, onLong: (() -> Unit)? = null, onPress0: () -> Unit
    ): TextView {
        // pressing any keyboard key ends dictation
        val onPress: () -> Unit = { if (dictOn) endDictNow(); onPress0() }
        return tv(label, fontSize, cInk).apply {
            gravity = Gravity.CENTER
            background = keyBg(if (fn) cFn else cKey, if (fn) cFnDown else cKeyDown).let {
                InsetDrawable(it, dp(2.5), dp(3.5), dp(2.5), dp(3.5))
            }
            // The extra 7dp covers the 3.5dp top and bottom insets. With h = 50 the row is 57dp
            // tall and the drawn key is 50dp.
            layoutParams = LinearLayout.LayoutParams(0, dp(h + 7), weight)
            // The spacers in row() read this tag back to forward presses. It must stay the wrapped
            // onPress so that presses from the row edge also end dictation.
            tag = onPress
            if (repeat) {
                var r: Runnable? = null
                setOnTouchListener { v, e ->
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // A repeating key fires once on touch-down. It fires again after 420ms
                            // and then every 55ms until release. Held for one second, that is
                            // about 12 presses.
                            v.isPressed = true; tap(v); onPress()
                            val task = object : Runnable {
                                override fun run() { onPress(); main.postDelayed(this, 55) }
                            }
                            r = task; main.postDelayed(task, 420)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // The runnable reposts itself, so only this removeCallbacks stops the
                            // repeat.
                            v.isPressed = false; r?.let { main.removeCallbacks(it) }
                        }
                    }
                    true
                }
            } else if (onLong != null) {
                // This is reset on every touch-down. It records whether the long action ran, so
                // the lift does not also send a normal press.
                var fired = false
                val lp = Runnable { fired = true; tap(this); onLong() }
                setOnTouchListener { v, e ->
                    when (e.action) {
                        // If the touch is held 450ms, onLong runs instead of onPress.
                        MotionEvent.ACTION_DOWN -> { v.isPressed = true; fired = false; tap(v); main.postDelayed(lp, 450) }
                        MotionEvent.ACTION_UP -> { v.isPressed = false; main.removeCallbacks(lp); if (!fired) onPress() }
                        // A cancelled touch sends neither the short nor the long action.
                        MotionEvent.ACTION_CANCEL -> { v.isPressed = false; main.removeCallbacks(lp) }
                    }
                    true
                }
            } else {
                // Keep the highlight alive while the finger drifts *outside* this key, and only commit
                // if the touch lifts within a margin around the key.
                val slop = dp(12)
                setOnTouchListener { v, e ->
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> { v.isPressed = true; tap(v) }
                        MotionEvent.ACTION_UP -> {
                            v.isPressed = false
                            // Touch coordinates are relative to the key and can be negative. A
                            // lift up to 12dp beyond any edge still counts.
                            val inBounds = e.x > -slop && e.x < v.width + slop &&
                                e.y > -slop && e.y < v.height + slop
                            if (inBounds) onPress()
                        }
                        MotionEvent.ACTION_CANCEL -> v.isPressed = false
                    }
                    true
                }
            }
        }
    }

    private fun row(keys: Array<View>, padSide: Float = 0f): LinearLayout = LinearLayout(this).apply {
        // Edge spacers are transparent touch targets that forward to the nearest key, so slop
        // near the row's left/right wall still types instead of flashing a lone highlight.
        if (padSide > 0f) addView(edgeSpacer(this, keys.first()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, padSide))
        keys.forEach { addView(it) }
        if (padSide > 0f) addView(edgeSpacer(this, keys.last()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, padSide))
    }

    private fun edgeSpacer(parent: LinearLayout, target: View): View = View(parent.context).apply {
        val onPress = target.tag as? (() -> Unit)
        setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { target.isPressed = true; tap(target) }
                MotionEvent.ACTION_UP -> {
                    target.isPressed = false
                    // The spacer commits only when the lift is inside its own bounds, with no
                    // extra margin.
                    if (onPress != null && e.x in 0f..v.width.toFloat() && e.y in 0f..v.height.toFloat()) onPress()
                }
                MotionEvent.ACTION_CANCEL -> target.isPressed = false
            }
            true
        }
    }

    /**
     * Recents are stored as one space-separated string. Empty tokens are dropped, so a missing or
     * blank value gives an empty list.
     */
    private fun recent(): List<String> =
        (prefs().getString("emoji_recent", "") ?: "").split(" ").filter { it.isNotEmpty() }

    private fun drawEmoji() {
        // With no recents yet, the recent tab shows the first 32 emoji of the first category
        // instead of an empty board.
        val cur: List<String> = if (emojiCat < 0) recent().ifEmpty { Emojis.cats[0].second.take(32) }
                                else Emojis.cats[emojiCat].second

        // 8-col x N-row emoji board
        keysBox.addView(ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(this@KeyboardService).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(2), dp(4), dp(2))
                // The last chunk may hold fewer than 8 emoji. It is padded with blank cells so the
                // columns stay the same width as the rows above.
                cur.chunked(8).forEach { chunk ->
                    addView(LinearLayout(this@KeyboardService).apply {
                        (0 until 8).forEach { c ->
                            val e = chunk.getOrNull(c)
                            addView(tv(e ?: "", 26f, cInk).apply {
                                gravity = Gravity.CENTER
                                // Blank padding cells get no background or touch handling.
                                if (e != null) {
                                    background = keyBg(0, cKeyDown)
                                    setOnTouchListener { v, ev ->
                                        when (ev.action) {
                                            MotionEvent.ACTION_DOWN -> { v.isPressed = true; tap(v) }
                                            MotionEvent.ACTION_UP -> { v.isPressed = false
                                                // An emoji is committed only when the lift is inside
                                                // the cell, so drags that scroll the board type
                                                // nothing.
                                                if (ev.x in 0f..v.width.toFloat() && ev.y in 0f..v.height.toFloat()) typeEmoji(e) }
                                            MotionEvent.ACTION_CANCEL -> v.isPressed = false
                                        }
                                        // leave moves unconsumed so the board can scroll
                                        ev.action != MotionEvent.ACTION_MOVE
                                    }
                                }
                            }, LinearLayout.LayoutParams(0, dp(48), 1f))
                        }
                    })
                }
            })
        }, LinearLayout.LayoutParams(-1, dp(222)))

        keysBox.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(key(langKeyLabel(), 1.4f, true, 14f, 42) { page = "abc"; drawKeys() })
            LinearLayout(this@KeyboardService).apply {
                gravity = Gravity.CENTER_VERTICAL
                val cats: List<Pair<Int, String>> =
                    listOf(-1 to "\uD83D\uDD58") + Emojis.cats.mapIndexed { i, c -> i to c.first }
                cats.forEach { (idx, ico) ->
                    addView(tv(ico, 19f, cInk).apply {
                        gravity = Gravity.CENTER
                        background = if (idx == emojiCat) rect(cKey, 8) else null
                        alpha = if (idx == emojiCat) 1f else 0.6f
                        setOnClickListener { tap(it); emojiCat = idx; drawKeys() }
                    }, LinearLayout.LayoutParams(dp(38), dp(38)))
                }
            }.let { addView(HorizontalScrollView(this@KeyboardService).apply { isHorizontalScrollBarEnabled = false; addView(it) },
                LinearLayout.LayoutParams(0, dp(46), 6f)) }
            addView(key("\u232B", 1.4f, true, 18f, 42, repeat = true) { backspace() })
        })
    }

    private fun typeEmoji(e: String) {
        // Emoji cells are not built through key(), so dictation has to be ended here.
        if (dictOn) endDictNow()
        commit(e)
        // The emoji moves to the front, any older copy is removed, and the list is capped at 40.
        // For example, with "a b c" stored, typing "b" stores "b a c".
        prefs().edit().putString("emoji_recent", (listOf(e) + recent().filter { it != e }).take(40).joinToString(" ")).apply()
    }
}
