package cc.teldatro.stocklibs

import androidx.compose.runtime.staticCompositionLocalOf

/** 经 Compose 下发的结构配置；缺省为 AppConf.defaults() */
val LocalAppConf = staticCompositionLocalOf { AppConf.defaults() }
