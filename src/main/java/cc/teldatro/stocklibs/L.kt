/*
 * Looks up a user-interface text by key and language code, with fallbacks when a text is missing.
 * LANGS fixes the language codes and their order, and L turns that order into the column positions
 * used to read each eight-element text row. The rows live in one map that is assembled once, when
 * L is first used, from nine private section builders. A call to get, the only public member of L,
 * finds the row for the key, finds the column for the language, and then falls back first to the
 * English column and then to the key itself. Adding a language means adding a LANGS entry and
 * putting a new array element at that same position in every row, while EN keeps pointing at the
 * English column.
 */
package cc.teldatro.stocklibs

/** The eight UI languages as (code, native name); the order is also the column order of L's table. */
val LANGS: List<Pair<String, String>> = listOf(
    "cn" to "简体中文",
    "tw" to "繁體中文",
    "jp" to "日本語",
    "en" to "English",
    "de" to "Deutsch",
    "fr" to "Français",
    "es" to "Español",
    "ar" to "العربية",
)

/**
 * UI texts. Each key holds arrayOf(cn, tw, jp, en, de, fr, es, ar). An unknown language or an
 * empty text falls back to English, and an unknown key returns the key itself.
 */
object L {
    // Codes in LANGS order, so a code's index in this list is the array index of its text in every
    // row. For example, "cn" is 0, "en" is 3 and "ar" is 7. Reordering LANGS without reordering
    // every arrayOf silently makes each language show another language's text. Matching is exact
    // and case-sensitive, so "EN" or "zh" are not found here.
    private val CODES = LANGS.map { it.first }
    // Hard-coded column of the English text, used as the fallback in get. It is not derived from
    // CODES, so it stays correct only while "en" remains fourth in LANGS. If "en" moves and this
    // value does not, the fallback reads some other language.
    private const val EN = 3

    // Built from several functions so no single method grows too large.
    private val T: Map<String, Array<String>> =
        shell() + common() + quote() + home() + login() + mine() + formula() + pay() + sim()

    // Returns the text for key in lang, or a fallback, and never throws for an unknown key, an
    // unknown code or a short row. Traced examples: get("home", "de") finds index 4 and returns
    // "Start". get("home", "ko") finds no index, so s is empty and the English "Home" is returned.
    // get("nope", "en") has no row and returns "nope". Placeholders such as {n} in "trackPerDay"
    // or {app} in "shareMessage" come back unchanged, because nothing here replaces them.
    fun get(key: String, lang: String): String {
        // An unknown key returns at once without checking lang. The caller then gets the raw key,
        // which shows up on screen instead of failing.
        val row = T[key] ?: return key
        // indexOf returns -1 for any code that is not in LANGS, including an empty string. That -1
        // is the signal for the English fallback below.
        val i = CODES.indexOf(lang)
        // getOrNull with orEmpty means a row with fewer than eight elements gives "" rather than
        // throwing. A missing column and an empty string are handled the same way, and an unknown
        // language is treated as an empty text.
        val s = if (i >= 0) row.getOrNull(i).orEmpty() else ""
        // Two-step fallback. If the chosen column is empty, the English column is used, and if
        // that is also empty or missing, the key is used. For example, a row whose German entry is
        // "" returns its English text for "de". This never returns an empty string, because a row
        // that is empty in both columns yields the key.
        return s.ifEmpty { row.getOrNull(EN).orEmpty().ifEmpty { key } }
    }

