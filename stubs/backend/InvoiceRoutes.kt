// Stand-in for the app's backend server, used by tests and the start command:
// invoices area (customer-invoices.php, one "action" per request) — a small business's invoices,
// quotes and receipts, all money in kobo. Line totals are qty in thousandths × unit price; a percent
// or fixed discount; VAT per taxable line (after its share of the discount) at the document's rate;
// WHT expected on the amount before VAT. Drafts get INV-/QT- numbers per customer when issued;
// payments against the balance get RCP- receipts; WHT credits; reversals; the dashboard; clients from
// the documents; the business profile and bank accounts; and one-page PDFs written here by hand
// (Helvetica text lines). Everything lives in memory.
package backend

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class InvItem(val description: String, val qtyMilli: Long, val unitPriceKobo: Long, val taxable: Boolean)

class InvDoc(val id: Long, val owner: Customer, val docType: String, val requestId: String) {
    var status = "draft"
    var number: String? = null
    var clientId = 0L
    var clientName = ""
    var dueDate: String? = null
    var items = listOf<InvItem>()
    var vatEnabled = false
    var vatBp = 750L
    var discountType = "none"
    var discountValue = 0L
    var whtBp = 0L
    var notes = ""
    var token: String? = null
    var bank: JSONObject? = null
    var convertedTo = 0L
}

/** A payment row; a reversal has a negative amount and points at the payment it reverses. */
class InvPayment(
    val id: Long, val doc: InvDoc, val amountKobo: Long, val method: String, val payerName: String,
    val reversesId: Long?, val requestId: String, val paidOn: String,
)

class InvReceipt(val id: Long, val payment: InvPayment, val number: String) { var status = "issued" }

/** One customer's business details, bank accounts, clients and number sequences. */
class InvBook {
    var profile = json("business_name" to "", "phone" to "", "email" to "", "address" to "", "tin" to "",
        "vat_enabled" to 0, "vat_bp" to 750)
    val banks = mutableListOf<JSONObject>()
    val clients = mutableListOf<JSONObject>()
    private val seq = mutableMapOf<String, Int>()
    fun next(prefix: String): String = "%s-%04d".format(prefix, seq.merge(prefix, 1, Int::plus))
}

class InvTotals(val lines: List<Long>, val subtotal: Long, val discount: Long, val vat: Long, val gross: Long, val wht: Long)

/** a × b / d rounded half up. */
private fun mulDiv(a: Long, b: Long, d: Long): Long =
    BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).divide(BigDecimal.valueOf(d), 0, RoundingMode.HALF_UP).longValueExact()

fun invTotals(items: List<InvItem>, vatEnabled: Boolean, vatBp: Long, discountType: String, discountValue: Long, whtBp: Long): InvTotals {
    val lines = items.map { mulDiv(it.qtyMilli, it.unitPriceKobo, 1000) }
    val sub = lines.sum()
    val discount = when (discountType) { "percent" -> mulDiv(sub, discountValue, 10_000); "fixed" -> discountValue; else -> 0L }
    if (discount > sub) reject(422, "invalid_amounts", "The discount cannot be more than the subtotal.")
    val vat = if (!vatEnabled || sub == 0L) 0L else items.indices.filter { items[it].taxable }
        .sumOf { mulDiv(lines[it] - mulDiv(discount, lines[it], sub), vatBp, 10_000) }
    return InvTotals(lines, sub, discount, vat, sub - discount + vat, mulDiv(sub - discount, whtBp, 10_000))
}

private fun pdfMoney(kobo: Long) = "NGN " + "%,.2f".format(Locale.US, BigDecimal.valueOf(kobo, 2))

private fun pdfText(s: String) = s.map { if (it.code in 32..255) it else '?' }.joinToString("")
    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

