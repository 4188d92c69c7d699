package loam.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's side of React Native: stands in for JavaScript by taking each event emitted through
 * any JS module (RCTDeviceEventEmitter) into [events] and handing it to [onEvent].
 */
class HostContext(app: Context, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) :
    BridgeReactContext(app) {
    // Copy-on-write, since events may be added from another thread while a test reads them.
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    // Every JS module is a proxy, so a call to any of its methods other than emit is ignored.
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, m, args ->
            if (m.name == "emit") {
                // An emit may carry no data argument, hence getOrNull.
                events += (args[0] as String) to args.getOrNull(1)
                onEvent(args[0] as String, args.getOrNull(1))
            }
            // Every proxied method returns null, so only void methods can be used.
            null
        } as T
}

/** How a promise settled: resolved with [value], or rejected with [code] and [message]. */
data class Settled(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null)

/** Calls [call] with a promise of the host's own and waits until it settles. */
fun settle(timeoutMs: Long = 10_000, call: (Promise) -> Unit): Settled {
    val done = CompletableFuture<Settled>()
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
        if (m.name == "resolve") done.complete(Settled(true, args[0]))
        else if (m.name == "reject") {
            val texts = args.filterIsInstance<String>()
            val cause = args.filterIsInstance<Throwable>().firstOrNull()
            // A lone string is a message without a code. Otherwise the first string is the code,
            // and the message is the second string or the cause's message.
            done.complete(
                if (args.size == 1 && cause == null) Settled(false, null, null, texts[0])
                else Settled(false, null, texts.getOrNull(0), texts.getOrNull(1) ?: cause?.message)
            )
        }
        null
    } as Promise
    call(promise)
    /**
     * Throws TimeoutException if the promise does not settle in time. A later second settle is
     * ignored by the future.
     */
    return done.get(timeoutMs, TimeUnit.MILLISECONDS)
}

/* As the device: the active network is marked validated (Robolectric's is not). */
fun validateNetwork(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Only the network active at this moment is marked.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
