// Test replacement server for the app's backend (a stand-in), never a product file.
// Auth (codes, tokens) and per-user state: watchlist, account, messages, points, orders, formulas, sim.
package cc.teldatro.stocklibs.stub

import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONObject

/**
 * Keeps every account, one-time code, API token, realtime ticket, payment order and simulated
 * portfolio in memory, built from the data JSON and the market object passed in. `auth` and
 * `handle` each return null for a path they do not serve, so a caller can try them in turn;
 * `handle` answers 401 unless the call's token maps to a known user. Orders from `newOrder` change
 * nothing until `markPaid` applies their effect, and it applies it only once. A simulated order
 * fills at once when it has no limit or its limit crosses the last price; otherwise it stays
 * pending until `matchPending` sees the last price cross it.
 */
internal class Call(val method: String, val path: String, val url: okhttp3.HttpUrl, val body: JSONObject, val base: String, val token: String?) {
    fun q(n: String): String? = url.queryParameter(n)
    fun qi(n: String, def: Int) = q(n)?.toIntOrNull() ?: def
    val lang = q("lang") ?: body.optString("lang").ifEmpty { "cn" }
}

internal class Reply(val status: Int, val json: JSONObject)

internal class User(val id: Int, var phone: String?, var email: String?, var password: String, var nickname: String) {
    var avatar = ""
    var avatarBytes: ByteArray? = null
    var avatarMime = "image/png"
    var points = 0
    val pointRecords = ArrayList<JSONObject>()
    var tier: String? = null
    var expires: LocalDate? = null
    val watch = LinkedHashSet<String>()
    val subs = LinkedHashSet<String>()
    val favs = LinkedHashSet<String>()
    val likes = LinkedHashSet<String>()
    val comments = ArrayList<JSONObject>()
    val messages = ArrayList<Msg>()
    val formulas = LinkedHashMap<String, JSONObject>()   // submitted by this user
    fun member() = tier != null && expires != null && !expires!!.isBefore(LocalDate.now())
}

internal class Msg(val id: Int, val title: JSONObject, val body: JSONObject, val at: String) { var read = false }

internal class Order(val no: String, val userId: Int, val kind: String, val title: JSONObject, val amount: Double, val effect: JSONObject, val at: String) {
    var paidAt: String? = null
}

internal class Pos(val code: String, var qty: Int, var cost: Double)
internal class SimOrder(val id: String, val code: String, val side: String, val qty: Int, val price: Double?, val date: String) {
    var status = "pending"
    var filled: Double? = null
}
internal class Portfolio(val id: String, val userId: Int, val name: String, val capital: Double, val maxPositions: Int) {
    var cash = capital
    val positions = LinkedHashMap<String, Pos>()
    val orders = ArrayList<SimOrder>()
}

internal class StubUsers(private val data: JSONObject, private val mk: StubMarket) {
    private val rnd = SecureRandom()
    private val users = ArrayList<User>()
    val codes = HashMap<String, String>()          // "account|scene" -> code
    val tokens = HashMap<String, Int>()            // api token -> user id
    val tickets = HashMap<String, Int>()           // realtime ticket token -> user id
    val orders = LinkedHashMap<String, Order>()
    private val usedRedeem = HashSet<String>()
    val sims = ArrayList<Portfolio>()
    private var seq = 0
    private val texts = data.optJSONObject("texts") ?: JSONObject()

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    private fun next() = ++seq
    private fun hex(n: Int) = (1..n).joinToString("") { "%02x".format(rnd.nextInt(256)) }

    /** A text from data.json's texts in lang, with {name} placeholders filled. */
    fun tx(key: String, lang: String, vararg vars: Pair<String, Any?>): String =
        vars.fold(pick(texts.optJSONObject(key), lang, key)) { s, (k, v) -> s.replace("{$k}", v.toString()) }

    /** The same text in every language the data file has for it. */
    private fun txAll(key: String, vararg vars: Pair<String, Any?>) = JSONObject().apply {
        texts.optJSONObject(key)?.keys()?.forEach { l -> put(l, tx(key, l, *vars)) }
    }

    private fun ok(vararg kv: Pair<String, Any?>) = Reply(200, obj("ok" to true, *kv))
    fun fail(c: Call, key: String, status: Int = 200) = Reply(status, obj("ok" to false, "message" to tx(key, c.lang)))
    fun needLogin(c: Call) = Reply(401, obj("ok" to false, "error" to "NEED_LOGIN", "message" to tx("need_login", c.lang)))

