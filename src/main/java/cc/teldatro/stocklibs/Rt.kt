/*
 * One registry maps logical channel names to handler lists. on() registers a handler and connects
 * lazily. The listener resubscribes on open, relays messages to handlers on the main thread, and
 * on failure schedules a reconnect on the main Handler. Connection fields change under the Rt
 * monitor. Listener callbacks compare their socket with the current one so that stale sockets
 * leave state alone. logicalChannel folds server and public names back to the registration key, so
 * the key looked up on dispatch is the one used to subscribe.
 */
package cc.teldatro.stocklibs

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 实时行情 WebSocket 客户端：登录用户用票据（token + channel）连接，未登录走公开匿名频道。
 *
 * 频道：room:quotes 合流、room:quote:{no} 单股；匿名模式下映射为 room:public:quotes / room:public:quote:{no}，
 * room:sectors 始终映射为 room:public:sectors。
 *
 * 断线按指数退避重连；连上后重订阅已注册频道。注册表为单例，reset() 关闭连接。
 */
object Rt {
    /**
     * A JVM system property can override the anonymous endpoint.
     */
    private val PUBLIC_URL: String = System.getProperty("stocklibs.rt", "wss://quotes.example/realtime/v1/ws")
    private const val PUBLIC_CHANNEL = "room:public:quotes"
    private const val PUBLIC_SECTOR_CHANNEL = "room:public:sectors"
    private val main = Handler(Looper.getMainLooper())

    // 连接状态（Compose 可观察），在主线程由连接生命周期写入。
    var live: Boolean by mutableStateOf(false); private set

    private const val SECTOR_CHANNEL = "room:sectors"

    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // WS 长连接长读（0 = 无限）
        .pingInterval(25, TimeUnit.SECONDS)    // 25s ping 保活
        .build()

    private var socket: WebSocket? = null
    private var ready = false          // 已连接：可发 subscribe/unsubscribe
    /**
     * Set from connect() until open, failure or close; stops on() from starting a second
     * connection while one is in progress.
     */
    private var connecting = false
    /**
     * Counts consecutive reconnect attempts and feeds the backoff; cleared on open and in reset().
     */
    private var retry = 0
    private var wsBase = ""            // 票据返回的连接地址
    private var token = ""
    private var baseChannel = "room:quotes" // 连接地址里已带的频道
    /**
     * Recomputed on every connect from whether a ticket was obtained; it changes what
     * effectiveChannel maps to.
     */
    private var publicMode = false

    /**
     * Keys are logical channels. Insertion order decides the order of resubscription in onOpen.
     */
    private val handlers = LinkedHashMap<String, MutableList<(JSONObject) -> Unit>>()

    /** 订阅频道；返回退订闭包。 */
    @Synchronized
    fun on(channel: String, handler: (JSONObject) -> Unit): () -> Unit {
        val ch = logicalChannel(channel)
        // A channel with no mapping in the current mode is not registered, and the caller gets a
        // no-op unsubscribe.
        if (effectiveChannel(ch) == null) return {}
        handlers.getOrPut(ch) { mutableListOf() }.add(handler)
        // While a connection is pending, the handler is only stored; onOpen subscribes it.
        if (socket == null && !connecting) {
            connect()
        } else if (ready) {
            sendSubscribe(ch)
        }
        return {
            // The channel is dropped, and unsubscribed on the wire, only when its last handler is
            // removed.
            val removed = synchronized(this) {
                val list = handlers[ch]
                list?.remove(handler)
                if (list?.isEmpty() == true) {
                    handlers.remove(ch)
                    true
                } else false
            }
            if (removed && ready) sendUnsubscribe(ch)
        }
    }