    // App shell: brand, tabs, page titles, skins
    private fun shell() = mapOf(
        "brandName" to arrayOf("StockLibs", "StockLibs", "StockLibs", "StockLibs", "StockLibs", "StockLibs", "StockLibs", "StockLibs"),
        "home" to arrayOf("首页", "首頁", "ホーム", "Home", "Start", "Accueil", "Inicio", "الرئيسية"),
        "quotes" to arrayOf("行情", "行情", "相場", "Quotes", "Kurse", "Cotations", "Cotizaciones", "الأسعار"),
        "market" to arrayOf("市场", "市場", "マーケット", "Markets", "Märkte", "Marchés", "Mercados", "الأسواق"),
        "watch" to arrayOf("自选", "自選", "ウォッチ", "Watchlist", "Watchlist", "Suivi", "Mi lista", "المتابعة"),
        "mine" to arrayOf("我的", "我的", "マイページ", "Me", "Mein Bereich", "Moi", "Yo", "حسابي"),
        "stockDetail" to arrayOf("个股详情", "個股詳情", "銘柄詳細", "Stock", "Aktie", "Action", "Acción", "السهم"),
        "sectors" to arrayOf("行业板块", "產業板塊", "業種", "Sectors", "Sektoren", "Secteurs", "Sectores", "القطاعات"),
        "formulaDetail" to arrayOf("公式详情", "公式詳情", "フォーミュラ詳細", "Formula", "Formel", "Formule", "Fórmula", "الصيغة"),
        "newsDetail" to arrayOf("资讯详情", "資訊詳情", "ニュース詳細", "News", "Nachricht", "Actualité", "Noticia", "الخبر"),
        "annTitle" to arrayOf("公告", "公告", "開示情報", "Announcements", "Mitteilungen", "Annonces", "Anuncios", "الإعلانات"),
        "signIn" to arrayOf("登录", "登入", "ログイン", "Sign in", "Anmelden", "Se connecter", "Iniciar sesión", "تسجيل الدخول"),
        "search" to arrayOf("搜索", "搜尋", "検索", "Search", "Suche", "Recherche", "Buscar", "بحث"),
        "member" to arrayOf("会员", "會員", "会員", "Membership", "Mitgliedschaft", "Abonnement", "Membresía", "العضوية"),
        "points" to arrayOf("积分", "點數", "ポイント", "Points", "Punkte", "Points", "Puntos", "النقاط"),
        "orders" to arrayOf("订单", "訂單", "注文履歴", "Orders", "Bestellungen", "Commandes", "Pedidos", "الطلبات"),
        "myFormulas" to arrayOf("我的公式", "我的公式", "マイフォーミュラ", "My formulas", "Meine Formeln", "Mes formules", "Mis fórmulas", "صيغي"),
        "subscriptions" to arrayOf("我的订阅", "我的訂閱", "購読中", "Subscriptions", "Abos", "Abonnements", "Suscripciones", "الاشتراكات"),
        "favorites" to arrayOf("我的收藏", "我的收藏", "お気に入り", "Favorites", "Favoriten", "Favoris", "Favoritos", "المفضلة"),
        "messages" to arrayOf("消息", "訊息", "メッセージ", "Messages", "Nachrichten", "Messages", "Mensajes", "الرسائل"),
        "news" to arrayOf("资讯", "資訊", "ニュース", "News", "News", "Actualités", "Noticias", "الأخبار"),
        "scrTitle" to arrayOf("公式广场", "公式廣場", "スクリーナー", "Screener", "Screener", "Screener", "Screener", "فرز الأسهم"),
        "feNew" to arrayOf("新建公式", "新建公式", "新規フォーミュラ", "New formula", "Neue Formel", "Nouvelle formule", "Nueva fórmula", "صيغة جديدة"),
        "feTitle" to arrayOf("编辑公式", "編輯公式", "フォーミュラ編集", "Edit formula", "Formel bearbeiten", "Modifier la formule", "Editar fórmula", "تعديل الصيغة"),
        "pointsRecharge" to arrayOf("积分充值", "點數儲值", "ポイントチャージ", "Buy points", "Punkte aufladen", "Recharger des points", "Recargar puntos", "شحن النقاط"),
        "sim" to arrayOf("模拟交易", "模擬交易", "模擬取引", "Paper trading", "Simulierter Handel", "Trading simulé", "Trading simulado", "التداول التجريبي"),
        "redeemCode" to arrayOf("兑换码", "兌換碼", "コード引き換え", "Redeem code", "Code einlösen", "Utiliser un code", "Canjear código", "استرداد رمز"),
        "profile" to arrayOf("个人资料", "個人資料", "プロフィール", "Profile", "Profil", "Profil", "Perfil", "الملف الشخصي"),
        "password" to arrayOf("密码", "密碼", "パスワード", "Password", "Passwort", "Mot de passe", "Contraseña", "كلمة المرور"),
        "skinInk" to arrayOf("墨黑", "墨黑", "インク", "Ink", "Tinte", "Encre", "Tinta", "حبر"),
        "skinLight" to arrayOf("明亮", "明亮", "ライト", "Light", "Hell", "Clair", "Claro", "فاتح"),
        "skinContrast" to arrayOf("高对比", "高對比", "ハイコントラスト", "High contrast", "Hoher Kontrast", "Contraste élevé", "Alto contraste", "تباين عالٍ"),
    )

    // Shared states, results and update texts
    private fun common() = mapOf(
        "loading" to arrayOf("加载中…", "載入中…", "読み込み中…", "Loading…", "Wird geladen…", "Chargement…", "Cargando…", "جارٍ التحميل…"),
        "loadFail" to arrayOf("加载失败", "載入失敗", "読み込みに失敗しました", "Failed to load", "Laden fehlgeschlagen", "Échec du chargement", "Error al cargar", "فشل التحميل"),
        "retry" to arrayOf("重试", "重試", "再試行", "Retry", "Erneut versuchen", "Réessayer", "Reintentar", "إعادة المحاولة"),
        "empty" to arrayOf("暂无内容", "暫無內容", "まだありません", "Nothing here yet", "Noch nichts hier", "Rien pour l'instant", "Nada por aquí", "لا يوجد شيء بعد"),
        "noData" to arrayOf("暂无数据", "暫無資料", "データなし", "No data", "Keine Daten", "Aucune donnée", "Sin datos", "لا توجد بيانات"),
        "needLogin" to arrayOf("请先登录", "請先登入", "ログインしてください", "Please sign in first", "Bitte zuerst anmelden", "Veuillez vous connecter", "Inicia sesión primero", "يرجى تسجيل الدخول أولاً"),
        "done" to arrayOf("完成", "完成", "完了", "Done", "Fertig", "Terminé", "Listo", "تم"),
        "back" to arrayOf("返回", "返回", "戻る", "Back", "Zurück", "Retour", "Volver", "رجوع"),
        "upToDate" to arrayOf("已是最新版本", "已是最新版本", "最新バージョンです", "You're up to date", "Die App ist aktuell", "Application à jour", "Ya tienes la última versión", "أنت تستخدم أحدث إصدار"),
        "newVersion" to arrayOf("发现新版本", "發現新版本", "新しいバージョン", "New version", "Neue Version", "Nouvelle version", "Nueva versión", "إصدار جديد"),
        "checkUpdate" to arrayOf("检查更新", "檢查更新", "アップデートを確認", "Check for updates", "Nach Updates suchen", "Rechercher des mises à jour", "Buscar actualizaciones", "التحقق من التحديثات"),
        "version" to arrayOf("版本", "版本", "バージョン", "Version", "Version", "Version", "Versión", "الإصدار"),
        "updateDownload" to arrayOf("下载更新", "下載更新", "ダウンロード", "Download", "Herunterladen", "Télécharger", "Descargar", "تنزيل"),
        "updateDownloading" to arrayOf("正在下载…", "正在下載…", "ダウンロード中…", "Downloading…", "Wird heruntergeladen…", "Téléchargement…", "Descargando…", "جارٍ التنزيل…"),
        "updateInstall" to arrayOf("安装", "安裝", "インストール", "Install", "Installieren", "Installer", "Instalar", "تثبيت"),
        "updateBrowser" to arrayOf("在浏览器中下载", "在瀏覽器中下載", "ブラウザでダウンロード", "Download in browser", "Im Browser laden", "Télécharger via le navigateur", "Descargar en el navegador", "التنزيل عبر المتصفح"),
        "later" to arrayOf("稍后", "稍後", "後で", "Later", "Später", "Plus tard", "Más tarde", "لاحقاً"),
        "comingSoon" to arrayOf("即将上线", "即將上線", "近日公開", "Coming soon", "Demnächst verfügbar", "Bientôt disponible", "Próximamente", "قريباً"),
        "pwdOk" to arrayOf("密码已修改", "密碼已修改", "パスワードを変更しました", "Password changed", "Passwort geändert", "Mot de passe modifié", "Contraseña cambiada", "تم تغيير كلمة المرور"),
        "avatarOk" to arrayOf("头像已更新", "頭像已更新", "アバターを更新しました", "Avatar updated", "Avatar aktualisiert", "Avatar mis à jour", "Avatar actualizado", "تم تحديث الصورة"),
        "profileOk" to arrayOf("资料已保存", "資料已儲存", "プロフィールを保存しました", "Profile saved", "Profil gespeichert", "Profil enregistré", "Perfil guardado", "تم حفظ الملف الشخصي"),
        "redeemOk" to arrayOf("兑换成功", "兌換成功", "引き換えました", "Code redeemed", "Code eingelöst", "Code utilisé", "Código canjeado", "تم استرداد الرمز"),
    )

