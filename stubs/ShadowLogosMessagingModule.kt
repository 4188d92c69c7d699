/*
 * Stand-in for the native messaging node (libc++_shared, librln, liblogosdelivery and
 * liblogos_messaging_jni behind LogosMessagingModule's external funs), which can't be had here:
 * an in-process network of nodes. Nodes link by listen address; a message reaches the linked,
 * started nodes subscribed to its pubsub or content topic, and every node keeps what it has seen
 * for store queries. Events go, as JSON text, to EventCallbackManager.onEvent.
 */
package loam.stubs

import com.zalrador.EventCallbackManager
import com.zalrador.LogosMessagingModule
import com.zalrador.WakuPtr
import com.zalrador.WakuResult
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = LogosMessagingModule::class, isInAndroidSdk = false)
class ShadowLogosMessagingModule {
    private class Channel(val contentTopic: String, val senderId: String)

    private class Node(val handle: Long, config: JSONObject) {
        val peerId = "16Uiu2" + sha256("$handle:$config").take(40)
        val address = "/ip4/${config.optString("host", "0.0.0.0")}/tcp/" +
            "${config.optInt("tcpPort", 60000 + handle.toInt())}/p2p/$peerId"
        var started = false
        var events = false
        val links = mutableSetOf<Node>()
        val relayTopics = mutableSetOf<String>()
        val contentTopics = mutableSetOf<String>()
        val channels = mutableMapOf<String, Channel>()
        val seen = mutableListOf<JSONObject>()
    }

    companion object {
        const val VERSION = "v0.1.0-stand-in"

        /* Config keys whose type the node checks. */
        private val TYPES = mapOf(
            "host" to String::class, "tcpPort" to Number::class, "clusterId" to Number::class,
            "relay" to Boolean::class, "store" to Boolean::class, "logLevel" to String::class)

        private val nodes = mutableMapOf<Long, Node>()
        private var nextHandle = 0L
        private var setUp = false

        private fun sha256(s: String) =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        private fun ok(msg: String = "") = WakuResult(false, msg)
        private fun err(msg: String) = WakuResult(true, msg)
    }

    /* Runs [block] on a started node; an unknown, stopped or destroyed one is an error. */
    private fun call(ctx: Long, block: Node.() -> WakuResult): WakuResult = synchronized(nodes) {
        val n = nodes[ctx] ?: return err("no node for handle $ctx")
        if (!n.started) return err("node $ctx is not started")
        n.block()
    }

    /* Records a message on this node and hands it to each linked node subscribed to its topic. */
    private fun Node.publish(message: JSONObject, pubsubTopic: String?, extra: JSONObject = JSONObject()): WakuResult {
        val contentTopic = message.optString("contentTopic")
        val hash = "0x" + sha256("${pubsubTopic ?: ""}|$message")
        val envelope = JSONObject(extra.toString()).put("messageHash", hash).put("wakuMessage", message)
        if (pubsubTopic != null) envelope.put("pubsubTopic", pubsubTopic)
        seen += envelope
        for (peer in links) {
            val wanted = if (pubsubTopic != null) pubsubTopic in peer.relayTopics else contentTopic in peer.contentTopics
            if (!peer.started || !wanted) continue
            peer.seen += envelope
            if (peer.events) EventCallbackManager.onEvent(JSONObject(envelope.toString()).put("eventType", "message").toString())
        }
        return ok(hash)
    }

    private fun parse(json: String): JSONObject? = try { JSONObject(json) } catch (_: Exception) { null }

    @Implementation fun wakuSetup() { synchronized(nodes) { setUp = true } }

    @Implementation
    fun wakuNew(configJson: String): WakuPtr = synchronized(nodes) {
        if (!setUp) return WakuPtr(true, "waku_setup was not called", 0)
        val cfg = parse(configJson) ?: return WakuPtr(true, "config is not a JSON object", 0)
        for ((key, type) in TYPES) {
            val v = cfg.opt(key) ?: continue
            if (!type.isInstance(v)) return WakuPtr(true, "config: $key must be a ${type.simpleName}", 0)
        }
        val handle = ++nextHandle
        nodes[handle] = Node(handle, cfg)
        WakuPtr(false, "", handle)
    }

    @Implementation fun wakuSetEventCallback(ctx: Long) { synchronized(nodes) { nodes[ctx]?.events = true } }

