package cc.teldatro.stocklibs

import android.content.Context

/**
 * Runs one update check and reports the outcome through toasts, offering the update only when the
 * build is newer.
 */
suspend fun checkAppUpdate(nav: Nav, lang: String, ctx: Context) {
  val info = Updater.check()
  if (info == null) { nav.toast(L.get("loadFail", lang)); return }
  // Equal build numbers count as up to date, so only a strictly higher versionCode offers an
  // update.
  if (info.versionCode <= Api.APP_BUILD) { nav.toast(L.get("upToDate", lang)); return }
  nav.toast(L.get("newVersion", lang) + " " + info.versionName)
  AppUpdate.ask(ctx, nav, lang, info)
}
