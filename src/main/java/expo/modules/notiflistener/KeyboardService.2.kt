package expo.modules.notiflistener

import android.inputmethodservice.InputMethodService
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray

class KeyboardService : InputMethodService() {

  companion object {
    /**
     * Shared by every instance of the service; it may be null, so callers reach it with ?.
     */
    private var engine: PinyinEngine? = null

    private val TONES = listOf("正式", "客氣", "輕鬆", "幽默", "高情商", "暖心")
  }

  private var kbLang = "zh"
  private var composing = ""
  private var cands: List<PinyinEngine.Cand> = emptyList()

  // Smart strip: "out" = outgoing translation, "clip" = reply suggestions for a copied message.
  private var strip = ""   // "" | "out" | "clip" | "listen" | "langs"
  private var outText = ""           // translated text to send
  private var outBack = ""           // what the other side will read (back-translation)
  private var outSrc = ""            // Chinese source (for 記住翻法)
  private var clipZh = ""            // copied message, in Chinese
  private var clipReplies = JSONArray()
  private var clipSrc = ""           // copied source text, re-translated when the tone changes

  // Word suggestions for the en / ko layouts.
  private var enSugg: List<String> = emptyList()

  // Row views redrawn in place as state changes.
  private lateinit var barBox: LinearLayout
  private lateinit var barScroll: HorizontalScrollView

  private var dictOn = false

  private lateinit var panelBox: LinearLayout
  private var expanded = false
  private var secret = false
  private var simp = false
  private var zhuyin = false

  // ── Strip (smart actions) ───────────────────────────────────────────
  // Single-line text filling the rest of the strip row; clickable when onClick is given.
  private fun body(row: LinearLayout, t: String, color: Int = cInk, onClick: (() -> Unit)? = null) {
    val v = tv(t, 13f, color)
    v.maxLines = 1
    v.ellipsize = TextUtils.TruncateAt.END
    v.setPadding(dp(8), 0, dp(6), 0)
    if (onClick != null) v.setOnClickListener { onClick() }
    // Width 0 with weight 1 makes the text take whatever width the other strip views leave, so
    // long text ellipsizes instead of pushing the buttons off.
    row.addView(v, LinearLayout.LayoutParams(0, -2, 1f))
  }

  // Accent pill button in the strip row.
  private fun action(row: LinearLayout, t: String, onClick: () -> Unit) {
    val v = tv(t, 13f, cAccent, true)
    v.gravity = Gravity.CENTER
    v.setPadding(dp(10), 0, dp(10), 0)
    v.background = keyBg(cAccentBg, cKeyDown)
    v.setOnClickListener {
      tap(v)
      onClick()
    }
    row.addView(v, LinearLayout.LayoutParams(-2, dp(30)))
  }

  // ✕ button: ends dictation while listening, otherwise closes the strip and its panel.
  private fun close(row: LinearLayout) {
    val v = tv("✕", 14f, cMuted)
    v.gravity = Gravity.CENTER
    v.setOnClickListener {
      // While listening, ✕ only ends dictation and returns; strip, expanded and the panel are left
      // for that path to update.
      if (strip == "listen") {
        endDictNow()
        return@setOnClickListener
      }
      // Clearing expanded too keeps the panel from reopening the next time a strip is shown.
      strip = ""
      expanded = false
      drawPanel()
      drawStrip()
      drawBar()
    }
    row.addView(v, LinearLayout.LayoutParams(dp(34), dp(34)))
  }

