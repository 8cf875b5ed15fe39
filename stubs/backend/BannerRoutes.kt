// Stand-in for the app's backend server, used by tests and the start command:
// home banners — a strip and a popup picked from the seeded banners per customer, the customer's
// promotions setting, and the banner events the app reports.
package backend

import java.util.WeakHashMap

data class BannerEvent(val customerId: Long, val bannerId: Int, val event: String)

/** Per customer id: the promotions setting (on unless set), hidden banner ids, reported events. */
class BannerBook {
    val promos = mutableMapOf<Long, Boolean>()
    val hidden = mutableMapOf<Long, MutableSet<Int>>()
    val events = mutableListOf<BannerEvent>()
}

private val books = WeakHashMap<State, BannerBook>()

/** This server's banner state. */
val State.banners: BannerBook get() = synchronized(books) { books.getOrPut(this) { BannerBook() } }

fun bannerRoutes(s: BackendServer): Map<String, Handler> {
    val all = s.state.seed.optJSONArray("banners").objects()
    return mapOf(
        "GET customer-banners.php" to { r ->
            val c = r.auth()
            val promos = s.state.banners.promos[c.id] ?: true
            val hidden = s.state.banners.hidden[c.id].orEmpty()
            // Promotional (style "promo") banners only while promotions are on; a hidden one never again.
            val open = all.filter { (promos || it.optString("style") != "promo") && it.getInt("id") !in hidden }
            ok(
                "promos" to promos,
                "strip" to open.firstOrNull { it.optString("kind") == "strip" },
                "popup" to open.firstOrNull { it.optString("kind") == "popup" },
            )
        },
        "POST customer-banners.php" to { r ->
            val c = r.auth()
            val book = s.state.banners
            when (r.str("action")) {
                "pref" -> {
                    if (!r.body.has("promos")) reject(422, "missing_promos", "Choose whether to show promotions.")
                    book.promos[c.id] = r.body.optBoolean("promos")
                    ok("promos" to book.promos[c.id])
                }
                "event" -> {
                    val id = r.str("banner_id").toIntOrNull()
                    val event = r.str("event")
                    if (id == null || all.none { it.getInt("id") == id }) reject(404, "banner_not_found", "No such banner.")
                    if (event !in setOf("view", "click", "dismiss", "hide")) reject(422, "invalid_event", "Unknown banner event.")
                    book.events += BannerEvent(c.id, id, event)
                    if (event == "hide") book.hidden.getOrPut(c.id) { mutableSetOf() } += id
                    ok()
                }
                else -> reject(422, "invalid_action", "Unknown banner action.")
            }
        },
    )
}
