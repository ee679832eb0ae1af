/*
 * Wraps one OkHttp client for the app's JSON API and keeps the bearer token, language, skin and a
 * timestamped response cache in one SharedPreferences file. get and post both go through call,
 * which adds the appfrom query parameter, identity headers and the stored token, runs the request
 * synchronously and wraps the outcome in a Res. init must run before anything that touches prefs,
 * or the lateinit access throws. Because execute() blocks, callers have to stay off the main
 * thread. The token is replaced from the X-App-Token response header and cleared on a 401.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 凭证模型（非 cookie）：
 * 每个请求带 `Authorization: Bearer …`；
 * 服务端若轮换 token，通过响应头 `X-App-Token` 回传，立即覆盖本地。
 */
object Api {
    private const val PREF = "stocklibs"
    /**
     * Read once when the object loads; call and image prepend it to relative paths.
     */
    val BASE: String = System.getProperty("stocklibs.api", "https://api.example")
    const val APPID = "YOUR_APP_ID"
    const val APPFROM = "guku"
    private lateinit var prefs: SharedPreferences

    /**
     * Only the first call takes effect; applicationContext keeps the stored preferences from
     * holding on to an Activity.
     */
    fun init(ctx: Context) {
        if (!::prefs.isInitialized) {
            prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
    }

    /** 随请求头上报的版本信息 */
    val APP_VERSION: String = BuildConfig.VERSION_NAME
    val APP_BUILD: Int = BuildConfig.VERSION_CODE
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 当前持有的 app token；空 = 未登录 */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) {
            val e = prefs.edit()
            // Null and "" both remove the key, so the getter returns null and loggedIn is false.
            if (v.isNullOrEmpty()) e.remove("token") else e.putString("token", v)
            e.apply()
        }
    val loggedIn: Boolean get() = !token.isNullOrEmpty()

    /** 界面语言，默认 "cn"；请求体经 body() 带上 lang */
    var lang: String
        get() = prefs.getString("lang", "cn") ?: "cn"
        set(v) {
            prefs.edit().putString("lang", v).apply()
        }

    /**
     * token 失效的全局回调：请求收到 401 且原本已登录时触发。
     * 设为 @Volatile：在 OkHttp 调用线程上读取，可能在其他线程写入。
     */
    @Volatile
    var onNeedLogin: (() -> Unit)? = null

    /** 当前皮肤名，默认 "Ink" */
    var skin: String
        get() = prefs.getString("skin", "Ink") ?: "Ink"
        set(v) {
            prefs.edit().putString("skin", v).apply()
        }

    /**
     * status 0 means the request threw; json is null when the body is blank or not a JSON object.
     * The opt helpers then give "", false or null.
     */
    class Res(val status: Int, val json: JSONObject?) {
        val ok get() = status in 200..299

        fun optString(k: String) = json?.optString(k) ?: ""
        fun optBoolean(k: String) = json?.optBoolean(k) ?: false
        fun optJSONObject(k: String) = json?.optJSONObject(k)
        fun optJSONArray(k: String): JSONArray? = json?.optJSONArray(k)
    }

    fun get(path: String) = call("GET", path, null)
    fun post(path: String, body: JSONObject? = null) = call("POST", path, body)

