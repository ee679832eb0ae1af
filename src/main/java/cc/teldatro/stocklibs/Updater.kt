/*
 * Fetches a version manifest, compares it with the running build, and hands an APK to the system
 * DownloadManager and then the installer. check parses the manifest, and hasUpdate keeps it only
 * when versionCode is above Api.APP_BUILD. download and install must get the same fileName, since
 * both resolve it in the public Downloads directory. When install cannot find or launch the file,
 * it opens the fixed latest-package address in a browser instead.
 */
package cc.teldatro.stocklibs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Updater {
    const val VERSION_URL = "https://updates.example/dl/stocklibs/android/version.json"
    data class Info(val versionCode: Int, val versionName: String, val url: String, val notes: String, val latestUrl: String)
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        /**
         * A missing JSON body gives null rather than an exception.
         */
        val j = Api.get("/dl/stocklibs/android/version.json").json ?: return@withContext null
        /**
         * A manifest without "ok" counts as valid; only an explicit false rejects it.
         */
        if (!j.optBoolean("ok", true)) return@withContext null
        val code = j.optInt("versionCode"); val url = j.optString("url")
        /**
         * optInt returns 0 when versionCode is absent, so a manifest without it yields null.
         */
        if (code <= 0 || url.isEmpty()) return@withContext null
        val latest = j.optString("latestUrl").ifEmpty { "https://updates.example/dl/stocklibs/android/stocklibs-native-latest.apk" }
        /**
         * Notes come from notes_json under Api.lang, else from plain "notes"; for example,
         * {"notes_json":{"en":""},"notes":"x"} with lang "en" gives "x".
         */
        Info(code, j.optString("versionName"), url, j.optJSONObject("notes_json")?.optString(Api.lang).orEmpty().ifEmpty { j.optString("notes") }, latest)
    }
    /** 有新版本且 > 当前构建则返回 Info，否则 null */
    suspend fun hasUpdate(): Info? { val i = check() ?: return null; return if (i.versionCode > Api.APP_BUILD) i else null }
    /** 交给系统 DownloadManager 后台下载。返回下载 id（失败 -1）。 */
    fun download(ctx: Context, url: String, fileName: String): Long = try {
        // Any exception, such as a bad URL or an unavailable service, makes the result -1.
        val req = DownloadManager.Request(Uri.parse(url)).setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setMimeType("application/vnd.android.package-archive")
        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
    } catch (e: Exception) { -1L }
    /** 让系统安装器装已下好的 APK；文件不存在或失败时用浏览器打开最新安装包地址。 */
    fun install(ctx: Context, fileName: String): Boolean {
        return try {
            val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (!f.exists()) return openInBrowser(ctx, "https://updates.example/dl/stocklibs/android/stocklibs-native-latest.apk")
            // The authority must match a FileProvider declared for this package, or the call
            // throws and the browser fallback runs.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            // Read permission lets the installer open the content URI, and NEW_TASK allows
            // starting from a non-Activity context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            true
        } catch (_: Exception) { openInBrowser(ctx, "https://updates.example/dl/stocklibs/android/stocklibs-native-latest.apk") }
    }
    fun openInBrowser(ctx: Context, url: String): Boolean = try {
        // Returns false when no app can handle the intent.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: Exception) { false }
}
