package cc.teldatro.stocklibs

/** A formula's buy (B) or sell (S) mark on one K-line date. */
data class FormulaMark(val date: String, val type: String, val formulas: List<FormulaMarkFormula>)

data class FormulaMarkFormula(
    val code: String,
    val name: String,
    val signalDate: String,
    val entryDate: String,
    val exitDate: String,
    val hold: Int,
    val ret: Double?,
)
