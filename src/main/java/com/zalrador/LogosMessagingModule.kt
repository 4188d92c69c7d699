/*
 * Bridges JavaScript calls to a native messaging node through Kotlin external functions. setup
 * must succeed first, because it loads the native libraries and then runs wakuSetup. new_ builds a
 * node from a config map, installs its event callback and returns the node handle as a decimal
 * string. Every later method takes that string back as ctx, turns it into a Long, calls the
 * matching external function and maps the result's error flag to a promise reject or resolve.
 */
package com.zalrador

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.math.BigInteger

import org.json.JSONException

class LogosMessagingModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    var reactContext: ReactApplicationContext = context
    /**
     * Hands the context to EventCallbackManager at construction, before any node exists or
     * wakuSetEventCallback runs.
     */
    init {
        EventCallbackManager.setReactContext(context)
    }

    override fun getName(): String {
        return "LogosMessaging"
    }

    /**
     * Each external function is bound to native code only after ensureLibsLoaded has loaded its
     * library; calling one earlier throws UnsatisfiedLinkError.
     */
    external fun wakuNew(configJson: String): WakuPtr
    external fun wakuSetup()
    external fun wakuSetEventCallback(ctx: Long)
    external fun wakuStop(ctx: Long): WakuResult
    external fun wakuStart(ctx: Long): WakuResult
    external fun wakuDestroy(ctx: Long): WakuResult
    external fun wakuListenAddresses(ctx: Long): WakuResult
    external fun wakuConnect(ctx: Long, peerMultiAddr: String, timeoutMs: Int): WakuResult
    external fun wakuRelaySubscribe(ctx: Long, topic: String): WakuResult
    external fun wakuRelayUnsubscribe(ctx: Long, topic: String): WakuResult
    external fun wakuRelayPublish(ctx: Long, topic: String, wakuMsg: String, timeoutMs: Int): WakuResult
    external fun wakuSend(ctx: Long, messageJson: String): WakuResult
    external fun wakuSubscribeContentTopic(ctx: Long, contentTopic: String): WakuResult
    external fun wakuChannelCreate(ctx: Long, channelId: String, contentTopic: String, senderId: String): WakuResult
    external fun wakuChannelSend(ctx: Long, channelId: String, messageJson: String): WakuResult
    external fun wakuChannelClose(ctx: Long, channelId: String): WakuResult
    external fun wakuStoreQuery(ctx: Long, jsonQuery: String, peerAddr: String, timeoutMs: Int): WakuResult
    external fun wakuVersion(ctx: Long): WakuResult
    external fun wakuGetNodeInfo(ctx: Long, nodeInfoId: String): WakuResult

    @ReactMethod
    fun setup(promise: Promise) {
        // Any Throwable from loading is turned into a "loadlib" rejection, and the method returns
        // before wakuSetup, which could not run without the native library.
        try {
            ensureLibsLoaded()
        } catch (t: Throwable) {
            promise.reject("loadlib", "Logos Delivery native library unavailable: ${t.message}")
            return
        }
        wakuSetup()
        promise.resolve(null)
    }

    @ReactMethod
    fun new_(config: ReadableMap, promise: Promise) {
        val ptr = wakuNew(stringifyReadableMap(config))
        // A zero handle counts as failure even when the error flag is false; if the flag is set,
        // its message is used instead of the generic text.
        if (ptr.error || ptr.ptr == 0L) {
            promise.reject(
                "waku_new",
                if (ptr.error) ptr.errorMessage else "node creation returned null (config rejected)"
            )
        } else {
            // Install the event callback for the new node.
            wakuSetEventCallback(ptr.ptr)
            // The handle goes to JS as a decimal string, so a Long such as -5 becomes "-5", and
            // BigInteger(ctx).toLong() turns it back into exactly -5.
            promise.resolve(BigInteger.valueOf(ptr.ptr).toString())
        }
    }

    @ReactMethod
    fun start(ctx: String, promise: Promise) {
        // A ctx that is not a decimal integer makes BigInteger throw NumberFormatException before
        // the native call, and nothing here catches it.
        val result = wakuStart(BigInteger(ctx).toLong())
        if (result.error) promise.reject("waku_start", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun subscribeContentTopic(ctx: String, contentTopic: String, promise: Promise) {
        val result = wakuSubscribeContentTopic(BigInteger(ctx).toLong(), contentTopic)
        // Unlike start and stop, a success here resolves with the native message rather than null.
        if (result.error) promise.reject("logosdelivery_subscribe", result.message)
        else promise.resolve(result.message)
    }

    @ReactMethod
    fun getNodeInfo(ctx: String, nodeInfoId: String, promise: Promise) {
        val result = wakuGetNodeInfo(BigInteger(ctx).toLong(), nodeInfoId)
        if (result.error) promise.reject("waku_get_node_info", result.message)
        else promise.resolve(result.message)
    }

    @ReactMethod
    fun version(ctx: String, promise: Promise) {
        val result = wakuVersion(BigInteger(ctx).toLong())
        if (result.error) promise.reject("waku_version", result.message)
        else promise.resolve(result.message)
    }

    @ReactMethod
    fun stop(ctx: String, promise: Promise) {
        val result = wakuStop(BigInteger(ctx).toLong())
        if (result.error) promise.reject("waku_stop", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun destroy(ctx: String, promise: Promise) {
        val result = wakuDestroy(BigInteger(ctx).toLong())
        if (result.error) promise.reject("waku_destroy", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun listenAddresses(ctx: String, promise: Promise) {
        val result = wakuListenAddresses(BigInteger(ctx).toLong())
        if (result.error) promise.reject("waku_listen_addresses", result.message)
        else promise.resolve(convertStringToArray(result.message))
    }

    @ReactMethod
    fun connect(ctx: String, peerMultiAddr: String, timeoutMs: Int, promise: Promise) {
        // timeoutMs is passed through unchanged, with no check for zero or negative values.
        val result = wakuConnect(BigInteger(ctx).toLong(), peerMultiAddr, timeoutMs)
        if (result.error) promise.reject("waku_connect", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun relaySubscribe(ctx: String, topic: String, promise: Promise) {
        val result = wakuRelaySubscribe(BigInteger(ctx).toLong(), topic)
        if (result.error) promise.reject("waku_relay_subscribe", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun relayUnsubscribe(ctx: String, topic: String, promise: Promise) {
        val result = wakuRelayUnsubscribe(BigInteger(ctx).toLong(), topic)
        if (result.error) promise.reject("waku_relay_unsubscribe", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun relayPublish(ctx: String, topic: String, msg: ReadableMap, timeoutMs: Int, promise: Promise) {
        // The message map is serialized by stringifyReadableMap, whereas send and channelSend pass
        // the JS string through unchanged.
        val result = wakuRelayPublish(BigInteger(ctx).toLong(), topic, stringifyReadableMap(msg), timeoutMs)
        if (result.error) promise.reject("waku_relay_publish", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun send(ctx: String, messageJson: String, promise: Promise) {
        val result = wakuSend(BigInteger(ctx).toLong(), messageJson)
        if (result.error) promise.reject("waku_send", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun channelCreate(ctx: String, channelId: String, contentTopic: String, senderId: String, promise: Promise) {
        // On success the native message is resolved for JS; channelClose resolves null.
        val result = wakuChannelCreate(BigInteger(ctx).toLong(), channelId, contentTopic, senderId)
        if (result.error) promise.reject("logosdelivery_channel_create", result.message)
        else promise.resolve(result.message)
    }

    @ReactMethod
    fun channelSend(ctx: String, channelId: String, messageJson: String, promise: Promise) {
        val result = wakuChannelSend(BigInteger(ctx).toLong(), channelId, messageJson)
        if (result.error) promise.reject("logosdelivery_channel_send", result.message)
        else promise.resolve(result.message)
    }

    @ReactMethod
    fun channelClose(ctx: String, channelId: String, promise: Promise) {
        val result = wakuChannelClose(BigInteger(ctx).toLong(), channelId)
        if (result.error) promise.reject("logosdelivery_channel_close", result.message)
        else promise.resolve(null)
    }

    @ReactMethod
    fun storeQuery(ctx: String, jsonQuery: String, peerAddr: String, timeoutMs: Int, promise: Promise) {
        // The query JSON and peer address go to native code unvalidated, and the native message is
        // resolved as the result.
        val result = wakuStoreQuery(BigInteger(ctx).toLong(), jsonQuery, peerAddr, timeoutMs)
        if (result.error) promise.reject("waku_store_query", result.message)
        else promise.resolve(result.message)
    }

    /** Required by NativeEventEmitter. */
    @ReactMethod
    fun addListener(eventName: String) {
        // No-op.
    }

    /** Required by NativeEventEmitter. */
    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op: see `addListener`.
    }

    companion object {
        /**
         * The flag is written only after all four loads succeed, so a failing load leaves it false
         * and the next call retries from the first library.
         */
        @Volatile private var libsLoaded = false

        /**
         * Synchronized with the volatile flag, concurrent setup calls run the loads at most once.
         */
        @Synchronized
        fun ensureLibsLoaded() {
            if (libsLoaded) return
            // The libraries load in this fixed order on every attempt.
            System.loadLibrary("c++_shared")
            System.loadLibrary("rln")
            System.loadLibrary("logosdelivery")
            System.loadLibrary("logos_messaging_jni")
            libsLoaded = true
        }
    }
}
