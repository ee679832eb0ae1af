package cc.teldatro.stocklibs

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickAvatar(
  nav: Nav,
  lang: String,
  ctx: Context,
  uri: Uri,
  onDone: (Bitmap?) -> Unit,
) {
  val ds = withContext(Dispatchers.IO) { readAvatarDataUrl(ctx, uri) }
  if (ds == null) { nav.toast(L.get("loadFail", lang)); return }
  val res = withContext(Dispatchers.IO) { postAvatar(ds) }
  // Success needs res.ok, a json body and json ok true. Otherwise the server message is shown, or
  // loadFail when it is empty.
  if (!res.ok || res.json == null || !res.json.optBoolean("ok")) {
    val msg = res.json?.optString("message") ?: ""
    nav.toast(if (msg.isEmpty()) L.get("loadFail", lang) else msg)
    return
  }
  val bm = withContext(Dispatchers.IO) { avatarBitmap(res) }
  val serverMsg = res.json?.optString("message") ?: ""
  nav.toast(if (serverMsg.isEmpty()) L.get("avatarOk", lang) else serverMsg)
  // Called last, with the new bitmap; the caller stores it and reloads.
  onDone(bm)
}
