package expo.modules.notiflistener

import android.content.Context
import java.io.File

/**
 * Lightweight offline word suggestion engine backed by an asset wordlist.
 * Prefix range lookup over sorted normalized keys, ranked by frequency,
 * plus per-user learned words.
 */
class WordEngine(
    private val ctx: Context,
    private val asset: String?,   // asset path of the wordlist; null = user-only dictionary
    private val name: String,     // language code (also the user-file prefix)
    private val keyOf: (String) -> String   // normalization
) {
    private var keys = arrayOf<String>()    // normalized, sorted lexicographically
    private var words = arrayOf<String>()   // original case
    private var freq = IntArray(0)
    // user-learned: word -> usage count
    private val user = HashMap<String, Int>()
    @Volatile var ready = false

    private val userFile get() = File(ctx.filesDir, "${name}_user.txt")
    // One writer thread, so saved snapshots land in the order they were taken.
    private val writer = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** Blocking load; call off main thread. */
    fun load() {
        if (ready) return
        if (asset != null) {
            val loaded = ctx.assets.open(asset).bufferedReader().useLines { seq ->
                seq.mapNotNull { line ->
                    val tab = line.indexOf('\t')
                    // Lines with no tab or an empty word are skipped; a frequency that isn't a
                    // number counts as 0.
                    if (tab <= 0) null
                    else {
                        val w = line.substring(0, tab)
                        Triple(keyOf(w), w, line.substring(tab + 1).toIntOrNull() ?: 0)
                    }
                }.toList().sortedBy { it.first }
            }
            keys = loaded.map { it.first }.toTypedArray()
            words = loaded.map { it.second }.toTypedArray()
            freq = loaded.map { it.third }.toIntArray()
        }
        try {
            for (ln in userFile.readLines()) {
                val tab = ln.indexOf('\t')
                if (tab > 0) user[ln.substring(0, tab)] = ln.substring(tab + 1).toIntOrNull() ?: 1
            }
        } catch (_: Throwable) {}
        ready = true
    }

    private fun lowerBound(p: String): Int {
        var lo = 0; var hi = keys.size
        // Returns the first index whose key is >= p; because keys are sorted, every key starting
        // with p sits in one run from here.
        while (lo < hi) { val m = (lo + hi) ushr 1; if (keys[m].compareTo(p) < 0) lo = m + 1 else hi = m }
        return lo
    }

    /** Top-n suggestions for `typed`. Prefix-matched, ranked by frequency plus user boosts. */
    fun suggest(typed: String, n: Int = 5): List<String> {
        if (!ready) return emptyList()
        if (typed.isEmpty()) return emptyList()
        val p = keyOf(typed)
        val cand = HashMap<String, Int>()   // original word -> boosted score
        var i = lowerBound(p)
        var scanned = 0
        // Stops after 3000 matching entries, so later prefix matches are never ranked.
        while (i < keys.size && keys[i].startsWith(p) && scanned < 3000) {
            val w = words[i]
            cand[w] = maxOf(cand[w] ?: 0, freq[i])
            i++; scanned++
        }
        // user-learned words get a strong boost
        for ((w, cnt) in user) {
            // A learned word not in the wordlist starts at 250. Its count is capped at 20, so the
            // boost is at most 3000; e.g. count 3 adds 450.
            if (keyOf(w).startsWith(p)) cand[w] = (cand[w] ?: 250) + minOf(cnt, 20) * 150
        }
        val sorted = cand.entries.sortedByDescending { it.value }.map { it.key }
        return sorted.filter { keyOf(it) != p }.take(n)   // never echo the typed word itself (e.g. "A" -> "A")
    }

    /** Learn a word the user typed and persist the learned set in the background. */
    fun learn(w0: String) {
        val w = if (name == "en") w0.lowercase() else w0
        if (w.length < 2 || w.length > 60) return
        user[w] = (user[w] ?: 0) + 1
        // Removing one lowest-count entry keeps the set at 5000.
        if (user.size > 5000) user.entries.minByOrNull { it.value }?.let { user.remove(it.key) }
        // The snapshot is built on this thread, so the background write never iterates the live
        // map.
        val snapshot = user.entries.joinToString("\n") { "${it.key}\t${it.value}" }
        writer.execute { try { userFile.writeText(snapshot) } catch (_: Throwable) {} }
    }
}