    // Quotes, stock / sector detail and charts
    private fun quote() = mapOf(
        "depth" to arrayOf("五档盘口", "五檔報價", "板情報", "Order book", "Orderbuch", "Carnet d'ordres", "Libro de órdenes", "دفتر الأوامر"),
        "noDepth" to arrayOf("暂无盘口数据", "暫無報價資料", "板情報はありません", "No order book data", "Keine Orderbuchdaten", "Pas de carnet d'ordres", "Sin libro de órdenes", "لا توجد بيانات لدفتر الأوامر"),
        "keyData" to arrayOf("关键数据", "關鍵數據", "主要データ", "Key data", "Kennzahlen", "Données clés", "Datos clave", "بيانات رئيسية"),
        "open" to arrayOf("今开", "今開", "始値", "Open", "Eröffnung", "Ouverture", "Apertura", "الافتتاح"),
        "high" to arrayOf("最高", "最高", "高値", "High", "Hoch", "Plus haut", "Máximo", "الأعلى"),
        "low" to arrayOf("最低", "最低", "安値", "Low", "Tief", "Plus bas", "Mínimo", "الأدنى"),
        "pre" to arrayOf("昨收", "昨收", "前日終値", "Prev close", "Vortag", "Clôture préc.", "Cierre ant.", "الإغلاق السابق"),
        "amount" to arrayOf("成交额", "成交金額", "売買代金", "Turnover", "Umsatz", "Montant", "Importe", "قيمة التداول"),
        "volume" to arrayOf("成交量", "成交量", "出来高", "Volume", "Volumen", "Volume", "Volumen", "الحجم"),
        "amp" to arrayOf("振幅", "振幅", "値幅", "Amplitude", "Spanne", "Amplitude", "Amplitud", "المدى"),
        "avg" to arrayOf("均价", "均價", "平均価格", "Avg price", "Ø-Preis", "Prix moyen", "Precio medio", "متوسط السعر"),
        "dataTime" to arrayOf("数据时间", "資料時間", "データ時刻", "Data as of", "Stand", "Données au", "Datos a", "وقت البيانات"),
        "sell" to arrayOf("卖", "賣", "売", "Sell", "Verkauf", "Vente", "Venta", "بيع"),
        "buy" to arrayOf("买", "買", "買", "Buy", "Kauf", "Achat", "Compra", "شراء"),
        "chartZhint" to arrayOf("双指缩放平移 · 单指十字线", "雙指縮放平移 · 單指十字線", "2本指でズーム・移動 · 1本指で十字線", "Two fingers: zoom/pan · One finger: crosshair", "Zwei Finger: Zoom/Verschieben · Ein Finger: Fadenkreuz", "Deux doigts : zoom/défilement · Un doigt : réticule", "Dos dedos: zoom/desplazar · Un dedo: cruz", "إصبعان: تكبير/تحريك · إصبع واحد: مؤشر"),
        "chartFull" to arrayOf("全屏", "全螢幕", "全画面", "Full screen", "Vollbild", "Plein écran", "Pantalla completa", "ملء الشاشة"),
        "liveTag" to arrayOf("实时", "即時", "リアルタイム", "Live", "Live", "Direct", "En vivo", "مباشر"),
        "auctionTag" to arrayOf("集合竞价", "集合競價", "板寄せ", "Auction", "Auktion", "Enchères", "Subasta", "مزاد"),
        "closed" to arrayOf("休市", "休市", "休場", "Closed", "Geschlossen", "Fermé", "Cerrado", "مغلق"),
        "intraday" to arrayOf("分时", "分時", "当日", "Intraday", "Intraday", "Séance", "Intradía", "اللحظي"),
        "dayK" to arrayOf("日K", "日K", "日足", "Daily", "Tag", "Jour", "Diario", "يومي"),
        "weekK" to arrayOf("周K", "週K", "週足", "Weekly", "Woche", "Semaine", "Semanal", "أسبوعي"),
        "monthK" to arrayOf("月K", "月K", "月足", "Monthly", "Monat", "Mois", "Mensual", "شهري"),
        "unwatch" to arrayOf("取消自选", "取消自選", "ウォッチ解除", "Unwatch", "Entfernen", "Ne plus suivre", "Quitar", "إلغاء المتابعة"),
        "added" to arrayOf("已加入自选", "已加入自選", "ウォッチに追加しました", "Added to watchlist", "Zur Watchlist hinzugefügt", "Ajouté au suivi", "Añadido a mi lista", "أضيف إلى المتابعة"),
        "removed" to arrayOf("已移出自选", "已移出自選", "ウォッチから削除しました", "Removed from watchlist", "Von der Watchlist entfernt", "Retiré du suivi", "Quitado de mi lista", "أزيل من المتابعة"),
        "rowSpeed" to arrayOf("涨速", "漲速", "騰落速度", "Speed", "Tempo", "Vitesse", "Velocidad", "السرعة"),
        "memberCount" to arrayOf("成分股数", "成分股數", "構成銘柄数", "Stocks", "Aktien", "Actions", "Acciones", "عدد الأسهم"),
        "lastDate" to arrayOf("最新日期", "最新日期", "最終日", "Last date", "Letztes Datum", "Dernière date", "Última fecha", "آخر تاريخ"),
        "upCount" to arrayOf("上涨", "上漲", "値上がり", "Advancers", "Steigend", "En hausse", "Al alza", "مرتفعة"),
        "downCount" to arrayOf("下跌", "下跌", "値下がり", "Decliners", "Fallend", "En baisse", "A la baja", "منخفضة"),
        "avgPct" to arrayOf("平均涨幅", "平均漲幅", "平均騰落率", "Avg change", "Ø-Änderung", "Var. moyenne", "Var. media", "متوسط التغير"),
        "members" to arrayOf("成分股", "成分股", "構成銘柄", "Constituents", "Bestandteile", "Composants", "Componentes", "الأسهم المكونة"),
        "sortPct" to arrayOf("涨跌幅", "漲跌幅", "騰落率", "Change %", "Änderung %", "Variation %", "Variación %", "نسبة التغير"),
        "orderDesc" to arrayOf("降序", "降序", "降順", "Desc", "Absteigend", "Décroissant", "Desc.", "تنازلي"),
        "orderAsc" to arrayOf("升序", "升序", "昇順", "Asc", "Aufsteigend", "Croissant", "Asc.", "تصاعدي"),
        "loadMore" to arrayOf("加载更多", "載入更多", "さらに読み込む", "Load more", "Mehr laden", "Charger plus", "Cargar más", "تحميل المزيد"),
        "indices" to arrayOf("指数", "指數", "指数", "Indices", "Indizes", "Indices", "Índices", "المؤشرات"),
        "watchFeed" to arrayOf("自选动态", "自選動態", "ウォッチの動向", "Watchlist news", "Watchlist-News", "Actualités suivies", "Noticias de mi lista", "أخبار المتابعة"),
    )