/** A one-page A4 PDF, base64: each line is (left, right); a left text starting with "#" is a bold heading. */
fun pdfBase64(lines: List<Pair<String, String>>): String {
    val content = StringBuilder()
    var y = 790
    for ((left, right) in lines) {
        val bold = left.startsWith("#")
        val size = if (bold) 15 else 11
        if (bold && y < 790) y -= 9
        content.append("BT /F${if (bold) 2 else 1} $size Tf 50 $y Td (${pdfText(left.removePrefix("#"))}) Tj ET\n")
        if (right.isNotEmpty()) content.append("BT /F1 $size Tf 400 $y Td (${pdfText(right)}) Tj ET\n")
        y -= if (bold) 24 else 17
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
    )
    val out = ByteArrayOutputStream()
    fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    w("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.size().also { w("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.size()
    w("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { w("%010d 00000 n \n".format(it)) }
    w("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return Base64.getEncoder().encodeToString(out.toByteArray())
}

fun invoiceRoutes(s: BackendServer): Map<String, Handler> {
    val books = mutableMapOf<Long, InvBook>()
    val docs = mutableListOf<InvDoc>()
    val payments = mutableListOf<InvPayment>()
    val receipts = mutableListOf<InvReceipt>()
    /** WHT credits: document and amount. */
    val credits = mutableListOf<Pair<InvDoc, Long>>()
    val random = SecureRandom()
    var nextId = 1L
    val open = listOf("issued", "sent", "viewed")

    fun today() = LocalDate.now(State.LAGOS)
    fun totals(d: InvDoc) = invTotals(d.items, d.vatEnabled, d.vatBp, d.discountType, d.discountValue, d.whtBp)
    fun paid(d: InvDoc) = payments.filter { it.doc === d }.sumOf { it.amountKobo }
    fun credited(d: InvDoc) = credits.filter { it.first === d }.sumOf { it.second }
    fun outstanding(d: InvDoc) = totals(d).gross - paid(d) - credited(d)
    fun overdue(d: InvDoc) = d.docType == "invoice" && d.status in open && outstanding(d) > 0 &&
        d.dueDate?.let { LocalDate.parse(it) < today() } == true
    fun defaultBank(b: InvBook) = b.banks.firstOrNull { it.optInt("is_default") == 1 }
        ?.let { json("account_name" to it.optString("account_name"), "bank_name" to it.optString("bank_name"), "account_number" to it.optString("account_number")) }
    fun publicUrl(d: InvDoc) = d.token?.let { "https://billam.com.ng/inv/?t=$it" }

    fun receiptJson(rc: InvReceipt) = json("id" to rc.id, "allocation_id" to rc.payment.id, "receipt_number" to rc.number,
        "status" to rc.status, "payer_name" to rc.payment.payerName.ifEmpty { null }, "client_name" to rc.payment.doc.clientName,
        "invoice_number" to rc.payment.doc.number, "amount_kobo" to rc.payment.amountKobo, "paid_on" to rc.payment.paidOn,
        "document_id" to rc.payment.doc.id)

    fun docJson(d: InvDoc, book: InvBook): JSONObject {
        val t = totals(d)
        val out = outstanding(d)
        val fin = when { out <= 0 -> "paid"; paid(d) + credited(d) > 0 -> "partially_paid"; else -> "unpaid" }
        return json("id" to d.id, "doc_type" to d.docType, "status" to d.status, "doc_number" to d.number,
            "client_id" to d.clientId, "client_name" to d.clientName, "due_date" to d.dueDate,
            "items" to d.items.mapIndexed { i, it ->
                json("description" to it.description, "qty_milli" to it.qtyMilli, "unit_price_kobo" to it.unitPriceKobo,
                    "taxable" to (if (it.taxable) 1 else 0), "line_total_kobo" to t.lines[i])
            },
            "vat_enabled" to (if (d.vatEnabled) 1 else 0), "vat_bp" to d.vatBp, "discount_type" to d.discountType,
            "discount_value" to d.discountValue, "wht_bp" to d.whtBp, "notes" to d.notes,
            "subtotal_kobo" to t.subtotal, "discount_kobo" to t.discount, "vat_kobo" to t.vat,
            "gross_total_kobo" to t.gross, "wht_expected_kobo" to t.wht,
            "money" to json("paid_kobo" to paid(d), "credited_kobo" to credited(d), "outstanding_kobo" to out,
                "financial_status" to fin, "overdue" to overdue(d)),
            "payments" to payments.filter { it.doc === d }.map {
                json("id" to it.id, "amount_kobo" to it.amountKobo, "method" to it.method,
                    "payer_name" to it.payerName.ifEmpty { null }, "reverses_id" to it.reversesId, "paid_on" to it.paidOn)
            },
            "receipts" to receipts.filter { it.payment.doc === d }.map(::receiptJson),
            "bank" to if (d.status == "draft") defaultBank(book) else d.bank,
            "public_token" to d.token)
    }

    fun items(a: JSONArray?): List<InvItem> {
        val list = (0 until (a?.length() ?: 0)).map { a!!.optJSONObject(it) ?: JSONObject() }
        need(list.size in 1..50, "invalid_items", "Add between 1 and 50 items.")
        return list.map { o ->
            val price = if (o.has("unit_price_kobo")) o.optLong("unit_price_kobo", -1) else -1
            need(o.optLong("qty_milli", 0) > 0 && price >= 0, "invalid_items", "Check every item: what it is for, quantity and price.")
            val taxable = when (val t = o.opt("taxable")) { is Boolean -> t; is Number -> t.toInt() == 1; else -> true }
            InvItem(o.optString("description").trim(), o.getLong("qty_milli"), price, taxable)
        }
    }

    /** Reads the tax and discount settings into [d] and checks its totals. */
    fun settings(r: Request, d: InvDoc) {
        d.vatEnabled = r.str("vat_enabled") in listOf("1", "true")
        d.vatBp = r.str("vat_bp").toLongOrNull() ?: 750
        need(d.vatBp in 0..10_000, "invalid_vat_rate", "Enter a VAT rate between 0 and 100.")
        d.whtBp = r.str("wht_bp").toLongOrNull() ?: 0
        need(d.whtBp in listOf(0L, 500L, 1000L), "invalid_wht", "Withholding tax is 5% or 10%.")
        d.discountType = r.str("discount_type").ifEmpty { "none" }
        d.discountValue = if (d.discountType == "none") 0 else r.str("discount_value").toLongOrNull() ?: 0
        need(d.discountType in listOf("none", "percent", "fixed") && (d.discountType == "none" || d.discountValue > 0) &&
            (d.discountType != "percent" || d.discountValue <= 10_000), "invalid_amounts", "Enter the discount amount, or choose No discount.")
        totals(d)
    }

    fun copyOf(d: InvDoc, type: String, requestId: String) = InvDoc(nextId++, d.owner, type, requestId).also { n ->
        n.clientId = d.clientId; n.clientName = d.clientName; n.items = d.items; n.vatEnabled = d.vatEnabled; n.vatBp = d.vatBp
        n.discountType = d.discountType; n.discountValue = d.discountValue; n.whtBp = d.whtBp; n.notes = d.notes
        n.dueDate = today().plusDays(if (type == "invoice") 7 else 14).toString()
        docs += n
    }

    fun save(r: Request, c: Customer, book: InvBook): Reply {
        val existing = r.str("id").toLongOrNull()?.let { id -> docs.firstOrNull { it.owner === c && it.id == id } ?: reject(404, "not_found", "That document was not found.") }
        val key = r.str("client_request_id")
        if (existing == null) docs.firstOrNull { it.owner === c && key.isNotEmpty() && it.requestId == key }?.let { return ok("document" to docJson(it, book)) }
        if (existing != null && existing.status != "draft") reject(409, "not_a_draft", "Only drafts can be edited.")
        val type = existing?.docType ?: r.str("doc_type")
        need(type in listOf("invoice", "quote"), "invalid_doc_type", "Choose invoice or quote.")
        val name = r.str("client_name").trim()
        need(name.isNotEmpty(), "client_required", "Add your client's name.")
        val due = r.str("due_date").ifEmpty { null }
        need(due == null || runCatching { LocalDate.parse(due) }.isSuccess, "invalid_due_date", "Choose a due date.")
        val items = items(r.body.optJSONArray("items"))
        need(items.all { it.description.isNotEmpty() }, "invalid_items", "Check every item: what it is for, quantity and price.")
        settings(r, InvDoc(0, c, type, key).also { it.items = items })
        val client = book.clients.firstOrNull { it.optLong("id") == (r.str("client_id").toLongOrNull() ?: -1) }
            ?: book.clients.firstOrNull { it.optString("name").equals(name, true) }
            ?: json("id" to nextId++, "name" to name).also { book.clients += it }
        val d = existing ?: InvDoc(nextId++, c, type, key).also { docs += it }
        d.items = items
        settings(r, d)
        d.clientId = client.getLong("id"); d.clientName = client.getString("name"); d.dueDate = due; d.notes = r.str("notes").trim()
        return ok("document" to docJson(d, book))
    }

    fun money(r: Request, c: Customer, book: InvBook): Reply {
        val key = r.str("client_request_id")
        if (r.str("action") == "payment_record")
            payments.firstOrNull { it.doc.owner === c && key.isNotEmpty() && it.requestId == key }?.let { return ok("document" to docJson(it.doc, book)) }
        val d = docs.firstOrNull { it.owner === c && it.id == r.str("id").toLongOrNull() } ?: reject(404, "not_found", "That document was not found.")
        if (d.docType != "invoice" || d.status !in open) reject(409, "not_issued", "Issue the invoice first.")
        val amount = r.str("amount_kobo").toLongOrNull() ?: 0
        need(amount > 0, "invalid_amount", "Enter the amount.")
        need(amount <= outstanding(d), "exceeds_balance", "That is more than the balance of ${pdfMoney(outstanding(d))}.")
        if (r.str("action") == "adjustment_add") {
            need(r.str("type") == "wht_credit", "invalid_type", "Unknown adjustment.")
            credits += d to amount
        } else {
            val method = r.str("method")
            need(method in listOf("transfer", "cash", "pos"), "invalid_method", "Choose transfer, cash or POS.")
            val p = InvPayment(nextId++, d, amount, method, r.str("payer_name").trim(), null, key, today().toString())
            payments += p
            receipts += InvReceipt(nextId++, p, book.next("RCP"))
        }
        return ok("document" to docJson(d, book))
    }

    fun docPdf(d: InvDoc, book: InvBook): Reply {
        val p = book.profile
        val t = totals(d)
        val kind = if (d.docType == "quote") "Quote" else "Invoice"
        val lines = mutableListOf("#" + p.optString("business_name") to "",
            listOf(p.optString("phone"), p.optString("email")).filter { it.isNotBlank() }.joinToString(" · ") to "",
            p.optString("address") to "", (if (p.optString("tin").isBlank()) "" else "TIN: " + p.optString("tin")) to "",
            "#${kind.uppercase()} ${d.number ?: "DRAFT"}" + (if (d.status == "void") " (CANCELLED)" else "") to "",
            "Bill to: ${d.clientName}" to "", (d.dueDate?.let { (if (d.docType == "quote") "Valid until: " else "Due: ") + it } ?: "") to "")
        d.items.forEachIndexed { i, it ->
            lines += "${it.description} x ${BigDecimal.valueOf(it.qtyMilli, 3).stripTrailingZeros().toPlainString()} @ ${pdfMoney(it.unitPriceKobo)}" +
                (if (d.vatEnabled && !it.taxable) " (no VAT)" else "") to pdfMoney(t.lines[i])
        }
        lines += listOf("Subtotal" to pdfMoney(t.subtotal), "Discount" to "-" + pdfMoney(t.discount),
            "VAT (${BigDecimal.valueOf(d.vatBp, 2).stripTrailingZeros().toPlainString()}%)" to pdfMoney(t.vat),
            "#Total" to pdfMoney(t.gross), "WHT your client may deduct" to pdfMoney(t.wht))
            .filter { it.first == "#Total" || it.second.trimStart('-') != pdfMoney(0) }
        if (d.docType == "invoice" && d.status != "draft") lines += listOf("Paid" to pdfMoney(paid(d) + credited(d)), "#Balance" to pdfMoney(outstanding(d)))
        (if (d.status == "draft") defaultBank(book) else d.bank)?.let {
            lines += "Pay to: ${it.optString("account_name")}, ${it.optString("bank_name")} ${it.optString("account_number")}" to ""
        }
        lines += d.notes to ""
        return ok("pdf_base64" to pdfBase64(lines.filter { it.first.isNotBlank() }), "filename" to "$kind-${d.number ?: "Draft-${d.id}"}.pdf",
            "public_url" to publicUrl(d))
    }

    fun receiptPdf(rc: InvReceipt, book: InvBook): Reply {
        val p = rc.payment
        val lines = listOf("#" + book.profile.optString("business_name") to "", book.profile.optString("phone") to "",
            "#RECEIPT ${rc.number}" + (if (rc.status == "void") " (VOID)" else "") to "",
            "Received from" to p.payerName.ifEmpty { p.doc.clientName }, "Amount" to pdfMoney(p.amountKobo),
            "Method" to (if (p.method == "pos") "POS" else p.method.replaceFirstChar { it.uppercase() }),
            "For invoice" to (p.doc.number ?: ""), "Date" to p.paidOn, "Balance on the invoice" to pdfMoney(outstanding(p.doc)))
        return ok("pdf_base64" to pdfBase64(lines.filter { it.first.isNotBlank() }), "filename" to "Receipt-${rc.number}.pdf",
            "public_url" to publicUrl(p.doc))
    }

    fun handle(r: Request): Reply {
        val c = r.auth()
        val book = books.getOrPut(c.id) { InvBook() }
        val action = r.str("action")
        val d = if (action in listOf("doc_get", "doc_issue", "doc_status", "doc_convert", "doc_duplicate", "doc_void", "doc_delete_draft", "doc_pdf"))
            docs.firstOrNull { it.owner === c && it.id == r.str("id").toLongOrNull() } ?: reject(404, "not_found", "That document was not found.") else null
        val q = r.str("q").trim()
        val limit = (r.str("limit").toIntOrNull() ?: 100).coerceIn(1, 100)
        return when (action) {
            "dashboard" -> {
                val issued = docs.filter { it.owner === c && it.docType == "invoice" && it.status in open }
                val month = today().toString().take(7)
                ok("dashboard" to json("outstanding_kobo" to issued.sumOf { outstanding(it) },
                    "overdue_kobo" to issued.filter { overdue(it) }.sumOf { outstanding(it) },
                    "collected_this_month_kobo" to payments.filter { it.doc.owner === c && it.paidOn.startsWith(month) }.sumOf { it.amountKobo }))
            }
            "doc_list" -> ok("documents" to docs.filter { it.owner === c && it.docType == r.str("doc_type") &&
                (q.isEmpty() || it.clientName.contains(q, true) || it.number?.contains(q, true) == true) }
                .reversed().take(limit).map { docJson(it, book) })
            "receipts_list" -> ok("receipts" to receipts.filter { it.payment.doc.owner === c && (q.isEmpty() || it.number.contains(q, true) ||
                it.payment.payerName.contains(q, true) || it.payment.doc.clientName.contains(q, true) || it.payment.doc.number?.contains(q, true) == true) }
                .reversed().take(limit).map(::receiptJson))
            "doc_get" -> ok("document" to docJson(d!!, book))
            "clients_list" -> ok("clients" to book.clients.filter { cl -> docs.any { it.owner === c && it.clientId == cl.getLong("id") } })
            "calc_preview" -> {
                val t = InvDoc(0, c, "invoice", "").also { it.items = items(r.body.optJSONArray("items")); settings(r, it) }.let(::totals)
                ok("totals" to json("subtotal_kobo" to t.subtotal, "discount_kobo" to t.discount, "vat_kobo" to t.vat,
                    "gross_total_kobo" to t.gross, "wht_expected_kobo" to t.wht))
            }
            "doc_save" -> save(r, c, book)
            "doc_issue" -> {
                if (d!!.status != "draft") reject(409, "not_a_draft", "This document is already issued.")
                need(book.profile.optString("business_name").isNotBlank(), "profile_incomplete", "Add your business name before issuing.")
                d.number = book.next(if (d.docType == "quote") "QT" else "INV")
                d.status = "issued"
                d.token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                d.bank = defaultBank(book)
                ok("document" to docJson(d, book))
            }
            "doc_status" -> {
                val to = r.str("status")
                val doc = d!!
                if (!(to == "sent" && doc.status == "issued") && !(to == "declined" && doc.docType == "quote" && doc.status in open))
                    reject(409, "invalid_status", "That change is not possible now.")
                doc.status = to
                ok("document" to docJson(doc, book))
            }
            "doc_convert" -> {
                if (d!!.docType != "quote" || d.status !in open + "accepted") reject(409, "invalid_status", "Only an open quote can become an invoice.")
                d.status = "accepted"
                val inv = docs.firstOrNull { it.id == d.convertedTo } ?: copyOf(d, "invoice", "").also { d.convertedTo = it.id }
                ok("document" to docJson(inv, book))
            }
            "doc_duplicate" -> {
                val key = r.str("client_request_id")
                val copy = docs.firstOrNull { it.owner === c && key.isNotEmpty() && it.requestId == key } ?: copyOf(d!!, d.docType, key)
                ok("document" to docJson(copy, book))
            }
            "doc_void" -> {
                if (d!!.status == "draft" || d.status == "void") reject(409, "not_issued", "Only an issued document can be cancelled.")
                if (paid(d) > 0) reject(409, "has_payments", "Reverse the payments first.")
                need(r.str("reason").isNotBlank(), "reason_required", "Give a short reason.")
                d.status = "void"
                ok("document" to docJson(d, book))
            }
            "doc_delete_draft" -> {
                if (d!!.status != "draft") reject(409, "not_a_draft", "Issued documents cannot be deleted.")
                docs.remove(d)
                ok()
            }
            "payment_record", "adjustment_add" -> money(r, c, book)
            "payment_reverse" -> {
                val p = payments.firstOrNull { it.doc.owner === c && it.reversesId == null && it.id == r.str("allocation_id").toLongOrNull() }
                    ?: reject(404, "not_found", "That payment was not found.")
                if (payments.any { it.reversesId == p.id }) reject(409, "already_reversed", "That payment is already reversed.")
                need(r.str("reason").isNotBlank(), "reason_required", "Give a short reason.")
                payments += InvPayment(nextId++, p.doc, -p.amountKobo, p.method, p.payerName, p.id, "", today().toString())
                receipts.filter { it.payment === p }.forEach { it.status = "void" }
                ok("document" to docJson(p.doc, book))
            }
            "doc_pdf" -> docPdf(d!!, book)
            "receipt_pdf" -> receiptPdf(receipts.firstOrNull { it.payment.doc.owner === c && it.id == r.str("id").toLongOrNull() }
                ?: reject(404, "not_found", "That receipt was not found."), book)
            "profile_get" -> ok("profile" to book.profile)
            "profile_save" -> {
                need(r.str("business_name").isNotBlank(), "business_name_required", "Add your business name.")
                val vatBp = r.str("vat_bp").toLongOrNull() ?: 750
                need(vatBp in 0..10_000, "invalid_vat_rate", "Enter a VAT rate between 0 and 100.")
                book.profile = json("business_name" to r.str("business_name").trim(), "phone" to r.str("phone").trim(),
                    "email" to r.str("email").trim(), "address" to r.str("address").trim(), "tin" to r.str("tin").trim(),
                    "vat_enabled" to (if (r.str("vat_enabled") in listOf("1", "true")) 1 else 0), "vat_bp" to vatBp)
                ok("profile" to book.profile)
            }
            "bank_list" -> ok("banks" to book.banks)
            "bank_save" -> {
                need(r.str("bank_name").isNotBlank() && r.str("account_number").matches(Regex("\\d{10}")) && r.str("account_name").isNotBlank(),
                    "invalid_bank", "For a bank account, fill all three fields; the number must be 10 digits.")
                val b = r.str("id").toLongOrNull()?.let { id -> book.banks.firstOrNull { it.getLong("id") == id } ?: reject(404, "not_found", "That account was not found.") }
                    ?: json("id" to nextId++, "is_default" to (if (book.banks.isEmpty()) 1 else 0)).also { book.banks += it }
                b.put("bank_name", r.str("bank_name").trim()).put("account_number", r.str("account_number")).put("account_name", r.str("account_name").trim())
                ok()
            }
            "bank_delete" -> {
                val b = book.banks.firstOrNull { it.getLong("id") == r.str("id").toLongOrNull() } ?: reject(404, "not_found", "That account was not found.")
                book.banks.remove(b)
                if (b.getInt("is_default") == 1) book.banks.firstOrNull()?.put("is_default", 1)
                ok()
            }
            else -> reject(400, "invalid_action", "Unknown action.")
        }
    }

    return mapOf("POST customer-invoices.php" to ::handle)
}
