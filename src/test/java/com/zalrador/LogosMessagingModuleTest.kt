/*
 * Drives LogosMessagingModule as JavaScript would, built through its package on a HostContext that
 * captures every emitted event. settle waits for each promise; ok demands a resolve and returns
 * its value, refused demands a reject with a given code. node() sets up, creates and starts a node
 * whose context id later calls take. Two nodes on one host share its event list, so messages()
 * counts deliveries across both.
 */
package com.zalrador

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import loam.host.HostContext
import loam.host.Settled
import loam.host.settle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogosMessagingModuleTest {
    private val host = HostContext(RuntimeEnvironment.getApplication())
    /**
     * The cast holds because the package returns exactly one module, a LogosMessagingModule.
     */
    private val waku = LogosMessagingPackage().createNativeModules(host).single() as LogosMessagingModule

    /**
     * Fails with the whole Settled as message unless the call resolved; gives the resolved value.
     */
    private fun ok(call: (Promise) -> Unit): Any? =
        settle(call = call).also { assertTrue(it.toString(), it.resolved) }.value
    /**
     * Fails unless the call was rejected with exactly this code.
     */
    private fun refused(code: String, call: (Promise) -> Unit) {
        val r: Settled = settle(call = call)
        assertFalse(r.resolved)
        assertEquals(code, r.code)
    }

    /* A node made and started through the module. */
    private fun node(): String {
        ok { waku.setup(it) }
        // The port goes in as a Double, the type React Native maps carry numbers in; new_ resolves
        // with the context id as text.
        val ctx = ok { waku.new_(JavaOnlyMap.of("relay", true, "tcpPort", 60010.0), it) } as String
        ok { waku.start(ctx, it) }
        return ctx
    }
    /**
     * The first listen address, a multiaddr ending in /p2p/ and the peer id, used by other nodes
     * to connect.
     */
    private fun address(ctx: String) = (ok { waku.listenAddresses(ctx, it) } as ReadableArray).getString(0)!!

    /* The messages that reached JavaScript, as event JSON. */
    private fun messages() = host.events.map {
        // Every captured event must have come under EVENT_NAME, with JSON text as its data.
        assertEquals(EventCallbackManager.EVENT_NAME, it.first)
        JSONObject(it.second as String)
    }

    @Test
    fun nodeLifecycle() {
        assertNull(ok { waku.setup(it) })
        val ctx = ok { waku.new_(JavaOnlyMap.of("relay", true), it) } as String
        // The context id is decimal digits only.
        assertTrue(ctx.matches(Regex("\\d+")))
        assertNull(ok { waku.start(ctx, it) })
        assertNull(ok { waku.stop(ctx, it) })
        // A stopped node refuses version, yet it starts again below; only after destroy is start
        // refused.
        refused("waku_version") { waku.version(ctx, it) }
        assertNull(ok { waku.start(ctx, it) })
        assertNull(ok { waku.destroy(ctx, it) })
        refused("waku_start") { waku.start(ctx, it) }
    }

    @Test
    fun newRejectsAConfigTheNodeRefuses() {
        ok { waku.setup(it) }
        // A non-numeric tcpPort goes in as a string and the node refuses the whole config.
        refused("waku_new") { waku.new_(JavaOnlyMap.of("tcpPort", "not a port"), it) }
    }

    @Test
    fun nodeFacts() {
        val ctx = node()
        assertTrue((ok { waku.version(ctx, it) } as String).isNotEmpty())
        val peerId = ok { waku.getNodeInfo(ctx, "MyPeerId", it) } as String
        // The listen address ends in /p2p/ and the MyPeerId fact, so the two agree.
        assertTrue(address(ctx).endsWith("/p2p/$peerId"))
        refused("waku_get_node_info") { waku.getNodeInfo(ctx, "NoSuchFact", it) }
    }

    @Test
    fun relayReachesConnectedSubscribersUntilTheyUnsubscribe() {
        val a = node(); val b = node()
        refused("waku_connect") { waku.connect(b, "/ip4/0.0.0.0/tcp/1/p2p/16UiuUnknown", 1000, it) }
        ok { waku.connect(b, address(a), 1000, it) }
        ok { waku.relaySubscribe(b, "/waku/2/rs/1/0", it) }

        // payload is base64 text and timestamp a Double; the event gives the timestamp back as the
        // whole number 5.
        val msg = JavaOnlyMap.of("payload", "aGVsbG8=", "contentTopic", "/loam/1/chat/proto", "timestamp", 5.0)
        ok { waku.relayPublish(a, "/waku/2/rs/1/0", msg, 1000, it) }
        // Both nodes emit into one host, so single() means exactly one delivery across them.
        val event = messages().single()
        assertEquals("/waku/2/rs/1/0", event.getString("pubsubTopic"))
        assertEquals("aGVsbG8=", event.getJSONObject("wakuMessage").getString("payload"))
        assertEquals(5, event.getJSONObject("wakuMessage").getInt("timestamp"))

        ok { waku.relayUnsubscribe(b, "/waku/2/rs/1/0", it) }
        ok { waku.relayPublish(a, "/waku/2/rs/1/0", msg, 1000, it) }
        // Still one event: once b unsubscribes, the second publish reaches nobody.
        assertEquals(1, messages().size)
    }

    @Test
    fun sendReachesContentTopicSubscribers() {
        val a = node(); val b = node()
        ok { waku.connect(a, address(b), 1000, it) }
        ok { waku.subscribeContentTopic(b, "/loam/1/chat/proto", it) }
        ok { waku.send(a, """{"contentTopic":"/loam/1/chat/proto","payload":"aGk="}""", it) }
        // This send's content topic has no subscriber, so only the first send arrives.
        ok { waku.send(a, """{"contentTopic":"/loam/1/other/proto","payload":"aGk="}""", it) }
        assertEquals("aGk=", messages().single().getJSONObject("wakuMessage").getString("payload"))
    }

    @Test
    fun channelsCarryTheirIdsUntilClosed() {
        val a = node(); val b = node()
        ok { waku.connect(a, address(b), 1000, it) }
        ok { waku.subscribeContentTopic(b, "/loam/1/room/proto", it) }
        assertEquals("room-1", ok { waku.channelCreate(a, "room-1", "/loam/1/room/proto", "alice", it) })
        ok { waku.channelSend(a, "room-1", """{"text":"hi"}""", it) }
        val event = messages().single()
        // The delivered event carries the channel id and the sender named at creation.
        assertEquals("room-1", event.getString("channelId"))
        assertEquals("alice", event.getString("senderId"))

        ok { waku.channelClose(a, "room-1", it) }
        // Once closed, the channel refuses sends with code logosdelivery_channel_send.
        refused("logosdelivery_channel_send") { waku.channelSend(a, "room-1", "{}", it) }
    }

    @Test
    fun storeQueryFindsAnEarlierMessage() {
        val a = node(); val b = node()
        ok { waku.connect(b, address(a), 1000, it) }
        ok { waku.relaySubscribe(b, "/waku/2/rs/1/0", it) }
        // Two messages on one pubsub topic with different content topics, so the query below must
        // filter by content topic.
        ok { waku.relayPublish(a, "/waku/2/rs/1/0", JavaOnlyMap.of("payload", "b2xk", "contentTopic", "/loam/1/chat/proto"), 1000, it) }
        ok { waku.relayPublish(a, "/waku/2/rs/1/0", JavaOnlyMap.of("payload", "bmV3", "contentTopic", "/loam/1/news/proto"), 1000, it) }

        val query = """{"pubsubTopic":"/waku/2/rs/1/0","contentTopics":["/loam/1/chat/proto"]}"""
        // a asks b's store; the answer is JSON text whose messages array holds the matches.
        val found = JSONObject(ok { waku.storeQuery(a, query, address(b), 1000, it) } as String).getJSONArray("messages")
        assertEquals(1, found.length())
        assertEquals("b2xk", found.getJSONObject(0).getJSONObject("wakuMessage").getString("payload"))
    }
}