    // Home board
    private fun home() = mapOf(
        "waitOpen" to arrayOf("开盘后显示排行", "開盤後顯示排行", "寄り付き後にランキングを表示", "Rankings appear after the open", "Ranglisten nach Handelsbeginn", "Classements après l'ouverture", "Rankings tras la apertura", "تظهر التصنيفات بعد الافتتاح"),
        "gainers" to arrayOf("涨幅榜", "漲幅榜", "値上がり率", "Top gainers", "Top-Gewinner", "Plus fortes hausses", "Mayores alzas", "الأكثر ارتفاعاً"),
        "losers" to arrayOf("跌幅榜", "跌幅榜", "値下がり率", "Top losers", "Top-Verlierer", "Plus fortes baisses", "Mayores bajas", "الأكثر انخفاضاً"),
        "viewAll" to arrayOf("查看全部", "查看全部", "すべて表示", "View all", "Alle anzeigen", "Tout voir", "Ver todo", "عرض الكل"),
        "all" to arrayOf("全部", "全部", "すべて", "All", "Alle", "Tous", "Todos", "الكل"),
        "mktSh" to arrayOf("沪市", "滬市", "上海", "Shanghai", "Shanghai", "Shanghai", "Shanghái", "شنغهاي"),
        "mktSz" to arrayOf("深市", "深市", "深セン", "Shenzhen", "Shenzhen", "Shenzhen", "Shenzhen", "شنتشن"),
        "mktGem" to arrayOf("创业板", "創業板", "創業板", "ChiNext", "ChiNext", "ChiNext", "ChiNext", "تشاينكست"),
        "mktBse" to arrayOf("北交所", "北交所", "北京証取", "BSE", "BSE", "BSE", "BSE", "بورصة بكين"),
    )

