// Stand-in for the Expo runtime's ModuleDefinition builder. It keeps each Function and
// AsyncFunction body under its JavaScript name, with its parameter types, so that a host can call
// it with JSON arguments converted to those types; an AsyncFunction whose last parameter is a
// Promise settles it itself, any other AsyncFunction resolves with its return value.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import org.json.JSONArray

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  var onNewIntent: ((Intent) -> Unit)? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  /** Calls a Function or AsyncFunction by name; an async result arrives through the promise. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val f = functions[name] ?: return promise.reject("ERR_FUNCTION", "no function $name", null)
    val promised = f.async && f.types.lastOrNull() == typeOf<Promise>()
    val want = if (promised) f.types.dropLast(1) else f.types
    if (args.size != want.size) return promise.reject("ERR_ARGS", "$name takes ${want.size} arguments", null)
    try {
      val values = want.mapIndexed { i, t -> convert(args[i], t) }.toMutableList<Any?>()
      // The body runs at once on the calling thread, so a Promise-less AsyncFunction has settled
      // by the time call returns, unlike Expo, which runs AsyncFunction bodies away from the
      // JavaScript thread.
      if (promised) { values.add(promise); f.body(values.toTypedArray()) }
      else promise.resolve(f.body(values.toTypedArray()))
    } catch (e: Throwable) {
      promise.reject("ERR_CALL", e.message, e)
    }
  }

  /** Calls a function and gives what it settles with at once (throws on rejection or no answer yet). */
  fun call(name: String, vararg args: Any?): Any? {
    var out: Any? = null; var err: String? = null
    val p = Promise { v, e -> out = v; err = e }
    call(name, args.toList(), p)
    check(p.settled) { "$name has not settled yet" }
    err?.let { throw IllegalStateException(it) }
    return out
  }

  private fun convert(v: Any?, t: KType): Any? = when (t.classifier) {
    Int::class -> (v as Number).toInt()
    Long::class -> (v as Number).toLong()
    Double::class -> (v as Number).toDouble()
    Float::class -> (v as Number).toFloat()
    Boolean::class -> v as Boolean
    String::class -> v as String
    // Each element is turned into its string here, whatever element type the parameter declares,
    // whereas Expo converts list elements to the declared type.
    List::class -> when (v) {
      is JSONArray -> (0 until v.length()).map { v.get(it).toString() }
      else -> (v as List<*>).map { it.toString() }
    }
    else -> v
  }
}

class FunctionDefinition(val types: List<KType>, val async: Boolean, val body: (Array<Any?>) -> Any?)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }
  fun Events(vararg names: String) { data.events.addAll(names) }
  fun OnCreate(body: () -> Unit) { data.onCreate = body }
  fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
  fun OnNewIntent(body: (Intent) -> Unit) { data.onNewIntent = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { data.onActivityResult = body }

  fun add(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) {
    data.functions[name] = FunctionDefinition(types, async, body)
  }

  /**
   * This builder offers Function with 0 to 3 or 7 parameters and AsyncFunction with 1 to 4, fewer
   * arities than Expo's builder accepts.
   */
  fun Function(name: String, body: () -> Any?) = add(name, listOf(), false) { body() }
  inline fun <reified P0, reified R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), false) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, reified R> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, reified R> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified R> Function(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()), false) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6)
  }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), true) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
}
