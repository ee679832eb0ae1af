/*
 * Plain value holder for an order's number, payment URL, title and amount, with the amount kept as
 * text.
 */
package cc.teldatro.stocklibs

data class PayOrder(val no: String, val url: String, val title: String, val amount: String)