    // Sign in / register / reset password
    private fun login() = mapOf(
        "authSub" to arrayOf("登录后同步自选、公式与会员权益", "登入後同步自選、公式與會員權益", "ログインでウォッチ・フォーミュラ・会員特典を同期", "Sign in to sync your watchlist, formulas and membership", "Anmelden, um Watchlist, Formeln und Mitgliedschaft zu synchronisieren", "Connectez-vous pour synchroniser suivi, formules et abonnement", "Inicia sesión para sincronizar tu lista, fórmulas y membresía", "سجّل الدخول لمزامنة قائمتك وصيغك وعضويتك"),
        "signInAction" to arrayOf("登录", "登入", "ログイン", "Sign in", "Anmelden", "Connexion", "Entrar", "دخول"),
        "signUpAction" to arrayOf("注册", "註冊", "新規登録", "Sign up", "Registrieren", "Inscription", "Registrarse", "إنشاء حساب"),
        "resetPwd" to arrayOf("重置密码", "重設密碼", "パスワード再設定", "Reset password", "Passwort zurücksetzen", "Réinitialiser", "Restablecer contraseña", "إعادة تعيين كلمة المرور"),
        "forgot" to arrayOf("忘记密码", "忘記密碼", "パスワードを忘れた", "Forgot password?", "Passwort vergessen?", "Mot de passe oublié ?", "¿Olvidaste la contraseña?", "نسيت كلمة المرور؟"),
        "toSignIn" to arrayOf("已有账号？去登录", "已有帳號？去登入", "アカウントをお持ちの方はログイン", "Have an account? Sign in", "Schon registriert? Anmelden", "Déjà un compte ? Se connecter", "¿Ya tienes cuenta? Inicia sesión", "لديك حساب؟ سجّل الدخول"),
        "codeLogin" to arrayOf("验证码登录", "驗證碼登入", "コードでログイン", "Sign in with code", "Mit Code anmelden", "Connexion par code", "Entrar con código", "الدخول بالرمز"),
        "pwdLogin" to arrayOf("密码登录", "密碼登入", "パスワードでログイン", "Sign in with password", "Mit Passwort anmelden", "Connexion par mot de passe", "Entrar con contraseña", "الدخول بكلمة المرور"),
        "phone" to arrayOf("手机", "手機", "電話", "Phone", "Telefon", "Téléphone", "Teléfono", "الهاتف"),
        "email" to arrayOf("邮箱", "信箱", "メール", "Email", "E-Mail", "E-mail", "Correo", "البريد الإلكتروني"),
        "phoneLabel" to arrayOf("手机号", "手機號碼", "電話番号", "Phone number", "Telefonnummer", "Numéro de téléphone", "Número de teléfono", "رقم الهاتف"),
        "emailLabel" to arrayOf("邮箱", "電子郵件", "メールアドレス", "Email", "E-Mail", "E-mail", "Correo electrónico", "البريد الإلكتروني"),
        "phoneBad" to arrayOf("请输入正确的手机号", "請輸入正確的手機號碼", "正しい電話番号を入力してください", "Enter a valid phone number", "Gültige Telefonnummer eingeben", "Numéro de téléphone invalide", "Introduce un teléfono válido", "أدخل رقم هاتف صحيحاً"),
        "emailBad" to arrayOf("请输入正确的邮箱", "請輸入正確的電子郵件", "正しいメールアドレスを入力してください", "Enter a valid email", "Gültige E-Mail eingeben", "Adresse e-mail invalide", "Introduce un correo válido", "أدخل بريداً إلكترونياً صحيحاً"),
        "code" to arrayOf("验证码", "驗證碼", "認証コード", "Code", "Code", "Code", "Código", "الرمز"),
        "codeField" to arrayOf("验证码", "驗證碼", "認証コード", "Verification code", "Bestätigungscode", "Code de vérification", "Código de verificación", "رمز التحقق"),
        "sendCode" to arrayOf("获取验证码", "取得驗證碼", "コード送信", "Send code", "Code senden", "Envoyer le code", "Enviar código", "إرسال الرمز"),
        "sentCode" to arrayOf("验证码已发送至邮箱", "驗證碼已寄至信箱", "メールにコードを送信しました", "Code sent to your email", "Code per E-Mail gesendet", "Code envoyé par e-mail", "Código enviado a tu correo", "أُرسل الرمز إلى بريدك"),
        "sentCodePhone" to arrayOf("验证码已通过短信发送", "驗證碼已透過簡訊發送", "SMSでコードを送信しました", "Code sent by SMS", "Code per SMS gesendet", "Code envoyé par SMS", "Código enviado por SMS", "أُرسل الرمز برسالة نصية"),
        "nickLabel" to arrayOf("昵称", "暱稱", "ニックネーム", "Nickname", "Spitzname", "Pseudo", "Apodo", "الاسم المستعار"),
        "nickname" to arrayOf("昵称", "暱稱", "ニックネーム", "Nickname", "Spitzname", "Pseudo", "Apodo", "الاسم المستعار"),
        "pwdLabel" to arrayOf("密码", "密碼", "パスワード", "Password", "Passwort", "Mot de passe", "Contraseña", "كلمة المرور"),
        "newPwd" to arrayOf("新密码", "新密碼", "新しいパスワード", "New password", "Neues Passwort", "Nouveau mot de passe", "Nueva contraseña", "كلمة مرور جديدة"),
        "newPassword" to arrayOf("新密码", "新密碼", "新しいパスワード", "New password", "Neues Passwort", "Nouveau mot de passe", "Nueva contraseña", "كلمة مرور جديدة"),
        "pwdTooShort" to arrayOf("密码至少 6 位", "密碼至少 6 位", "パスワードは6文字以上", "Password must be at least 6 characters", "Passwort: mindestens 6 Zeichen", "Au moins 6 caractères", "Mínimo 6 caracteres", "6 أحرف على الأقل لكلمة المرور"),
        "show" to arrayOf("显示", "顯示", "表示", "Show", "Anzeigen", "Afficher", "Mostrar", "إظهار"),
        "hide" to arrayOf("隐藏", "隱藏", "隠す", "Hide", "Verbergen", "Masquer", "Ocultar", "إخفاء"),
        "agree" to arrayOf("我已阅读并同意《用户协议》和《隐私政策》", "我已閱讀並同意《使用者條款》與《隱私權政策》", "利用規約とプライバシーポリシーに同意します", "I agree to the Terms of Service and Privacy Policy", "Ich akzeptiere AGB und Datenschutzerklärung", "J'accepte les conditions et la politique de confidentialité", "Acepto los términos y la política de privacidad", "أوافق على شروط الخدمة وسياسة الخصوصية"),
        "agreePrefix" to arrayOf("我已阅读并同意", "我已閱讀並同意", "以下に同意します", "I have read and agree to", "Ich habe gelesen und akzeptiere", "J'ai lu et j'accepte", "He leído y acepto", "قرأت وأوافق على"),
        "terms" to arrayOf("《用户协议》", "《使用者條款》", "利用規約", "Terms of Service", "AGB", "Conditions d'utilisation", "Términos del servicio", "شروط الخدمة"),
        "privacy" to arrayOf("《隐私政策》", "《隱私權政策》", "プライバシーポリシー", "Privacy Policy", "Datenschutz", "Confidentialité", "Política de privacidad", "سياسة الخصوصية"),
        "agreeFirst" to arrayOf("请先同意用户协议和隐私政策", "請先同意使用者條款與隱私權政策", "規約への同意が必要です", "Please accept the terms first", "Bitte zuerst den Bedingungen zustimmen", "Veuillez accepter les conditions", "Acepta primero los términos", "يرجى الموافقة على الشروط أولاً"),
        "resetDone" to arrayOf("密码已重置，请登录", "密碼已重設，請登入", "パスワードを再設定しました。ログインしてください", "Password reset. Please sign in", "Passwort zurückgesetzt. Bitte anmelden", "Mot de passe réinitialisé, connectez-vous", "Contraseña restablecida. Inicia sesión", "تمت إعادة التعيين. سجّل الدخول"),
    )

