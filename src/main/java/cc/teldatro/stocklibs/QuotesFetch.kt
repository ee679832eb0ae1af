package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

// 行情明细分页请求（/api/app/list）
// pageSize = 每页行数
suspend fun QuotesFetch(
    pageSize: Int, lang: String, sort: MutableState<String>, desc: MutableState<Boolean>,
    page: MutableState<Int>, board: MutableState<String>
): Api.Res =
    Api.get(
        "/api/app/list?sort=" + sort.value + "&order=" + (if (desc.value) "desc" else "asc") +
            "&page=" + page.value + "&size=" + pageSize + "&lang=" + lang +
            "&board=" + board.value
    )