    fun userOf(token: String?) = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }
    private fun byAccount(a: String) = users.firstOrNull { it.phone == a || it.email == a.lowercase() }

    fun issueCode(account: String, scene: String): String {
        val code = "%06d".format(rnd.nextInt(1_000_000))
        codes["$account|$scene"] = code
        println("[stub] code for $account ($scene): $code")
        return code
    }

    fun newUser(account: String, password: String, nickname: String): User {
        val isMail = account.contains("@")
        val u = User(next(), if (isMail) null else account, if (isMail) account.lowercase() else null, password,
            nickname.ifBlank { if (isMail) account.substringBefore("@") else tx("user_prefix", "cn") + account.takeLast(4) })
        val seed = data.optJSONObject("new_user") ?: JSONObject()
        addPoints(u, seed.optInt("points"), "reason_signup")
        u.watch += seed.optJSONArray("watchlist").strs()
        u.subs += seed.optJSONArray("subscriptions").strs()
        u.favs += seed.optJSONArray("favorites").strs()
        u.likes += seed.optJSONArray("likes").strs()
        seed.optJSONArray("comments").objs().forEach { u.comments.add(JSONObject(it.toString())) }
        seed.optJSONArray("messages").objs().forEach { u.messages.add(Msg(next(), it.optJSONObject("title_json") ?: JSONObject(), it.optJSONObject("body_json") ?: JSONObject(), now())) }
        users.add(u)
        return u
    }

    fun ensureUser(account: String, password: String): String {
        val a = account.trim().let { if (it.contains("@")) it.lowercase() else it }
        val u = byAccount(a) ?: newUser(a, password, "")
        u.password = password
        return login(u)
    }

    fun login(u: User): String = hex(16).also { tokens[it] = u.id }

    private fun addPoints(u: User, n: Int, reason: String) {
        if (n == 0) return
        u.points += n
        u.pointRecords.add(0, obj("id" to next(), "delta" to n, "balance" to u.points, "reason_json" to txAll(reason), "at" to now()))
    }

    private fun extend(u: User, tier: String, days: Int) {
        val today = LocalDate.now()
        val from = if (u.tier == tier && u.member()) u.expires!! else today
        u.tier = tier; u.expires = from.plusDays(days.toLong())
    }

    // ---- auth: /auth/send-code, /{phone|email}/{login,register,reset}
    fun auth(c: Call): Reply? {
        val b = c.body
        if (c.path == "/auth/send-code") {
            val phone = b.optString("phone"); val email = b.optString("email").lowercase()
            val account = phone.ifEmpty { email }
            if (phone.isNotEmpty() && !Regex("^1[3-9]\\d{9}$").matches(phone)) return fail(c, "bad_phone")
            if (phone.isEmpty() && !email.contains("@")) return fail(c, "bad_email")
            val scene = b.optString("scene", "login")
            if (scene !in setOf("login", "register", "reset")) return fail(c, "bad_scene")
            if (scene == "register" && byAccount(account) != null) return fail(c, "already_registered")
            if (scene == "reset" && byAccount(account) == null) return fail(c, "no_account")
            issueCode(account, scene)
            return ok("message" to tx("code_sent", c.lang))
        }
        val m = Regex("^/(phone|email)/(login|register|reset)$").find(c.path) ?: return null
        val kind = m.groupValues[1]; val action = m.groupValues[2]
        val account = b.optString(kind).trim().let { if (kind == "email") it.lowercase() else it }
        if (kind == "phone" && !Regex("^1[3-9]\\d{9}$").matches(account)) return fail(c, "bad_phone")
        if (kind == "email" && !account.contains("@")) return fail(c, "bad_email")
        val code = b.optString("code"); val pwd = b.optString("password")
        fun codeOk(scene: String) = code.isNotEmpty() && codes["$account|$scene"] == code
        val existing = byAccount(account)
        when (action) {
            "register" -> {
                if (existing != null) return fail(c, "already_registered")
                if (!codeOk("register")) return fail(c, "code_wrong")
                if (pwd.length < 6) return fail(c, "pwd_short")
                codes.remove("$account|register")
                val u = newUser(account, pwd, b.optString("nickname"))
                return ok("message" to tx("registered", c.lang), "user" to userJson(u))
            }
            "reset" -> {
                if (existing == null) return fail(c, "no_account")
                if (!codeOk("reset")) return fail(c, "code_wrong")
                if (pwd.length < 6) return fail(c, "pwd_short")
                codes.remove("$account|reset")
                existing.password = pwd
                return ok("message" to tx("reset_done", c.lang))
            }
            else -> {
                val u = if (code.isNotEmpty()) {
                    if (!codeOk("login")) return fail(c, "code_wrong")
                    codes.remove("$account|login")
                    existing ?: newUser(account, hex(8), "")   // a code sign-in also signs up
                } else {
                    if (existing == null) return fail(c, "no_account")
                    if (existing.password != pwd) return fail(c, "pwd_wrong")
                    existing
                }
                return ok("token" to login(u), "user" to userJson(u))
            }
        }
    }

    fun userJson(u: User) = obj("id" to u.id, "nickname" to u.nickname, "phone" to u.phone.orEmpty(), "email" to u.email.orEmpty(), "avatar" to u.avatar)

    fun membershipJson(u: User, lang: String): Any {
        if (!u.member()) return JSONObject.NULL
        val t = data.optJSONArray("member_tiers").objs().firstOrNull { it.optString("tier") == u.tier }
        return obj("tier" to u.tier, "name" to pick(t?.optJSONObject("name_json"), lang, u.tier!!), "expires" to u.expires.toString(),
            "days_left" to ChronoUnit.DAYS.between(LocalDate.now(), u.expires))
    }

    // ---- formulas as the lists read them (MineLists.briefFromMine)
    fun formulaJson(f: JSONObject, lang: String, u: User?): JSONObject {
        val code = f.optString("code")
        val ruled = f.has("rule")
        val subs = f.optInt("subscribers") + users.count { code in it.subs }
        val favs = f.optInt("favs") + users.count { code in it.favs }
        val created = f.optString("created").ifEmpty { mk.tradeDate.toString() }
        return obj("code" to code, "name_json" to f.optJSONObject("name_json"), "desc_json" to f.optJSONObject("desc_json"),
            "name" to pick(f.optJSONObject("name_json"), lang, code), "desc" to pick(f.optJSONObject("desc_json"), lang),
            "author" to f.optString("author"), "source" to f.optString("source", "user"),
            "forward_ret" to (if (ruled) mk.forwardRet(f) else null),
            "track_days" to ChronoUnit.DAYS.between(LocalDate.parse(created), mk.tradeDate).coerceAtLeast(0),
            "latest_hit_count" to (if (ruled) mk.latestHits(f).size else 0),
            "counts" to obj("views" to f.optInt("views"), "favs" to favs), "subscribers" to subs,
            "charge_mode" to f.optString("charge_mode", "free"), "price_cny" to f.optDouble("price_cny", 0.0),
            "license_points" to f.optInt("license_points"), "tracking_points_per_day" to f.optInt("tracking_points_per_day"),
            "status" to f.optString("status", "approved"), "subscribed" to (u != null && code in u.subs))
    }

    fun anyFormula(code: String) = mk.formula(code) ?: users.firstNotNullOfOrNull { it.formulas[code] }

    private fun formulaList(codes: Collection<String>, lang: String, u: User) = arr(codes.mapNotNull { anyFormula(it)?.let { f -> formulaJson(f, lang, u) } })

    fun hitJson(code: String, day: Int, lang: String, live: Boolean): JSONObject {
        val s = mk.secs.getValue(code); val b = mk.dayBars(s)
        val close = if (live) s.last else b[day].c
        val pct = if (live) s.pct else r2((b[day].c / b[maxOf(0, day - 1)].c - 1) * 100)
        return obj("market" to s.market, "symbol" to s.symbol, "name" to s.name(lang), "close" to close, "pct" to pct, "date" to mk.dates[day])
    }

    private fun newOrder(c: Call, u: User, kind: String, title: JSONObject, amount: Double, effect: JSONObject): Reply {
        val no = "SL" + mk.tradeDate.toString().replace("-", "") + "%06d".format(next())
        orders[no] = Order(no, u.id, kind, title, r2(amount), effect, now())
        return ok("order_no" to no, "pay_url" to "${c.base}/pay/checkout?no=$no", "amount_cny" to r2(amount), "message" to tx("order_created", c.lang))
    }

    /** The billing stand-in's only way to pay: applies the order's effect once. */
    fun markPaid(no: String): Boolean {
        val o = orders[no] ?: return false
        if (o.paidAt != null) return true
        o.paidAt = now()
        val u = users.firstOrNull { it.id == o.userId } ?: return true
        val e = o.effect
        when (o.kind) {
            "points" -> addPoints(u, e.optInt("points") + e.optInt("bonus"), "reason_recharge")
            "member" -> extend(u, e.optString("tier"), e.optInt("days"))
            "formula" -> u.subs.add(e.optString("code"))
        }
        u.messages.add(0, Msg(next(), txAll("paid_title"), JSONObject().apply {
            o.title.keys().forEach { l -> put(l, tx("paid_body", l, "no" to no, "title" to o.title.optString(l))) }
        }, now()))
        return true
    }

    // ---- sim
    private fun fill(p: Portfolio, o: SimOrder, price: Double) {
        o.status = "filled"; o.filled = price
        val pos = p.positions.getOrPut(o.code) { Pos(o.code, 0, 0.0) }
        if (o.side == "buy") {
            p.cash = r2(p.cash - o.qty * price)
            pos.cost = r2((pos.cost * pos.qty + price * o.qty) / (pos.qty + o.qty)); pos.qty += o.qty
        } else {
            p.cash = r2(p.cash + o.qty * price); pos.qty -= o.qty
            if (pos.qty <= 0) p.positions.remove(o.code)
        }
    }

    /** Fills pending limit orders of code that the last price now crosses. */
    fun matchPending(code: String) {
        val s = mk.secs[code] ?: return
        for (p in sims) for (o in p.orders) {
            if (o.code != code || o.status != "pending" || o.price == null) continue
            if ((o.side == "buy" && s.last <= o.price) || (o.side == "sell" && s.last >= o.price)) fill(p, o, o.price)
        }
    }

    private fun simJson(p: Portfolio) = obj("id" to p.id, "name" to p.name, "capital" to p.capital, "cash" to p.cash,
        "equity" to r2(p.cash + p.positions.values.sumOf { it.qty * mk.secs.getValue(it.code).last }),
        "max_positions" to p.maxPositions, "positions_count" to p.positions.size).also {
        it.put("ret_pct", r2((it.getDouble("equity") / p.capital - 1) * 100))
    }

    private fun simOrder(c: Call, u: User): Reply {
        val b = c.body
        val p = sims.firstOrNull { it.id == b.optString("portfolio_id") && it.userId == u.id } ?: return fail(c, "not_found", 404)
        val side = if (b.optString("side") == "sell") "sell" else "buy"
        val qty = b.optInt("qty")
        if (qty <= 0) return fail(c, "sim_qty")
        val s = mk.find(b.optString("market"), b.optString("symbol"))?.takeIf { !it.isIndex } ?: return fail(c, "sim_unknown_stock")
        val limit = b.optDouble("price", 0.0).takeIf { !it.isNaN() && it > 0 }?.let { r2(it) }
        val pending = p.orders.filter { it.status == "pending" }
        if (side == "buy") {
            val reserved = pending.filter { it.side == "buy" }.sumOf { it.qty * (it.price ?: 0.0) }
            if (qty * (limit ?: s.last) > p.cash - reserved) return fail(c, "sim_cash")
            val held = p.positions.keys + pending.filter { it.side == "buy" }.map { it.code }
            if (s.code !in held && held.size >= p.maxPositions) return fail(c, "sim_max_positions")
        } else {
            val sellable = (p.positions[s.code]?.qty ?: 0) - pending.filter { it.side == "sell" && it.code == s.code }.sumOf { it.qty }
            if (qty > sellable) return fail(c, "sim_position")
        }
        val o = SimOrder("o" + next(), s.code, side, qty, limit, mk.tradeDate.toString())
        p.orders.add(0, o)
        val crosses = limit == null || (side == "buy" && limit >= s.last) || (side == "sell" && limit <= s.last)
        if (crosses) fill(p, o, s.last)
        return ok("order_id" to o.id, "status" to o.status, "message" to tx(if (crosses) "sim_filled" else "sim_pending", c.lang))
    }

    // ---- signed-in endpoints under /api/app/
    private val signedIn = setOf("/api/app/watchlist", "/api/app/watchlist/feed", "/api/app/watchlist/toggle", "/api/app/mine", "/api/app/account",
        "/api/app/profile", "/api/app/password", "/api/app/redeem", "/api/app/avatar", "/api/app/messages", "/api/app/messages/read",
        "/api/app/orders", "/api/app/points", "/api/app/points/recharge", "/api/app/sim", "/api/app/sim/create", "/api/app/sim/order",
        "/api/app/sim/detail", "/api/app/sim/cancel", "/api/app/formula/submit", "/api/app/formula/edit", "/api/app/formula/buy",
        "/api/app/member/buy", "/api/app/rt-ticket", "/api/app/pay/status", "/api/app/pay/url")
    fun handle(c: Call): Reply? {
        if (c.path !in signedIn) return null
        val u = userOf(c.token) ?: return needLogin(c)
        val b = c.body; val lang = c.lang
        return when (c.path) {
            "/api/app/watchlist" -> ok("items" to arr(u.watch.mapNotNull { mk.secs[it] }.map { mk.row(it, lang) }))
            "/api/app/watchlist/toggle" -> {
                val s = mk.find(b.optString("market"), b.optString("symbol")) ?: return fail(c, "not_found")
                val added = if (s.code in u.watch) { u.watch.remove(s.code); false } else { u.watch.add(s.code); true }
                ok("added" to added, "count" to u.watch.size)
            }
            "/api/app/watchlist/feed" -> {
                val out = ArrayList<JSONObject>()
                for (code in u.watch) {
                    val s = mk.secs[code] ?: continue
                    for ((key, up) in listOf("feed_gainers" to true, "feed_losers" to false)) {
                        val rank = mk.ranked("", up).take(5).indexOf(s)
                        if (rank >= 0 && (s.pct > 0) == up) out.add(mk.row(s, lang).put("kind", if (up) "gainers" else "losers").put("rank", rank + 1)
                            .put("title", tx(key, lang, "name" to s.name(lang), "rank" to rank + 1)).put("date", mk.tradeDate.toString()))
                    }
                    for (f in mk.formulas()) if (mk.latestHits(f).any { it.first == code && it.second == mk.dates.size - 1 }) {
                        val fname = pick(f.optJSONObject("name_json"), lang, f.optString("code"))
                        out.add(mk.row(s, lang).put("kind", "formula").put("formula", f.optString("code"))
                            .put("title", tx("feed_formula", lang, "name" to s.name(lang), "formula" to fname)).put("date", mk.tradeDate.toString()))
                    }
                }
                ok("items" to arr(out.take(c.qi("limit", 10))))
            }
            "/api/app/mine" -> ok("formulas" to arr(u.formulas.values.map { formulaJson(it, lang, u) }),
                "subscriptions" to formulaList(u.subs, lang, u), "favorites" to formulaList(u.favs, lang, u), "likes" to formulaList(u.likes, lang, u),
                "comments" to arr(u.comments.map { cm -> obj("formula" to cm.optString("formula"), "name_json" to anyFormula(cm.optString("formula"))?.optJSONObject("name_json"),
                    "body" to cm.optString("body"), "at" to cm.optString("at"), "status" to cm.optString("status")) }))
            "/api/app/account" -> ok("user" to userJson(u), "membership" to membershipJson(u, lang), "points" to obj("balance" to u.points),
                "counts" to obj("watchlist" to u.watch.size, "formulas" to u.formulas.size, "subscriptions" to u.subs.size,
                    "favorites" to u.favs.size, "unread_messages" to u.messages.count { !it.read }))
            "/api/app/profile" -> {
                val nick = b.optString("nickname").trim()
                if (nick.isEmpty() || nick.length > 20) return fail(c, "nick_bad")
                u.nickname = nick
                ok("message" to tx("profile_saved", lang), "user" to userJson(u))
            }
            "/api/app/password" -> when {
                b.optString("old_password") != u.password -> fail(c, "pwd_wrong")
                b.optString("new_password").length < 6 -> fail(c, "pwd_short")
                b.optString("new_password") != b.optString("new_password2") -> fail(c, "pwd_mismatch")
                else -> { u.password = b.optString("new_password"); ok("message" to tx("pwd_changed", lang)) }
            }
            "/api/app/avatar" -> {
                val m = Regex("^data:(image/[a-zA-Z0-9.+-]+);base64,(.+)$", RegexOption.DOT_MATCHES_ALL).find(b.optString("avatar_data")) ?: return fail(c, "avatar_bad")
                val bytes = runCatching { Base64.getMimeDecoder().decode(m.groupValues[2]) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return fail(c, "avatar_bad")
                u.avatarBytes = bytes; u.avatarMime = m.groupValues[1]
                u.avatar = "/media/avatar/${u.id}/${next()}"
                ok("avatar" to u.avatar, "message" to tx("avatar_saved", lang))
            }
            "/api/app/redeem" -> {
                val code = b.optString("code").trim().uppercase()
                val r = data.optJSONArray("redeem_codes").objs().firstOrNull { it.optString("code").uppercase() == code } ?: return fail(c, "redeem_bad")
                if (!usedRedeem.add(code)) return fail(c, "redeem_used")
                if (r.optString("kind") == "member") {
                    extend(u, r.optString("tier"), r.optInt("days"))
                    ok("kind" to "member", "message" to tx("redeem_member", lang, "n" to r.optInt("days")))
                } else {
                    addPoints(u, r.optInt("points"), "reason_redeem")
                    ok("kind" to "points", "points" to r.optInt("points"), "balance" to u.points, "message" to tx("redeem_points", lang, "n" to r.optInt("points")))
                }
            }
            "/api/app/messages" -> ok("items" to arr(u.messages.map { obj("id" to it.id, "title" to pick(it.title, lang), "body" to pick(it.body, lang), "at" to it.at, "read" to it.read) }),
                "unread" to u.messages.count { !it.read })
            "/api/app/messages/read" -> {
                if (b.optInt("all") == 1 || b.optBoolean("all")) u.messages.forEach { it.read = true }
                else (u.messages.firstOrNull { it.id == b.optInt("id", -1) } ?: return fail(c, "not_found")).read = true
                ok("unread" to u.messages.count { !it.read })
            }
            "/api/app/points" -> ok("balance" to u.points, "items" to arr(u.pointRecords.take(c.qi("limit", 50)).map {
                JSONObject(it.toString()).put("reason", pick(it.optJSONObject("reason_json"), lang)).apply { remove("reason_json") } }))
            "/api/app/points/recharge" -> {
                val pk = data.optJSONArray("point_packages").objs().firstOrNull { it.optInt("points") == b.optInt("package") } ?: return fail(c, "not_found")
                newOrder(c, u, "points", txAll("title_points", "n" to pk.optInt("points")), pk.optDouble("price_cny"), pk)
            }
            "/api/app/orders" -> ok("items" to arr(orders.values.filter { it.userId == u.id }.reversed().take(c.qi("limit", 50)).map {
                obj("order_no" to it.no, "kind" to it.kind, "title" to pick(it.title, lang), "amount_cny" to it.amount,
                    "status" to if (it.paidAt != null) "paid" else "unpaid", "paid" to (it.paidAt != null), "created_at" to it.at, "paid_at" to it.paidAt) }))
            "/api/app/member/buy" -> {
                val t = data.optJSONArray("member_tiers").objs().firstOrNull { it.optString("tier") == b.optString("tier") } ?: return fail(c, "not_found")
                val p = t.optJSONArray("plans").objs().firstOrNull { it.optString("cycle") == b.optString("cycle") } ?: return fail(c, "not_found")
                val title = JSONObject().apply { t.optJSONObject("name_json")?.keys()?.forEach { l ->
                    put(l, tx("title_member", l, "tier" to pick(t.optJSONObject("name_json"), l), "plan" to pick(p.optJSONObject("name_json"), l))) } }
                newOrder(c, u, "member", title, p.optDouble("price_cny"), obj("tier" to t.optString("tier"), "days" to p.optInt("days")))
            }
            "/api/app/formula/buy" -> {
                val f = anyFormula(b.optString("code")) ?: return fail(c, "not_found")
                val mode = f.optString("charge_mode", "free")
                if (mode == "free") return fail(c, "free_formula")
                val perCny = data.optDouble("points_per_cny", 10.0)
                val spec = if (b.optString("spec") == "track") "track" else "license"
                val amount = if (spec == "track") f.optInt("tracking_points_per_day") * 30 / perCny
                    else if (mode == "cny") f.optDouble("price_cny") else f.optInt("license_points") / perCny
                val title = JSONObject().apply { texts.optJSONObject("title_formula")?.keys()?.forEach { l ->
                    put(l, tx("title_formula", l, "name" to pick(f.optJSONObject("name_json"), l, f.optString("code")), "spec" to tx("spec_$spec", l))) } }
                newOrder(c, u, "formula", title, amount, obj("code" to f.optString("code"), "spec" to spec))
            }
            "/api/app/formula/submit" -> {
                val code = b.optString("code").trim()
                if (code.isEmpty()) return fail(c, "bad_request")
                if (b.optString("verify_code").isBlank()) return fail(c, "formula_verify")
                if (mk.formula(code) != null || users.any { it !== u && code in it.formulas }) return fail(c, "formula_code_taken")
                val f = u.formulas.getOrPut(code) { obj("code" to code, "source" to "user", "author" to u.nickname, "created" to LocalDate.now().toString()) }
                val name = b.optString("name").ifBlank { f.optJSONObject("name_json")?.let { pick(it, lang) } ?: code }
                f.put("verify_code", b.optString("verify_code")).put("name_json", obj(lang to name)).put("status", "reviewing")
                if (b.has("charge_mode")) f.put("charge_mode", b.optString("charge_mode"))
                if (b.has("license_points")) f.put("license_points", b.optInt("license_points"))
                ok("code" to code, "status" to "reviewing", "message" to tx("formula_submitted", lang))
            }
            "/api/app/formula/edit" -> {
                val f = u.formulas[c.q("code").orEmpty()] ?: return fail(c, "not_found", 404)
                ok("formula" to obj("code" to f.optString("code"), "verify_code" to f.optString("verify_code"), "name" to pick(f.optJSONObject("name_json"), lang),
                    "charge_mode" to f.optString("charge_mode", "free"), "license_points" to f.optInt("license_points"), "status" to f.optString("status")))
            }
            "/api/app/sim" -> ok("items" to arr(sims.filter { it.userId == u.id }.map { simJson(it) }))
            "/api/app/sim/create" -> {
                val name = b.optString("name").trim()
                val capital = b.optDouble("capital", 0.0)
                if (name.isEmpty()) return fail(c, "sim_name")
                if (capital.isNaN() || capital < 10000) return fail(c, "sim_capital")
                val p = Portfolio("p" + next(), u.id, name, r2(capital), b.optInt("max_positions", 5).coerceIn(1, 50))
                sims.add(p)
                ok("id" to p.id, "portfolio" to simJson(p), "message" to tx("sim_created", lang))
            }
            "/api/app/sim/order" -> simOrder(c, u)
            "/api/app/sim/detail" -> {
                val p = sims.firstOrNull { it.id == c.q("id") && it.userId == u.id } ?: return fail(c, "not_found", 404)
                ok("portfolio" to simJson(p), "positions" to arr(p.positions.values.map { pos ->
                    val s = mk.secs.getValue(pos.code)
                    obj("market" to s.market, "symbol" to s.symbol, "name" to s.name(lang), "qty" to pos.qty, "cost" to pos.cost, "last" to s.last) }),
                    "orders" to arr(p.orders.map { o ->
                        val s = mk.secs.getValue(o.code)
                        obj("id" to o.id, "name" to s.name(lang), "trade_date" to o.date, "market" to s.market, "symbol" to s.symbol, "side" to o.side,
                            "qty" to o.qty, "price" to o.price, "filled_price" to o.filled, "status" to o.status) }))
            }
            "/api/app/sim/cancel" -> {
                val p = sims.firstOrNull { it.id == b.optString("portfolio_id") && it.userId == u.id } ?: return fail(c, "not_found", 404)
                val o = p.orders.firstOrNull { it.id == b.optString("order_id") } ?: return fail(c, "not_found", 404)
                if (o.status != "pending") return fail(c, "sim_not_pending")
                o.status = "cancelled"
                ok("message" to tx("sim_cancelled", lang))
            }
            "/api/app/rt-ticket" -> {
                val t = "rt-" + hex(12)
                tickets[t] = u.id
                ok("url" to c.base.replaceFirst("http", "ws") + "/realtime/v1/ws/app", "token" to t, "channel" to "room:quotes")
            }
            "/api/app/pay/status", "/api/app/pay/url" -> {
                val o = orders[c.q("no").orEmpty()]?.takeIf { it.userId == u.id } ?: return fail(c, "not_found", 404)
                if (c.path.endsWith("url")) ok("url" to "${c.base}/pay/checkout?no=${o.no}")
                else ok("no" to o.no, "paid" to (o.paidAt != null), "status" to if (o.paidAt != null) "paid" else "waiting")
            }
            else -> null
        }
    }

    fun avatar(path: String) = users.firstOrNull { it.avatar == path && it.avatarBytes != null }
    fun ticketUser(t: String?) = tickets[t]
}