    // Mine tab, lists and messages
    private fun mine() = mapOf(
        "avatarHint" to arrayOf("点击头像更换", "點擊頭像更換", "タップしてアバターを変更", "Tap the avatar to change it", "Avatar antippen zum Ändern", "Touchez l'avatar pour le changer", "Toca el avatar para cambiarlo", "اضغط على الصورة لتغييرها"),
        "memberUpgrade" to arrayOf("升级会员", "升級會員", "会員アップグレード", "Upgrade", "Upgrade", "Passer premium", "Mejorar", "ترقية"),
        "pointsBalance" to arrayOf("积分", "點數", "ポイント", "Points", "Punkte", "Points", "Puntos", "النقاط"),
        "signInHint" to arrayOf("登录后查看自选、积分与会员权益", "登入後查看自選、點數與會員權益", "ログインしてウォッチ・ポイント・会員特典を確認", "Sign in to see your watchlist, points and membership", "Anmelden für Watchlist, Punkte und Mitgliedschaft", "Connectez-vous pour voir suivi, points et abonnement", "Inicia sesión para ver tu lista, puntos y membresía", "سجّل الدخول لعرض قائمتك ونقاطك وعضويتك"),
        "shareApp" to arrayOf("分享应用", "分享應用程式", "アプリを共有", "Share the app", "App teilen", "Partager l'app", "Compartir la app", "مشاركة التطبيق"),
        "shareAppHint" to arrayOf("推荐给好友，一起看行情", "推薦給好友，一起看行情", "友だちにおすすめしましょう", "Recommend it to your friends", "Freunden empfehlen", "Recommandez-la à vos amis", "Recomiéndala a tus amigos", "أوصِ به أصدقاءك"),
        "shareChooser" to arrayOf("分享到", "分享到", "共有先", "Share via", "Teilen über", "Partager via", "Compartir con", "مشاركة عبر"),
        "shareUnavailable" to arrayOf("没有可用于分享的应用", "沒有可用於分享的應用程式", "共有できるアプリがありません", "No app available to share", "Keine App zum Teilen verfügbar", "Aucune app pour partager", "No hay apps para compartir", "لا يوجد تطبيق للمشاركة"),
        "shareMessage" to arrayOf(
            "我在用 {app} 看 A 股行情和选股公式。网页版：{web} 下载 App：{download}",
            "我在用 {app} 看 A 股行情和選股公式。網頁版：{web} 下載 App：{download}",
            "{app} で中国A株の相場と銘柄選びフォーミュラをチェックしています。Web版：{web} アプリ：{download}",
            "I use {app} for China A-share quotes and stock formulas. Web: {web} · Download: {download}",
            "Ich nutze {app} für China-A-Aktien-Kurse und Aktienformeln. Web: {web} · Download: {download}",
            "J'utilise {app} pour les cours des actions A chinoises et les formules. Web : {web} · Télécharger : {download}",
            "Uso {app} para cotizaciones de acciones A de China y fórmulas. Web: {web} · Descarga: {download}",
            "أستخدم {app} لمتابعة أسعار الأسهم الصينية من الفئة A وصيغ الاختيار. الويب: {web} · التنزيل: {download}",
        ),
        "appearance" to arrayOf("外观", "外觀", "外観", "Appearance", "Darstellung", "Apparence", "Apariencia", "المظهر"),
        "language" to arrayOf("语言", "語言", "言語", "Language", "Sprache", "Langue", "Idioma", "اللغة"),
        "skin" to arrayOf("皮肤", "主題", "スキン", "Theme", "Design", "Thème", "Tema", "السمة"),
        "account" to arrayOf("账户", "帳戶", "アカウント", "Account", "Konto", "Compte", "Cuenta", "الحساب"),
        "about" to arrayOf("关于", "關於", "このアプリについて", "About", "Über", "À propos", "Acerca de", "حول"),
        "signOut" to arrayOf("退出登录", "登出", "ログアウト", "Sign out", "Abmelden", "Se déconnecter", "Cerrar sesión", "تسجيل الخروج"),
        "official" to arrayOf("官方", "官方", "公式", "Official", "Offiziell", "Officiel", "Oficial", "رسمي"),
        "likes" to arrayOf("我的点赞", "我的按讚", "いいね", "Likes", "Gefällt mir", "J'aime", "Me gusta", "الإعجابات"),
        "myComments" to arrayOf("我的评论", "我的評論", "マイコメント", "My comments", "Meine Kommentare", "Mes commentaires", "Mis comentarios", "تعليقاتي"),
        "noMessages" to arrayOf("暂无消息", "暫無訊息", "メッセージはありません", "No messages", "Keine Nachrichten", "Aucun message", "Sin mensajes", "لا توجد رسائل"),
        "markRead" to arrayOf("全部已读", "全部已讀", "すべて既読", "Mark all read", "Alle gelesen", "Tout marquer lu", "Marcar todo leído", "تعليم الكل كمقروء"),
        "memberNone" to arrayOf("未开通会员", "未開通會員", "未加入", "Not a member", "Kein Mitglied", "Non membre", "Sin membresía", "لست عضواً"),
        "memberExpires" to arrayOf("到期", "到期", "有効期限", "Expires", "Läuft ab", "Expire le", "Vence", "ينتهي في"),
        "memberBuy" to arrayOf("开通", "開通", "購入", "Buy", "Kaufen", "Acheter", "Comprar", "شراء"),
        "pointsRecords" to arrayOf("积分明细", "點數明細", "ポイント履歴", "Points history", "Punkteverlauf", "Historique des points", "Historial de puntos", "سجل النقاط"),
        "redeem" to arrayOf("兑换", "兌換", "引き換え", "Redeem", "Einlösen", "Utiliser", "Canjear", "استرداد"),
        "save" to arrayOf("保存", "儲存", "保存", "Save", "Speichern", "Enregistrer", "Guardar", "حفظ"),
        "oldPwd" to arrayOf("原密码", "原密碼", "現在のパスワード", "Current password", "Aktuelles Passwort", "Mot de passe actuel", "Contraseña actual", "كلمة المرور الحالية"),
        "newPwdAgain" to arrayOf("确认新密码", "確認新密碼", "新しいパスワード（確認）", "Confirm new password", "Neues Passwort bestätigen", "Confirmer le mot de passe", "Confirmar contraseña", "تأكيد كلمة المرور"),
    )