    private fun call(method: String, path: String, body: JSONObject?): Res {
        // "/a?x=1" becomes "/a?x=1&appfrom=…", while "/a" becomes "/a?appfrom=…".
        val sep = if (path.contains('?')) '&' else '?'
        val rb = Request.Builder()
            .url("$BASE$path${sep}appfrom=$APPFROM")
            .header("Accept", "application/json")
            // 移动端来源标识
            .header("X-App-From", APPFROM)
            .header("X-App-Platform", "android")
            .header("X-App-Version", APP_VERSION)
            .header("X-App-Build", APP_BUILD.toString())
        // app token 走 Bearer 头；登录前为空
        val t = token.orEmpty()
        if (t.isNotEmpty()) rb.header("Authorization", "Bearer $t")
        if (method == "POST") {
            // A null body still sends "{}", so every POST carries a JSON body.
            val payload = body?.toString() ?: "{}"
            rb.post(payload.toRequestBody(jsonType))
        } else {
            rb.get()
        }
        return try {
            client.newCall(rb.build()).execute().use { resp ->
                // 服务端可能轮换 token：覆盖本地凭证
                resp.header("X-App-Token")?.takeIf { it.isNotEmpty() }?.let { token = it }
                val text = resp.body?.string().orEmpty()
                // Text that is not a JSON object gives json = null, but the status code is kept.
                val json = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
                // 401 = token 失效：清掉本地凭证
                if (resp.code == 401) {
                    // This reads the token after any rotation above, so it reflects the header as
                    // well as the stored value.
                    val hadToken = !token.isNullOrEmpty()
                    token = null  // 退回未登录态
                    if (hadToken) onNeedLogin?.invoke()  // 仅原本已登录才提示
                }
                Res(resp.code, json)
            }
        } catch (e: Exception) {
            // Timeouts, IO errors and anything thrown by onNeedLogin all end up here as status 0,
            // with ok false.
            Res(0, null)
        }
    }

    /** 便捷建参：跳过 null 值 */
    fun body(vararg kv: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        // A "lang" pair passed in is overwritten by the stored lang on the next line.
        for ((k, v) in kv) if (v != null) o.put(k, v)
        o.put("lang", lang)  // 每个请求体都带界面语言
        return o
    }

    /**
     * 向服务端申请 rt-ticket（POST /api/app/rt-ticket），
     * 返回实时行情 WebSocket 地址 + 令牌 token；任一为空或请求失败返回 null。
     */
    fun rtTicket(): Pair<String, String>? {
        val r = post("/api/app/rt-ticket", body())  // 带 lang
        val o = r.json
        // Both conditions are needed: an HTTP 2xx status and "ok": true in the body.
        if (o == null || !r.ok || !o.optBoolean("ok")) return null
        val url = o.optString("url")
        val token = o.optString("token")
        if (url.isEmpty() || token.isEmpty()) return null
        return url to token
    }

    /** 拉取图片 bitmap；失败返回 null。
     *  url 可为相对路径（拼在 BASE 后）或绝对 http(s)。 */
    fun image(url: String): Bitmap? {
        // The "http" prefix covers https too; "/img/a.png" becomes BASE + "/img/a.png".
        val full = if (url.startsWith("http")) url else "$BASE$url"
        return try {
            val rb = Request.Builder()
                .url(full)
                .header("X-App-Platform", "android")
                .header("X-App-Version", APP_VERSION)
                .get()
            client.newCall(rb.build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bytes = resp.body?.bytes() ?: return null
                // Returns null when the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 接口缓存：JSON 存入 SharedPreferences，并记录写入时间（秒）。
     * 返回 null = 无缓存 / 已过 maxAgeSec / 解析失败。
     */
    fun cacheGet(key: String, maxAgeSec: Long = 60L * 60 * 6): JSONObject? {
        val s = prefs.getString("cache:$key", null) ?: return null
        // A missing timestamp reads as 0 and counts as no cache.
        if (prefs.getLong("cache:$key:at", 0) <= 0) return null
        // With the default 21600 s, an entry written at 1000 is still returned at 22600, but at
        // 22601 its age of 21601 exceeds the limit and null is returned.
        return if (System.currentTimeMillis() / 1000 - prefs.getLong("cache:$key:at", 0) > maxAgeSec) null
        else runCatching { JSONObject(s) }.getOrNull()
    }

    /**
     * A null json leaves any existing entry untouched; apply() writes asynchronously.
     */
    fun cachePut(key: String, json: JSONObject?) {
        if (json == null) return
        prefs.edit()
            .putString("cache:$key", json.toString())
            .putLong("cache:$key:at", System.currentTimeMillis() / 1000)
            .apply()
    }
}
