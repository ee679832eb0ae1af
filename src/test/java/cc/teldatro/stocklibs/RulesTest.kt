/*
 * Checks app rules as plain calls on hand-written JSON and direct arguments, with no screen
 * launched. Only the 401 test goes over HTTP: it signs in through StubServer.createUser, revokes
 * every token and watches Api drop its token and call the onNeedLogin hook. Api keeps that hook
 * and the token as shared state, so the test puts the hook back to null before it ends.
 */
package cc.teldatro.stocklibs

import cc.teldatro.stocklibs.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens rest on: config parsing, 401 handling, the cache, marks, price limits. */
class RulesTest : AppTest() {
    @Test fun appConfParseKeepsKnownTabsAndSaneSizes() {
        // Of these four tabs, "nope" has an unknown id and the third has no id, so only the two
        // "mine" entries should remain, duplicate id and empty label included.
        val c = AppConf.parse(JSONObject("""{"config":{"tabs":[{"id":"mine","label":"Me","icon":""},{"id":"nope"},{"label":"x"},
            {"id":"mine","label":"","icon":"flame"}],"sizes":{"list":99,"market":5,"home_rows":31}}}"""))
        // The empty icon is expected back as "home", while "flame" is kept.
        assertEquals(listOf(TabConf("mine", "Me", "home"), TabConf("mine", "", "flame")), c.tabs)
        assertEquals("flat", c.centerStyle)
        // List 99 is expected as 20 and home_rows 31 as 8, while market 5 stays 5.
        assertEquals(listOf(20, 5, 8), listOf(c.sizeList, c.sizeMarket, c.sizeHome))
        // A reply with no config object parses to the full defaults.
        assertEquals(AppConf.defaults(), AppConf.parse(JSONObject("""{"ok":true}""")))
        // When no tab survives the filter, the default tabs take their place.
        assertEquals(AppConf.defaults().tabs, AppConf.parse(JSONObject("""{"config":{"tabs":[{"id":"x"}]}}""")).tabs)
    }

    @Test fun unauthorizedClearsTokenAndAsksForLoginOnlyWhenSignedIn() {
        var asked = 0
        Api.onNeedLogin = { asked++ }
        Api.token = StubServer.createUser("13800000021")
        assertTrue(Api.get("/api/app/account?lang=cn").ok)
        // After revokeAll the next request answers 401, and the client must clear its token and
        // ask for login once.
        StubServer.revokeAll()
        assertEquals(401, Api.get("/api/app/account?lang=cn").status)
        assertNull(Api.token)
        assertEquals(1, asked)
        // A second 401 while already signed out must not ask again, so the count stays at 1.
        assertEquals(401, Api.get("/api/app/account?lang=cn").status)
        assertEquals(1, asked)
        Api.onNeedLogin = null
    }

    @Test fun cacheKeepsFreshEntriesOnly() {
        Api.cachePut("k", JSONObject("""{"a":1}"""))
        // Putting null over an existing entry is expected to leave that entry in place.
        Api.cachePut("k", null)
        assertEquals(1, Api.cacheGet("k")!!.getInt("a"))
        // A negative maximum age makes any entry too old, so even the fresh one is rejected.
        assertNull(Api.cacheGet("k", maxAgeSec = -1))
        assertNull(Api.cacheGet("other"))
    }

    @Test fun formulaMarksNeedDateTypeAndFormulas() {
        // Only the first mark is valid: X is not B or S, the third has an empty date and the
        // fourth has no formulas.
        val marks = parseFormulaMarks(JSONObject("""{"marks":[
            {"date":"2025-06-10","type":"B","formulas":[{"code":"f1","name":"F","ret":null}]},
            {"date":"2025-06-11","type":"X","formulas":[{"code":"f1"}]},
            {"date":"","type":"S","formulas":[{"code":"f1"}]},
            {"date":"2025-06-12","type":"S"}]}"""))
        assertEquals(1, marks.size)
        // hold is absent from the input and is expected to default to 5.
        assertEquals(5, marks[0].formulas[0].hold)
        assertNull(marks[0].formulas[0].ret)
    }

    @Test fun priceLimitsFollowBoardAndName() {
        assertEquals(1.0, stockPriceLimitPct("SH", "000001", "上证指数", true), 0.0)
        // The BJ board keeps 30 percent even for an ST name, and the lower-case market still
        // matches.
        assertEquals(0.30, stockPriceLimitPct("bj", "830799", "ST X", false), 0.0)
        assertEquals(0.20, stockPriceLimitPct("SZ", "300750", "*ST Y", false), 0.0)
        // The main-board name "st z" drops to 5 percent, so the ST check ignores case, while the
        // 300 symbol above keeps 20 percent with *ST.
        assertEquals(0.05, stockPriceLimitPct("SH", "600001", "st z", false), 0.0)
        assertEquals(0.10, stockPriceLimitPct("SH", "600000", "浦发银行", false), 0.0)
        // An unknown language falls back to the English text, and an unknown key comes back as
        // itself.
        assertEquals("Return", markText("xx", "ret"))
        assertEquals("nokey", markText("cn", "nokey"))
    }
}