    // Formulas
    private fun formula() = mapOf(
        "feFree" to arrayOf("免费", "免費", "無料", "Free", "Kostenlos", "Gratuit", "Gratis", "مجاني"),
        "fePoints" to arrayOf("积分", "點數", "ポイント", "Points", "Punkte", "Points", "Puntos", "النقاط"),
        "noHits" to arrayOf("暂无命中", "暫無命中", "該当銘柄なし", "No hits", "Keine Treffer", "Aucun résultat", "Sin resultados", "لا نتائج"),
        "forwardRet" to arrayOf("前瞻收益", "前瞻收益", "フォワードリターン", "Forward return", "Folgerendite", "Rendement à terme", "Rentab. posterior", "العائد اللاحق"),
        "trackDays" to arrayOf("跟踪天数", "追蹤天數", "追跡日数", "Tracked days", "Verfolgte Tage", "Jours suivis", "Días seguidos", "أيام التتبع"),
        "latestHits" to arrayOf("最新命中", "最新命中", "最新ヒット", "Latest hits", "Neueste Treffer", "Derniers résultats", "Últimos aciertos", "أحدث النتائج"),
        "subscribers" to arrayOf("订阅人数", "訂閱人數", "購読者数", "Subscribers", "Abonnenten", "Abonnés", "Suscriptores", "المشتركون"),
        "trackPerDay" to arrayOf("跟踪 {n} 积分/天", "追蹤 {n} 點/天", "追跡 {n}ポイント/日", "Tracking {n} points/day", "Tracking {n} Punkte/Tag", "Suivi {n} points/jour", "Seguimiento {n} puntos/día", "التتبع {n} نقطة/يوم"),
        "subscribed" to arrayOf("已订阅", "已訂閱", "購読中", "Subscribed", "Abonniert", "Abonné", "Suscrito", "مشترك"),
        "buyLicense" to arrayOf("购买授权", "購買授權", "ライセンス購入", "Buy license", "Lizenz kaufen", "Acheter la licence", "Comprar licencia", "شراء الترخيص"),
        "buyTrack" to arrayOf("购买跟踪", "購買追蹤", "追跡を購入", "Buy tracking", "Tracking kaufen", "Acheter le suivi", "Comprar seguimiento", "شراء التتبع"),
        "previewLimited" to arrayOf("预览仅显示部分命中，升级会员查看全部", "預覽僅顯示部分命中，升級會員查看全部", "プレビューは一部のみ。会員はすべて表示", "Preview shows a few hits; members see all", "Vorschau zeigt einige Treffer; Mitglieder sehen alle", "Aperçu partiel ; les membres voient tout", "Vista previa parcial; los miembros ven todo", "معاينة جزئية؛ يرى الأعضاء جميع النتائج"),
        "statMatrix" to arrayOf("统计矩阵", "統計矩陣", "統計マトリクス", "Statistics", "Statistik", "Statistiques", "Estadísticas", "الإحصاءات"),
        "historyHits" to arrayOf("历史命中", "歷史命中", "過去のヒット", "Past hits", "Frühere Treffer", "Résultats passés", "Aciertos anteriores", "النتائج السابقة"),
        "mxEntry" to arrayOf("买入日", "買入日", "買付日", "Entry", "Einstieg", "Entrée", "Entrada", "الدخول"),
        "mxCapital" to arrayOf("资金", "資金", "資金", "Capital", "Kapital", "Capital", "Capital", "رأس المال"),
        "mxHold" to arrayOf("持{n}日", "持{n}日", "{n}日", "{n}d", "{n} T.", "{n} j", "{n} d", "{n} يوم"),
        "mxTotal" to arrayOf("合计", "合計", "合計", "Total", "Gesamt", "Total", "Total", "الإجمالي"),
        "feCode" to arrayOf("公式代码", "公式代碼", "フォーミュラコード", "Formula code", "Formelcode", "Code de la formule", "Código de fórmula", "رمز الصيغة"),
        "feVerify" to arrayOf("校验码", "校驗碼", "確認コード", "Verification code", "Prüfcode", "Code de vérification", "Código de verificación", "رمز التحقق"),
        "feSubmit" to arrayOf("提交", "提交", "送信", "Submit", "Absenden", "Envoyer", "Enviar", "إرسال"),
        "sortRet" to arrayOf("收益", "收益", "リターン", "Return", "Rendite", "Rendement", "Rentabilidad", "العائد"),
        "sortHits" to arrayOf("命中数", "命中數", "ヒット数", "Hits", "Treffer", "Résultats", "Aciertos", "النتائج"),
        "sortSubs" to arrayOf("订阅数", "訂閱數", "購読者数", "Subscribers", "Abonnenten", "Abonnés", "Suscriptores", "المشتركون"),
    )

    // Pay dialog
    private fun pay() = mapOf(
        "payTitle" to arrayOf("支付", "付款", "お支払い", "Payment", "Zahlung", "Paiement", "Pago", "الدفع"),
        "payOrderNo" to arrayOf("订单号", "訂單編號", "注文番号", "Order no.", "Bestellnr.", "N° de commande", "N.º de pedido", "رقم الطلب"),
        "payWaiting" to arrayOf("等待支付结果", "等待付款結果", "支払い結果を確認中", "Waiting for payment", "Warte auf Zahlung", "En attente du paiement", "Esperando el pago", "بانتظار الدفع"),
        "payDone" to arrayOf("支付完成", "付款完成", "支払い完了", "Payment complete", "Zahlung abgeschlossen", "Paiement effectué", "Pago completado", "تم الدفع"),
        "payAttemptExpired" to arrayOf("本次支付已过期，请重新发起", "本次付款已逾期，請重新發起", "この支払いは期限切れです。もう一度お試しください", "This payment attempt expired. Please try again", "Zahlungsversuch abgelaufen. Bitte erneut versuchen", "Tentative expirée, veuillez réessayer", "El intento de pago caducó. Inténtalo de nuevo", "انتهت صلاحية محاولة الدفع. حاول مجدداً"),
        "openPayHint" to arrayOf("点击下方按钮前往支付", "點擊下方按鈕前往付款", "下のボタンから支払いページを開きます", "Tap below to open the payment page", "Unten tippen, um die Zahlungsseite zu öffnen", "Touchez ci-dessous pour payer", "Toca abajo para ir al pago", "اضغط أدناه لفتح صفحة الدفع"),
        "payNotDone" to arrayOf("尚未完成支付", "尚未完成付款", "支払いはまだ完了していません", "Payment not completed", "Zahlung nicht abgeschlossen", "Paiement non effectué", "Pago no completado", "لم يكتمل الدفع"),
        "payOpen" to arrayOf("去支付", "前往付款", "支払う", "Pay now", "Jetzt zahlen", "Payer", "Pagar", "ادفع الآن"),
        "payRecheck" to arrayOf("重新检查", "重新檢查", "再確認", "Check again", "Erneut prüfen", "Revérifier", "Comprobar de nuevo", "إعادة التحقق"),
        "payRetry" to arrayOf("重新支付", "重新付款", "再度支払う", "Pay again", "Erneut zahlen", "Payer à nouveau", "Pagar de nuevo", "ادفع مجدداً"),
        "payClose" to arrayOf("关闭", "關閉", "閉じる", "Close", "Schließen", "Fermer", "Cerrar", "إغلاق"),
    )