    @Implementation
    fun wakuStart(ctx: Long): WakuResult = synchronized(nodes) {
        val n = nodes[ctx] ?: return err("no node for handle $ctx")
        if (n.started) return err("node $ctx is already started")
        n.started = true
        ok()
    }

    @Implementation fun wakuStop(ctx: Long) = call(ctx) { started = false; ok() }

    @Implementation
    fun wakuDestroy(ctx: Long): WakuResult = synchronized(nodes) {
        val n = nodes.remove(ctx) ?: return err("no node for handle $ctx")
        nodes.values.forEach { it.links -= n }
        ok()
    }

    @Implementation fun wakuVersion(ctx: Long) = call(ctx) { ok(VERSION) }
    @Implementation fun wakuListenAddresses(ctx: Long) = call(ctx) { ok(JSONArray().put(address).toString()) }

    @Implementation
    fun wakuGetNodeInfo(ctx: Long, nodeInfoId: String) = call(ctx) {
        when (nodeInfoId) {
            "MyPeerId" -> ok(peerId)
            "MyMultiaddresses" -> ok(address)
            "Version" -> ok(VERSION)
            else -> err("unknown node info id: $nodeInfoId")
        }
    }

    @Implementation
    fun wakuConnect(ctx: Long, peerMultiAddr: String, timeoutMs: Int) = call(ctx) {
        val peer = nodes.values.firstOrNull { it.started && it.address == peerMultiAddr && it !== this }
            ?: return@call err("dial failed: no node listens on $peerMultiAddr")
        links += peer; peer.links += this
        ok()
    }

    @Implementation fun wakuRelaySubscribe(ctx: Long, topic: String) = call(ctx) { relayTopics += topic; ok() }
    @Implementation fun wakuRelayUnsubscribe(ctx: Long, topic: String) =
        call(ctx) { if (relayTopics.remove(topic)) ok() else err("not subscribed to $topic") }

    @Implementation
    fun wakuRelayPublish(ctx: Long, topic: String, wakuMsg: String, timeoutMs: Int) = call(ctx) {
        publish(parse(wakuMsg) ?: return@call err("message is not a JSON object"), topic)
    }

    @Implementation fun wakuSubscribeContentTopic(ctx: Long, contentTopic: String) =
        call(ctx) { contentTopics += contentTopic; ok(contentTopic) }

    @Implementation
    fun wakuSend(ctx: Long, messageJson: String) = call(ctx) {
        val msg = parse(messageJson)?.takeIf { it.has("contentTopic") }
            ?: return@call err("message needs a contentTopic")
        publish(msg, null)
    }

    @Implementation
    fun wakuChannelCreate(ctx: Long, channelId: String, contentTopic: String, senderId: String) = call(ctx) {
        if (channelId in channels) return@call err("channel $channelId exists")
        channels[channelId] = Channel(contentTopic, senderId)
        ok(channelId)
    }

    @Implementation
    fun wakuChannelSend(ctx: Long, channelId: String, messageJson: String) = call(ctx) {
        val ch = channels[channelId] ?: return@call err("unknown channel $channelId")
        val msg = JSONObject().put("contentTopic", ch.contentTopic).put("payload", messageJson)
        publish(msg, null, JSONObject().put("channelId", channelId).put("senderId", ch.senderId))
    }

    @Implementation
    fun wakuChannelClose(ctx: Long, channelId: String) =
        call(ctx) { if (channels.remove(channelId) != null) ok() else err("unknown channel $channelId") }

    @Implementation
    fun wakuStoreQuery(ctx: Long, jsonQuery: String, peerAddr: String, timeoutMs: Int) = call(ctx) {
        val q = parse(jsonQuery) ?: return@call err("query is not a JSON object")
        val peer = nodes.values.firstOrNull { it.started && it.address == peerAddr }
            ?: return@call err("store peer $peerAddr unreachable")
        val topics = q.optJSONArray("contentTopics")?.let { a -> (0 until a.length()).map(a::getString) }
        val found = peer.seen.filter {
            (!q.has("pubsubTopic") || it.optString("pubsubTopic") == q.getString("pubsubTopic")) &&
                (topics == null || it.getJSONObject("wakuMessage").optString("contentTopic") in topics)
        }
        ok(JSONObject().put("statusCode", 200).put("messages", JSONArray(found)).toString())
    }
}
