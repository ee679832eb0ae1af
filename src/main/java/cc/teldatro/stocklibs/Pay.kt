/*
 * Resolves an order's payment link, opens it in a Custom Tab (or the browser if that fails) and
 * queries payment status. openPay calls link, then open, and reports "waiting" or "failed" through
 * its callback. link and status run their Api requests on the IO dispatcher. Each returned URL
 * passes through abs, which turns server-relative paths into full ones.
 */
package cc.teldatro.stocklibs

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Pay {
    fun abs(url: String): String = if (url.startsWith("http")) url else "https://quotes.example" + url
    /** 打开支付页（Custom Tab，失败则交给浏览器） */
    fun open(ctx: Context, url: String): Boolean {
        val u = abs(url)
        return try {
            val tab = CustomTabsIntent.Builder().setShowTitle(true).build()
            // Android needs NEW_TASK to start an activity from a Context that is not an Activity.
            tab.intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // Returns true once launched; any exception hands the URL to Updater.openInBrowser,
            // and its Boolean becomes the result.
            tab.launchUrl(ctx, Uri.parse(u)); true
        } catch (e: Exception) { Updater.openInBrowser(ctx, u) }
    }
    /** 查询支付状态；ok 为假或无结果时返回 null */
    suspend fun status(orderNo: String): JSONObject? = withContext(Dispatchers.IO) {
        val r = Api.get("/api/app/pay/status?no=${Uri.encode(orderNo)}")
        // Returns the whole JSON only when its "ok" field is true; a missing body or a false "ok"
        // gives null.
        r.json?.takeIf { it.optBoolean("ok") }
    }
    /**
     * 按单号取支付链接；单号为空、请求失败或链接为空时回落 fallback。
     */
    suspend fun link(orderNo: String, fallback: String): String = withContext(Dispatchers.IO) {
        if (orderNo.isEmpty()) return@withContext fallback
        try {
            val r = Api.get("/api/app/pay/url?no=${Uri.encode(orderNo)}")
            val url = r.json?.optString("url").orEmpty()
            // Three things must hold: the HTTP call succeeded, the body says ok, and the URL is
            // non-empty. Otherwise the fallback is returned, as it is when any exception is
            // thrown.
            if (r.ok && r.json?.optBoolean("ok") == true && url.isNotEmpty()) abs(url) else fallback
        } catch (e: Exception) { fallback }
    }
    /**
     * 打开订单的支付页：先按单号取链接（回落 payUrl），再打开；成功报 "waiting"（由对话框轮询），
     * 无链接或打不开报 "failed"。
     */
    suspend fun openPay(ctx: Context, orderNo: String, payUrl: String, onStatus: (String) -> Unit) {
        val url = link(orderNo, fallback = payUrl)
        // An empty URL skips open entirely and reports "failed".
        onStatus(if (url.isNotEmpty() && open(ctx, url)) "waiting" else "failed")
    }
}