    // Simulated trading
    private fun sim() = mapOf(
        "noOrders" to arrayOf("暂无委托", "暫無委託", "注文はありません", "No orders", "Keine Orders", "Aucun ordre", "Sin órdenes", "لا توجد أوامر"),
        "cancelOrder" to arrayOf("撤单", "撤單", "取消", "Cancel", "Stornieren", "Annuler", "Cancelar", "إلغاء"),
        "simNew" to arrayOf("新建组合", "新建組合", "新規ポートフォリオ", "New portfolio", "Neues Portfolio", "Nouveau portefeuille", "Nueva cartera", "محفظة جديدة"),
        "simName" to arrayOf("组合名称", "組合名稱", "ポートフォリオ名", "Portfolio name", "Portfolioname", "Nom du portefeuille", "Nombre de la cartera", "اسم المحفظة"),
        "simCapital" to arrayOf("初始资金", "初始資金", "初期資金", "Starting capital", "Startkapital", "Capital initial", "Capital inicial", "رأس المال الأولي"),
        "simMaxPos" to arrayOf("最大持仓数", "最大持倉數", "最大保有銘柄数", "Max positions", "Max. Positionen", "Positions max.", "Posiciones máx.", "الحد الأقصى للمراكز"),
        "simCreate" to arrayOf("创建", "建立", "作成", "Create", "Erstellen", "Créer", "Crear", "إنشاء"),
        "simNewBad" to arrayOf("请填写名称、资金和持仓数", "請填寫名稱、資金與持倉數", "名前・資金・銘柄数を入力してください", "Enter a name, capital and max positions", "Name, Kapital und Positionen angeben", "Indiquez nom, capital et positions", "Indica nombre, capital y posiciones", "أدخل الاسم ورأس المال وعدد المراكز"),
        "simEmpty" to arrayOf("还没有模拟组合", "還沒有模擬組合", "ポートフォリオがありません", "No portfolios yet", "Noch keine Portfolios", "Aucun portefeuille", "Aún no hay carteras", "لا توجد محافظ بعد"),
        "simCash" to arrayOf("可用资金", "可用資金", "現金", "Cash", "Bargeld", "Liquidités", "Efectivo", "النقد"),
        "simEquity" to arrayOf("总资产", "總資產", "総資産", "Equity", "Gesamtwert", "Valeur totale", "Patrimonio", "إجمالي الأصول"),
        "simPlace" to arrayOf("下单", "下單", "注文する", "Place order", "Order aufgeben", "Passer un ordre", "Nueva orden", "تقديم أمر"),
        "simCode" to arrayOf("股票代码", "股票代碼", "銘柄コード", "Stock code", "Aktiencode", "Code de l'action", "Código de acción", "رمز السهم"),
        "simQty" to arrayOf("数量（股）", "數量（股）", "数量（株）", "Quantity (shares)", "Stückzahl", "Quantité (actions)", "Cantidad (acciones)", "الكمية (أسهم)"),
        "simPrice" to arrayOf("价格", "價格", "価格", "Price", "Preis", "Prix", "Precio", "السعر"),
        "simCodeBad" to arrayOf("请输入 6 位股票代码", "請輸入 6 位股票代碼", "6桁の銘柄コードを入力してください", "Enter a 6-digit stock code", "6-stelligen Aktiencode eingeben", "Code à 6 chiffres requis", "Introduce un código de 6 dígitos", "أدخل رمز سهم من 6 أرقام"),
        "simQtyBad" to arrayOf("数量须为 100 的整数倍", "數量須為 100 的整數倍", "数量は100株単位で入力してください", "Quantity must be a multiple of 100", "Stückzahl muss ein Vielfaches von 100 sein", "La quantité doit être un multiple de 100", "La cantidad debe ser múltiplo de 100", "يجب أن تكون الكمية من مضاعفات 100"),
        "simPriceBad" to arrayOf("请输入有效价格", "請輸入有效價格", "正しい価格を入力してください", "Enter a valid price", "Gültigen Preis eingeben", "Prix invalide", "Introduce un precio válido", "أدخل سعراً صحيحاً"),
        "simPositions" to arrayOf("持仓", "持倉", "保有銘柄", "Positions", "Positionen", "Positions", "Posiciones", "المراكز"),
        "simNoPositions" to arrayOf("暂无持仓", "暫無持倉", "保有銘柄なし", "No positions", "Keine Positionen", "Aucune position", "Sin posiciones", "لا توجد مراكز"),
        "simCost" to arrayOf("成本", "成本", "取得単価", "Cost", "Einstand", "Coût", "Coste", "التكلفة"),
        "simOrders" to arrayOf("委托", "委託", "注文", "Orders", "Orders", "Ordres", "Órdenes", "الأوامر"),
    )
}
