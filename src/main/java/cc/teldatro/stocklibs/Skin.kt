package cc.teldatro.stocklibs

/**
 * 界面皮肤：三套皮，key 为各皮肤的键名。
 */
enum class Skin(val key: String) { Ink("skinInk"), Light("skinLight"), Contrast("skinContrast") }