  // Expanded panel under the strip: full translation or reply cards, plus the tone row.
  private fun drawPanel() {
    fun add(v: View) {
      panelBox.addView(v, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(6)) })
    }

    // Every redraw starts from an empty box, so repeated calls never stack duplicate views.
    panelBox.removeAllViews()
    // The panel shows only for the "out" and "clip" strips, and never while secret is set; every
    // other case falls through to GONE.
    if (expanded && (strip == "out" || strip == "clip") && !secret) {
      panelBox.visibility = View.VISIBLE
      panelBox.background = rect(cKey, 0)
      if (strip == "out") {
        add(tv(outText, 15f, cInk, true).apply { setLineSpacing(0f, 1.15f) })
        if (outBack.isNotEmpty()) {
          add(tv("對方會讀到:" + outBack, 12f, cMuted).apply { setLineSpacing(0f, 1.15f) })
        }
      } else {
        add(tv(clipZh, 14f, cInk).apply { setLineSpacing(0f, 1.15f) })
        val replyScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val replies = LinearLayout(this)
        for (i in 0 until clipReplies.length()) {
          // Entries that are not JSON objects are skipped, so a malformed reply list still renders
          // the rest.
          val reply = clipReplies.optJSONObject(i) ?: continue
          val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = keyBg(cBg, cKeyDown)
            setPadding(dp(10), dp(6), dp(10), dp(6))
          }
          card.addView(tv(reply.optString("zh"), 13f, cInk, true).apply {
            maxWidth = dp(180)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          })
          card.addView(tv(reply.optString("out"), 11f, cMuted).apply {
            maxWidth = dp(180)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(3), 0, 0)
          })
          card.setOnClickListener {
            tap(card)
            // outSrc is set before the text is replaced so that 記住翻法 later pairs the picked
            // reply's Chinese with its translation.
            outSrc = reply.optString("zh")
            replaceAll(reply.optString("out"))
          }
          replies.addView(card, LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, 0, dp(6), 0) })
        }
        replyScroll.addView(replies)
        add(replyScroll)
      }

      val tones = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
      tones.addView(tv(if (strip == "clip") "回覆語氣" else "語氣", 12f, cMuted).apply {
        setPadding(0, 0, dp(6), 0)
      })
      for (t in TONES) {
        // The chip equal to tone() is drawn as selected.
        tones.addView(chipView(t, t == tone()) {
          // The tone is saved first, so the re-translation below can pick up the new value.
          prefs().edit().putString("tone", t).apply()
          // For "clip", clipSrc (the original copied text) is re-translated rather than the
          // Chinese shown in the panel.
          if (strip == "clip") translateClip(clipSrc) else translateOut(true)
        }, LinearLayout.LayoutParams(-2, dp(26)).apply { setMargins(dp(2), 0, dp(2), 0) })
      }
      if (strip == "out") {
        val learnBtn = tv("記住翻法", 12f, cAccent, true)
        learnBtn.setPadding(dp(12), 0, dp(6), 0)
        learnBtn.setOnClickListener {
          tap(learnBtn)
          learn(outSrc, outText)
        }
        tones.addView(learnBtn)
        if (autoTranslate(this)) {
          val autoBtn = tv(
            if (autoApp()) "✓ 這個 App 自動翻" else "這個 App 自動翻",
            12f,
            if (autoApp()) cAccent else cMuted
          )
          autoBtn.setPadding(dp(8), 0, 0, 0)
          autoBtn.setOnClickListener {
            tap(autoBtn)
            setAutoApp(!autoApp())
            // Redrawn at once so the ✓ label and colour follow the new setting.
            drawPanel()
          }
          tones.addView(autoBtn)
        }
      }
      val toneScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(tones)
      }
      add(toneScroll)
      // Returning here skips the GONE below, which applies only when the panel has nothing to
      // show.
      return
    }
    panelBox.visibility = View.GONE
  }

  // Top bar: conversion candidates, en/ko suggestions, or the tool buttons.
  private fun drawBar() {
    fun tool(t: String, on: Boolean = false, onClick: () -> Unit): TextView {
      val v = tv(t, 14f, if (on) cAccent else cInk, on)
      v.gravity = Gravity.CENTER
      v.setPadding(dp(12), 0, dp(12), 0)
      v.background = keyBg(cBg, cKeyDown)
      v.setOnClickListener {
        tap(v)
        // Any tool tap ends an active dictation before its own action runs.
        if (dictOn) endDictNow()
        onClick()
      }
      return v
    }

    barBox.removeAllViews()
    barScroll.visibility = if (secret) View.GONE else View.VISIBLE
    // In secret mode the whole bar row is hidden and nothing is built.
    if (secret) return

    // While composing, the bar shows only candidates or the loading label, never the tool buttons.
    if (composing.isNotEmpty()) {
      val c = conv()
      if (c != null && c.ready) {
        cands.forEachIndexed { i, cand ->
          val v = tv(cand.text, 19f, cInk, i == 0)
          v.gravity = Gravity.CENTER
          v.setPadding(dp(12), 0, dp(12), 0)
          v.background = keyBg(cBg, cKeyDown)
          v.setOnClickListener {
            tap(v)
            pick(cand)
          }
          barBox.addView(v, LinearLayout.LayoutParams(-2, -1))
        }
        // Scrolled back to the start so the first candidate is visible after the list changes.
        barScroll.scrollTo(0, 0)
        return
      }
      val v = tv("詞庫載入中…", 13f, cMuted)
      v.gravity = Gravity.CENTER
      v.setPadding(dp(10), 0, 0, 0)
      barBox.addView(v, LinearLayout.LayoutParams(-2, -1))
      return
    }

    if ((kbLang == "en" || kbLang == "ko") && enSugg.isNotEmpty()) {
      enSugg.forEachIndexed { i, w ->
        val v = tv(w, 17f, cInk, i == 0)
        v.gravity = Gravity.CENTER
        v.setPadding(dp(14), 0, dp(14), 0)
        v.background = keyBg(cBg, cKeyDown)
        v.setOnClickListener {
          tap(v)
          if (kbLang == "ko") pickKo(w) else pickEn(w)
        }
        barBox.addView(v, LinearLayout.LayoutParams(-2, -1))
      }
      barScroll.scrollTo(0, 0)
      return
    }

    barBox.addView(tool("譯", true) {
      setAutoApp(true)
      translateOut(true)
    }, LinearLayout.LayoutParams(-2, -1))
    barBox.addView(tool(lang() + " ▾") {
      strip = "langs"
      drawStrip()
    }, LinearLayout.LayoutParams(-2, -1))
    barBox.addView(tool("翻對方傳來的") {
      manualClip()
    }, LinearLayout.LayoutParams(-2, -1))
    // The mic button works by press-and-hold; its click does nothing beyond the shared handling.
    val mic = tool(if (dictOn) "■ 結束" else "🎤 說話", dictOn) {}
    holdToTalk(mic)
    barBox.addView(mic, LinearLayout.LayoutParams(-2, -1))
    if (chinese) {
      val method = tool(if (zhuyin) "注音" else "拼音") {
        zhuyin = !zhuyin
        setMethod(this, if (zhuyin) "zhuyin" else "pinyin")
        // The composing buffer is dropped because it was typed under the previous input method.
        composing = ""
        drawAll()
      }
      method.setTextColor(cMuted)
      barBox.addView(method, LinearLayout.LayoutParams(-2, -1))
    }
    if (chinese) {
      barBox.addView(tool(if (simp) "简" else "繁", simp) {
        simp = !simp
        // The choice is saved and also pushed to the shared engine, if one exists, before
        // everything is redrawn.
        prefs().edit().putBoolean("zh_simp", simp).apply()
        engine?.setSimplified(simp)
        drawAll()
      }, LinearLayout.LayoutParams(-2, -1))
    }
  }

}
