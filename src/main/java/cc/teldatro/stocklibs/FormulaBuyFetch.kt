package cc.teldatro.stocklibs

import androidx.compose.runtime.MutableState

/** Asks for a pay order for the formula; spec is "license" or "track". */
suspend fun fetchFormulaResult(f: FormulaBrief, spec: MutableState<String>): Api.Res =
    Api.post("/api/app/formula/buy", Api.body("code" to f.code, "spec" to spec.value))