    @Synchronized
    private fun connect() {
        connecting = true
        // 登录用户用票据连接；未登录走公开匿名频道。
        val ticket = Api.rtTicket()
        // A null ticket selects anonymous mode.
        publicMode = ticket == null
        // 含鉴权 query 的完整连接地址
        val wsUrl = if (ticket != null) {
            wsBase = ticket.first
            token = ticket.second
            baseChannel = "room:quotes"
            // Channel and token are URL-encoded into the query; for example "room:quotes" becomes
            // "room%3Aquotes".
            val path = java.net.URLEncoder.encode(baseChannel, "UTF-8")
            val appToken = java.net.URLEncoder.encode(token, "UTF-8")
            "$wsBase?token=$appToken&channel=$path"
        } else {
            baseChannel = PUBLIC_CHANNEL
            val path = java.net.URLEncoder.encode(PUBLIC_CHANNEL, "UTF-8")
            "$PUBLIC_URL?appid=${Api.APPID}&channel=$path"
        }
        // The new socket is stored while the lock is still held, so its callbacks, which lock Rt,
        // see it as current.
        socket = client.newWebSocket(Request.Builder().url(wsUrl).build(), listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            // One listener serves every socket: a socket that reset() or a newer connect replaced
            // is closed here and must not touch the current connection's state.
            if (synchronized(this@Rt) { webSocket !== socket }) { webSocket.close(1000, null); return }
            retry = 0
            // The keys are copied so that the sends happen outside the lock.
            val channels = synchronized(this@Rt) { handlers.keys.toList() }
            channels.forEach {
                // 连接地址已带基础频道，跳过以免重复订阅。
                effectiveChannel(it)?.takeIf { ch -> ch != baseChannel }?.let { ch ->
                    webSocket.send("""{"type":"subscribe","channel":"$ch"}""")
                }
            }
            synchronized(this@Rt) {
                ready = true
                connecting = false
            }
            // live is Compose state, so it is written on the main thread.
            main.post { live = true }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not valid JSON is dropped without notice.
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (msg.optString("type")) {
                "message" -> {
                    // Maps server names back to the registration key; for example
                    // "room:public:quote:1" becomes "room:quote:1".
                    val channel = logicalChannel(msg.optString("channel"))
                    val body = msg.optJSONObject("data") ?: return
                    // The list is copied under the lock so that handlers run on the main thread
                    // without racing register or unregister calls.
                    val hs = synchronized(this@Rt) { handlers[channel]?.toList() }.orEmpty()
                    if (hs.isEmpty()) return
                    main.post { hs.forEach { it(body) } }
                }
                "error" -> Unit // 错误消息忽略
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            // Clears the current socket so that a reconnect or on() can connect again. Sockets
            // that are no longer current are ignored.
            synchronized(this@Rt) { if (webSocket !== socket) return; socket = null; ready = false; connecting = false }; main.post { live = false }; scheduleReconnect()
        }

        // Answers a server close with the normal close code 1000.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A clean close clears state but, unlike failure, does not schedule a reconnect.
            synchronized(this@Rt) { if (webSocket !== socket) return; socket = null; ready = false; connecting = false }; main.post { live = false }
        }
    }

    /** 仍有订阅时按指数退避重连（2s 起，最长 30s）。 */
    private fun scheduleReconnect() {
        // No reconnect is made while nothing is subscribed.
        if (synchronized(this) { handlers.isEmpty() }) return
        // The delay doubles with each attempt: retry 0 gives 2s, 1 gives 4s, 2 gives 8s, 3 gives
        // 16s, and 4 or more would give 32s, which is capped at 30s.
        val delay = (2_000L shl minOf(retry, 4)).coerceAtMost(30_000L)
        retry++
        main.postDelayed({ synchronized(this) { if (socket == null && handlers.isNotEmpty()) connect() } }, delay)
    }

    /**
     * Does nothing when there is no socket; errors while sending are swallowed.
     */
    private fun send(text: String) { runCatching { socket?.send(text) } }

    private fun logicalChannel(channel: String): String {
        // An "app-" prefix is cut at the first colon; for example "app-x:room:public:quotes"
        // becomes "room:public:quotes" and then "room:quotes". Other names pass through unchanged.
        val suffix = channel.substringAfter(':', channel).takeIf { channel.startsWith("app-") } ?: channel
        return suffix.replaceFirst("room:public:", "room:")
    }

    private fun effectiveChannel(channel: String): String? {
        // Sectors always use the public channel, whatever the mode.
        if (channel == SECTOR_CHANNEL) return PUBLIC_SECTOR_CHANNEL
        if (!publicMode) return channel
        // In anonymous mode, "room:quotes" and "room:quote:{no}" map to their public forms, public
        // names pass through unchanged, and anything else has no mapping.
        return when {
            channel == "room:quotes" -> PUBLIC_CHANNEL
            channel.startsWith("room:quote:") -> channel.replaceFirst("room:quote:", "room:public:quote:")
            channel.startsWith("room:public:") -> channel
            else -> null
        }
    }

    private fun sendSubscribe(channel: String) {
        // Falls back to the raw name when there is no mapping; double quotes are stripped so the
        // hand-built JSON keeps its shape.
        val ch = (effectiveChannel(channel) ?: channel).replace("\"", "")
        send("""{"type":"subscribe","channel":"$ch"}""")
    }

    private fun sendUnsubscribe(channel: String) {
        val ch = (effectiveChannel(channel) ?: channel).replace("\"", "")
        send("""{"type":"unsubscribe","channel":"$ch"}""")
    }

    /** 关闭 WS 并重置连接状态。 */
    @Synchronized
    fun reset() {
        // Handlers are kept, so the next on() connects again. Callbacks from the closed socket
        // then fail the identity check.
        runCatching { socket?.close(1000, "reset") }
        socket = null; ready = false; connecting = false
        retry = 0; live = false
    }
}
