// Test replacement server for the app's backend (a stand-in), never a product file.
// One MockWebServer on 127.0.0.1 answers every endpoint the app calls, plus the realtime WebSocket.
// Stand-ins: billing (orders stay unpaid unless a test calls markPaid) and code delivery (codes
// are kept for lastCode and printed to stdout).
package cc.teldatro.stocklibs.stub

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private val lock = Any()
    private var server: MockWebServer? = null
    private var base = ""
    private lateinit var data: JSONObject
    private lateinit var mk: StubMarket
    private lateinit var us: StubUsers
    private var tabs = JSONArray()
    private var versionCode = 0
    private val sessions = CopyOnWriteArrayList<Session>()

    /** Starts once (per class loader) on 127.0.0.1 and a free port; sets stocklibs.api and stocklibs.rt. */
    fun start(): String = synchronized(lock) {
        if (server != null) return base
        val f = File("stubs/data.json")
        require(f.exists()) { "stub data not found: ${f.absolutePath} (run from the project root)" }
        data = JSONObject(f.readText())
        seed()
        val s = MockWebServer()
        s.dispatcher = Disp
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${s.port}"
        System.setProperty("stocklibs.api", base)
        System.setProperty("stocklibs.rt", base.replaceFirst("http", "ws") + "/realtime/v1/ws")
        server = s
        base
    }

    fun stop(): Unit = synchronized(lock) { server?.shutdown(); server = null }

    /** Re-seeds all state from the data file: users, tokens, codes, orders, prices, tabs, version. */
    fun reset(): Unit = synchronized(lock) { seed() }

    private fun seed() {
        mk = StubMarket(data)
        us = StubUsers(data, mk)
        tabs = JSONArray(data.getJSONObject("app_config").getJSONArray("tabs").toString())
        versionCode = data.getJSONObject("version").getInt("versionCode")
    }

    /** The last code sent to account (phone or e-mail) for scene login|register|reset. */
    fun lastCode(account: String, scene: String = "login"): String? = synchronized(lock) { us.codes["${account.trim().lowercase()}|$scene"] }

    fun revoke(token: String): Unit = synchronized(lock) { us.tokens.remove(token); Unit }
    fun revokeAll(): Unit = synchronized(lock) { us.tokens.clear(); us.tickets.clear() }

    /** The only way an order becomes paid; applies its effect (points, membership, subscription). */
    fun markPaid(orderNo: String): Boolean = synchronized(lock) { us.markPaid(orderNo) }
    fun lastOrderNo(): String? = synchronized(lock) { us.orders.keys.lastOrNull() }

    /** Creates the account (or resets its password) and returns a fresh token for it. */
    fun createUser(account: String, password: String = "secret123"): String = synchronized(lock) { us.ensureUser(account, password) }

    /** Moves code's last price by pct percent and pushes to the channels that carry it; returns the new last. */
    fun movePrice(code: String, pct: Double): Double = synchronized(lock) {
        val s = mk.find(code) ?: error("unknown code $code")
        val p = mk.move(s, pct)
        us.matchPending(s.code)
        push("room:quote:${s.code}", listOf(quoteData(s)))
        push("room:quotes", listOf(if (s.isIndex) idxData() else topData()))
        if (mk.sectors().any { s.code in it.optJSONArray("members").strs() }) push("room:sectors", listOf(secData()))
        p
    }

    /** Replaces the tab config with a JSON array of {id,label,icon}. */
    fun setTabs(tabsJson: String): Unit = synchronized(lock) { tabs = JSONArray(tabsJson); Unit }
    fun setVersionCode(n: Int): Unit = synchronized(lock) { versionCode = n }

    // ---- HTTP
    private object Disp : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            val path = url.encodedPath
            return try {
                when {
                    path.startsWith("/realtime/v1/ws") -> upgrade(path, url)
                    path.startsWith("/media/avatar/") -> synchronized(lock) { us.avatar(path) }?.let {
                        MockResponse().setHeader("Content-Type", it.avatarMime).setBody(Buffer().write(it.avatarBytes!!))
                    } ?: MockResponse().setResponseCode(404)
                    path.startsWith("/dl/stocklibs/android/") && path.endsWith(".apk") -> MockResponse()
                        .setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(Buffer().write(("PK\u0003\u0004stand-in apk " + path).toByteArray()))
                    path == "/pay/checkout" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><body><h1>Billing stand-in</h1><p>Order ${url.queryParameter("no")}: waiting. This stand-in takes no payment.</p></body></html>")
                    else -> {
                        val text = request.body.readUtf8()
                        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
                        val r = synchronized(lock) { route(Call(request.method ?: "GET", path, url, body, base, token)) }
                        MockResponse().setResponseCode(r.status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(r.json.toString())
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MockResponse().setResponseCode(500).setBody(obj("ok" to false, "message" to e.toString()).toString())
            }
        }
    }

    private fun ok(vararg kv: Pair<String, Any?>) = Reply(200, obj("ok" to true, *kv))

    private fun route(c: Call): Reply {
        val lang = c.lang
        us.auth(c)?.let { return it }
        us.handle(c)?.let { return it }
        val sec = { (mk.find(c.q("code")) ?: mk.find(c.q("market"), c.q("symbol"))) }
        return when (c.path) {
            "/api/app/config" -> {
                val cf = data.getJSONObject("app_config")
                ok("config" to obj("tabs" to arr(tabs.objs().map { t -> obj("id" to t.optString("id"), "icon" to t.optString("icon"),
                    "label" to pick(t.optJSONObject("label_json"), lang, t.optString("label"))) }),
                    "center_style" to cf.optString("center_style", "flat"), "sizes" to cf.optJSONObject("sizes")))
            }
            "/dl/stocklibs/android/version.json" -> {
                val v = data.getJSONObject("version")
                ok("versionCode" to versionCode, "versionName" to v.optString("versionName"), "url" to "$base/dl/stocklibs/android/${v.optString("apk")}",
                    "latestUrl" to "$base/dl/stocklibs/android/${v.optString("latest_apk")}", "notes" to pick(v.optJSONObject("notes_json"), lang, v.optString("notes")),
                    "notes_json" to v.optJSONObject("notes_json"))
            }
            "/api/app/home" -> {
                val rows = c.qi("rows", 8).coerceIn(3, 30)
                val board = c.q("board") ?: c.q("market") ?: ""
                ok("indices" to arr(mk.indices.map { mk.row(it, lang) }), "gainers" to arr(mk.ranked(board, true).take(rows).map { mk.row(it, lang) }),
                    "losers" to arr(mk.ranked(board, false).take(rows).map { mk.row(it, lang) }),
                    "sectors" to arr(mk.sectors().map { mk.sectorJson(it, lang) }), "news" to arr(mk.news(lang, 5)), "ts" to System.currentTimeMillis())
            }
            "/api/app/list" -> {
                val key = c.q("sort").orEmpty().ifEmpty { "pct" }
                val desc = c.q("order") != "asc"
                val size = c.qi("size", 20).coerceIn(1, 100)
                val page = c.qi("page", 1).coerceAtLeast(1)
                val rows = mk.ranked(c.q("board").orEmpty(), true).map { mk.row(it, lang) }
                val num = rows.firstOrNull()?.opt(key) is Number
                val sorted = if (key in setOf("code", "symbol", "name")) rows.sortedBy { it.optString(key) }
                    else rows.sortedBy { it.optDouble(if (num) key else "pct") }
                val all = if (desc) sorted.reversed() else sorted
                ok("items" to arr(all.drop((page - 1) * size).take(size)), "total" to all.size, "page" to page, "size" to size,
                    "pages" to (all.size + size - 1) / size, "has_more" to (page * size < all.size), "sort" to key, "order" to if (desc) "desc" else "asc")
            }
            "/api/app/market" -> {
                val scope = c.q("scope").orEmpty()
                val limit = c.qi("limit", 60).coerceIn(1, 200)
                val stocks = mk.ranked(if (scope in setOf("sh", "sz", "gem", "bse")) scope else "", true)
                val items = when (scope) {
                    "index", "indices" -> mk.indices.map { mk.row(it, lang) }
                    "sector", "sectors" -> mk.sectors().map { mk.sectorJson(it, lang) }.sortedByDescending { it.optDouble("pct") }
                    else -> stocks.map { mk.row(it, lang) }
                }
                ok("scope" to scope, "items" to arr(items.take(limit)), "indices" to arr(mk.indices.map { mk.row(it, lang) }),
                    "stats" to obj("up" to stocks.count { it.pct > 0 }, "down" to stocks.count { it.pct < 0 }, "flat" to stocks.count { it.pct == 0.0 }, "total" to stocks.size))
            }
            "/api/quotes/quote" -> sec()?.let { Reply(200, mk.quote(it, lang).put("ok", true)) } ?: Reply(404, obj("ok" to false, "message" to us.tx("not_found", lang)))
            "/api/quotes/minute" -> sec()?.let { Reply(200, mk.minute(it)) } ?: Reply(404, obj("ok" to false, "message" to us.tx("not_found", lang)))
            "/api/quotes/bars" -> {
                val s = sec() ?: return Reply(404, obj("ok" to false, "message" to us.tx("not_found", lang)))
                val period = c.q("period").orEmpty().ifEmpty { "day" }
                ok("code" to s.code, "period" to period, "bars" to arr(mk.bars(s, period).takeLast(c.qi("limit", 120).coerceIn(1, 1000)).map { it.json() }))
            }
            "/api/quotes/search" -> {
                val q = c.q("q").orEmpty().trim().lowercase()
                val hits = if (q.isEmpty()) emptyList() else mk.secs.values.filter { s ->
                    s.code.contains(q) || s.name.lowercase().contains(q) || s.name(lang).lowercase().contains(q)
                }.sortedBy { if (it.isIndex) 1 else 0 }
                ok("q" to q, "items" to arr(hits.take(20).map { mk.row(it, lang).put("type", if (it.isIndex) "index" else "stock") }))
            }
            "/api/quotes/news" -> ok("items" to arr(mk.news(lang, c.qi("limit", 30))))
            "/api/quotes/news/detail" -> mk.newsItem(c.q("id").orEmpty(), lang)?.let { ok("item" to it) } ?: us.fail(c, "not_found", 404)
            "/api/quotes/announcements" -> ok("items" to arr(mk.anns(c.q("code").orEmpty()).take(c.qi("limit", 12)).map {
                obj("id" to it.optString("id"), "code" to it.optString("code"), "title" to it.optString("title"), "date" to it.optString("date"), "type" to it.optString("type")) }))
            "/api/quotes/announcement" -> mk.ann(c.q("id").orEmpty())?.let {
                ok("item" to obj("id" to it.optString("id"), "code" to it.optString("code"), "title" to it.optString("title"), "date" to it.optString("date"), "content" to it.optString("content")))
            } ?: us.fail(c, "not_found", 404)
            "/api/sector" -> {
                val s = mk.sector(c.q("code").orEmpty()) ?: return us.fail(c, "not_found", 404)
                val j = mk.sectorJson(s, lang)
                val m = mk.members(s)
                ok("sector" to j, "stats" to obj("up" to j.optInt("up"), "down" to j.optInt("down"), "flat" to m.count { it.pct == 0.0 }, "avg_pct" to j.optDouble("pct")),
                    "members" to arr(m.sortedByDescending { it.pct }.map { mk.row(it, lang) }))
            }
            "/api/sectors/bars" -> {
                val s = mk.sector(c.q("code").orEmpty()) ?: return us.fail(c, "not_found", 404)
                val period = c.q("period").orEmpty().ifEmpty { "day" }
                ok("code" to s.optString("code"), "period" to period, "bars" to arr(mk.sectorBars(s, period).takeLast(c.qi("limit", 120).coerceIn(1, 1000)).map { it.json() }))
            }
            "/api/formula-marks" -> {
                val s = sec() ?: return us.fail(c, "not_found", 404)
                ok("code" to s.code, "marks" to mk.marks(s, c.qi("hold", 5).coerceIn(1, 60), lang))
            }
            "/api/app/formulas" -> {
                val u = us.userOf(c.token)
                val l = mk.formulas().map { us.formulaJson(it, lang, u) }
                val key = when (c.q("sort")) { "hits" -> "latest_hit_count"; "subscribers" -> "subscribers"; else -> "forward_ret" }
                ok("items" to arr(l.sortedByDescending { it.optDouble(key).takeIf { d -> !d.isNaN() } ?: Double.NEGATIVE_INFINITY }), "sort" to key)
            }
            "/api/app/formula" -> {
                val f = us.anyFormula(c.q("code").orEmpty()) ?: return us.fail(c, "not_found", 404)
                val u = us.userOf(c.token)
                val last = mk.dates.size - 1
                val hits = if (f.has("rule")) mk.latestHits(f).map { us.hitJson(it.first, it.second, lang, it.second == last) } else emptyList()
                val limited = u == null || !u.member()
                val shown = if (limited) hits.take(3) else hits
                ok("formula" to us.formulaJson(f, lang, u), "hits" to arr(shown), "total_hits" to hits.size, "preview_limited" to limited,
                    "preview_notice" to if (limited) us.tx("preview_notice", lang, "n" to shown.size, "total" to hits.size) else "",
                    "trading" to true, "subscribed" to (u != null && f.optString("code") in u.subs))
            }
            "/api/app/formula/history-hits" -> {
                val f = us.anyFormula(c.q("code").orEmpty()) ?: return us.fail(c, "not_found", 404)
                val u = us.userOf(c.token)
                // Not a member: the latest hits that /api/app/formula holds back stay out of the history too.
                val h = if (!f.has("rule")) emptyList() else if (u == null || !u.member()) mk.hitList(f) - mk.latestHits(f).toSet() else mk.hitList(f)
                ok("code" to f.optString("code"), "total" to h.size, "items" to arr(h.take(c.qi("limit", 400).coerceIn(1, 2000)).map {
                    us.hitJson(it.first, it.second, lang, false).put("ret", mk.ret(it.first, it.second, 5) ?: JSONObject.NULL) }))
            }
            "/api/app/formula/stat-matrix" -> {
                val f = us.anyFormula(c.q("code").orEmpty()) ?: return us.fail(c, "not_found", 404)
                ok("code" to f.optString("code"), "batches" to if (f.has("rule")) mk.statMatrix(f, lang) else JSONArray())
            }
            "/api/app/member/plans" -> {
                val u = us.userOf(c.token)
                ok("membership" to (u?.let { us.membershipJson(it, lang) }), "tiers" to arr(data.optJSONArray("member_tiers").objs().map { t ->
                    val perks = t.optJSONObject("perks_json")
                    obj("tier" to t.optString("tier"), "name" to pick(t.optJSONObject("name_json"), lang, t.optString("tier")),
                        "perks" to (perks?.optJSONArray(lang) ?: perks?.optJSONArray("en") ?: perks?.optJSONArray("cn") ?: JSONArray()),
                        "plans" to arr(t.optJSONArray("plans").objs().map { p -> obj("cycle" to p.optString("cycle"),
                            "name" to pick(p.optJSONObject("name_json"), lang, p.optString("cycle")), "price_cny" to p.optDouble("price_cny"), "days" to p.optInt("days")) }))
                }))
            }
            "/api/app/points/packages" -> ok("items" to arr(data.optJSONArray("point_packages").objs().map { p ->
                obj("id" to p.optInt("points"), "points" to p.optInt("points"), "bonus" to p.optInt("bonus"), "price_cny" to p.optDouble("price_cny")) }))
            else -> Reply(404, obj("ok" to false, "message" to us.tx("not_found", lang)))
        }
    }

    // ---- realtime
    private class Session(val public: Boolean) {
        @Volatile var ws: WebSocket? = null
        val channels = CopyOnWriteArraySet<String>()
    }

    private fun logical(ch: String) = ch.replaceFirst("room:public:", "room:")

    private fun upgrade(path: String, url: HttpUrl): MockResponse {
        val public = path == "/realtime/v1/ws"
        if (!public && path != "/realtime/v1/ws/app") return MockResponse().setResponseCode(404)
        if (!public && synchronized(lock) { us.ticketUser(url.queryParameter("token")) } == null) return MockResponse().setResponseCode(401)
        val s = Session(public)
        val first = url.queryParameter("channel")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                s.ws = webSocket
                sessions.add(s)
                if (!first.isNullOrEmpty()) subscribe(s, first)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (m.optString("type")) {
                    "subscribe" -> subscribe(s, m.optString("channel"))
                    "unsubscribe" -> s.channels.remove(m.optString("channel"))
                    "ping" -> webSocket.send("""{"type":"pong"}""")
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sessions.remove(s); webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sessions.remove(s) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sessions.remove(s) }
        })
    }

    private fun subscribe(s: Session, ch: String) = synchronized(lock) {
        val snap = snapshot(logical(ch))
        if (snap == null || (s.public && !ch.startsWith("room:public:"))) {
            s.ws?.send(obj("type" to "error", "channel" to ch, "message" to "unknown or forbidden channel").toString())
            return@synchronized
        }
        s.channels.add(ch)
        snap.forEach { send(s, ch, it) }
    }

    private fun snapshot(l: String): List<JSONObject>? = when {
        l == "room:quotes" -> listOf(idxData(), topData())
        l == "room:sectors" -> listOf(secData())
        l.startsWith("room:quote:") -> mk.find(l.removePrefix("room:quote:"))?.let { listOf(quoteData(it)) }
        else -> null
    }

    private fun send(s: Session, ch: String, d: JSONObject) { s.ws?.send(obj("type" to "message", "channel" to ch, "data" to d).toString()) }

    private fun push(l: String, ds: List<JSONObject>) {
        for (s in sessions) for (ch in s.channels) if (logical(ch) == l) ds.forEach { send(s, ch, it) }
    }

    private fun now() = System.currentTimeMillis()
    private fun quoteData(s: Sec) = mk.quote(s, "cn").put("k", "q").put("ts", now())
    private fun idxData() = obj("k" to "idx", "ts" to now(), "items" to arr(mk.indices.map { obj("code" to it.code, "name" to it.name, "last" to it.last, "pct" to it.pct, "change" to r2(it.last - it.prevClose)) }))
    private fun topData(): JSONObject {
        val rows = { b: String, up: Boolean -> arr(mk.ranked(b, up).take(10).map { mk.row(it, "cn") }) }
        return obj("k" to "top", "ts" to now(), "ranked" to true, "items" to rows("", true), "itemsDown" to rows("", false),
            "byMarket" to obj("sh" to rows("sh", true), "sz" to rows("sz", true), "gem" to rows("gem", true), "bse" to rows("bse", true)))
    }
    private fun secData() = obj("k" to "sec", "ts" to now(), "items" to arr(mk.sectors().map { sj ->
        val j = mk.sectorJson(sj, "cn")
        obj("g" to j.optString("group"), "c" to j.optString("code"), "n" to j.optString("name"), "p" to j.optDouble("pct"), "a" to j.optDouble("amount"))
    }))
}
