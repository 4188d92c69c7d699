/*
 * Builds every module of the three packages on one HostContext that prints events, keys each by
 * its React name plus StorageEngine, and then runs the calls file line by line. Each call finds
 * its method by reflection, turns the JSON arguments into the parameter types, fills in a host
 * promise where one is taken, and prints what comes back. Named results stay in kept and are
 * spliced back into later argument lists as JSON.
 */
package loam.host

import android.os.Looper
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zalrador.LogosMessagingPackage
import java.io.File
import java.lang.reflect.InvocationTargetException
import loam.stubs.ShadowStorageNative
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import xyz.cyritec.loam.mesh.LoamMeshPackage
import xyz.cyritec.loam.storage.LoamStoragePackage
import xyz.cyritec.loam.storage.StorageEngine

/**
 * The example host: does React Native's part for the three packages, under Robolectric, and runs
 * the calls file named by -Dcalls, one call a line: `[name =] Target.method [JSON array of
 * arguments]`, `sleep MS`, or a # comment. `$name` stands for a value kept earlier. Run it with
 * `mvn -q test -Dtest=ExampleHost -Dcalls=examples/demo.calls`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * For `n = A.b [1]` the groups are n, A, b and [1]; without a name or brackets those groups
     * are empty strings.
     */
    private val call = Regex("""^(?:(\w+)\s*=\s*)?(\w+)\.(\w+)\s*(\[.*])?$""")
    private val kept = mutableMapOf<String, Any?>()

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name a calls file: -Dcalls=FILE"))
        val app = RuntimeEnvironment.getApplication()
        ShadowLog.stream = System.out
        validateNetwork(app)
        // Sets the property named by ShadowStorageNative.NETWORK to a peers directory beside the
        // calls file.
        System.setProperty(ShadowStorageNative.NETWORK, File(calls.absoluteFile.parentFile, "peers").path)

        val host = HostContext(app) { name, data -> println("event $name $data") }
        val modules = listOf(LoamStoragePackage(), LoamMeshPackage(), LogosMessagingPackage())
            .flatMap { it.createNativeModules(host) }
        // StorageEngine joins as an object target, so its methods can be called without a module.
        val targets: Map<String, Any> = modules.associateBy { it.name } + ("StorageEngine" to StorageEngine)

        for (line in calls.readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // sleep runs the main looper for that long, so posted callbacks and events get
            // delivered.
            if (line.startsWith("sleep ")) { idle(line.removePrefix("sleep ").trim().toLong()); continue }
            val (name, target, method, args) = call.matchEntire(line)?.destructured ?: error("not a call: $line")
            // Each $name becomes the kept value as JSON; a kept string "12" is spliced in quoted
            // and parses back as a string.
            val value = invoke(targets[target] ?: error("no module $target"), method,
                JSONArray(Regex("""\$(\w+)""").replace(args.ifEmpty { "[]" }) { json(kept[it.groupValues[1]]) }))
            // Only named lines keep their result; a rejected or failed call keeps null.
            if (name.isNotEmpty()) kept[name] = value
        }
    }

    /* Runs the main looper for [ms] milliseconds. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Idles every 10 ms rather than once, so work posted during the wait runs too.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /* Calls [method] with [args] converted to its parameters, and the host's promise where it takes one. */
    private fun invoke(target: Any, method: String, args: JSONArray): Any? {
        // Takes the first public method with that name; overloads are not told apart.
        val m = target.javaClass.methods.firstOrNull { it.name == method } ?: error("no method $method")
        // Arguments fill the non-Promise parameters in order; the Promise slot gets the passed
        // promise and JSON entries past the end give null.
        val call = { promise: Promise? ->
            var i = 0
            m.invoke(target, *m.parameterTypes.map { if (it == Promise::class.java) promise else arg(args.opt(i++), it) }.toTypedArray())
        }
        return try {
            // Promise methods are waited on up to 30 seconds, longer than settle's default; a
            // timeout ends the run with an exception.
            if (Promise::class.java !in m.parameterTypes) call(null).also { println("-> ${show(it)}") }
            else settle(30_000) { call(it) }.let { s ->
                println(if (s.resolved) "-> resolve ${show(s.value)}" else "-> reject ${s.code} ${s.message}")
                s.value
            }
        } catch (e: InvocationTargetException) {
            println("-> error ${e.targetException}"); null
        }
    }

    /**
     * Numbers become the primitive the parameter asks for and objects a ReadableMap; strings,
     * booleans and arrays pass unchanged.
     */
    private fun arg(v: Any?, type: Class<*>): Any? = when {
        v == null || v == JSONObject.NULL -> null
        type == ReadableMap::class.java -> map(v as JSONObject)
        type == Int::class.javaPrimitiveType -> (v as Number).toInt()
        type == Long::class.javaPrimitiveType -> (v as Number).toLong()
        type == Double::class.javaPrimitiveType -> (v as Number).toDouble()
        else -> v
    }

    /**
     * Nested objects become nested maps; JSON arrays fall to the string branch and go in as their
     * JSON text.
     */
    private fun map(o: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
        for (k in o.keys()) when (val v = o.get(k)) {
            is JSONObject -> putMap(k, map(v))
            is Number -> putDouble(k, v.toDouble())
            is Boolean -> putBoolean(k, v)
            JSONObject.NULL -> putNull(k)
            else -> putString(k, v.toString())
        }
    }

    /**
     * A ParcelFileDescriptor is read to the end, closed, and shown as text.
     */
    private fun show(v: Any?): String = when (v) {
        is ParcelFileDescriptor -> ParcelFileDescriptor.AutoCloseInputStream(v).use { it.readBytes().decodeToString() }
        is ReadableArray -> JSONArray(v.toArrayList()).toString()
        is ReadableMap -> JSONObject(v.toHashMap()).toString()
        else -> v.toString()
    }

    /**
     * Strings are quoted so they can be spliced into a JSON array.
     */
    private fun json(v: Any?): String = if (v is String) JSONObject.quote(v) else show(v)
}
