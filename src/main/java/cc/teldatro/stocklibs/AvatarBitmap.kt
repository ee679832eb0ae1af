package cc.teldatro.stocklibs

import android.graphics.Bitmap

/**
 * A response without json still calls Api.image, with an empty string.
 */
suspend fun avatarBitmap(res: Api.Res): Bitmap? {
  return Api.image(res.json?.optString("avatar") ?: "")
}
