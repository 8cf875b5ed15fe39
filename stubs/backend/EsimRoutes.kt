// Stand-in for the app's backend server, used by tests and the start command:
// Travel eSIM area — destinations from the seed and each one's data packages (browse only), with the
// display strings built from the package's data, days, price and speed.
package backend

import java.util.Locale
import org.json.JSONObject

fun esimRoutes(s: BackendServer): Map<String, Handler> {
    val regions = s.state.seed.getJSONObject("esim").getJSONArray("regions")
    fun all(): List<JSONObject> = regions.objects()

    return mapOf(
        "GET esim-regions.php" to { r ->
            r.auth()
            ok("regions" to all().map { json("code" to it.getString("code"), "name" to it.getString("name")) })
        },
        "GET esim-packages.php" to { r ->
            r.auth()
            val region = all().firstOrNull { it.getString("code").equals(r.str("region_code"), true) }
                ?: reject(404, "region_not_found", "Unknown destination.")
            val packages = region.getJSONArray("packages")
            ok("region_code" to region.getString("code"), "packages" to packages.objects().map {
                json("code" to it.getString("code"), "name" to it.getString("name"), "data_display" to "${it.getInt("data_gb")} GB",
                    "validity_display" to "${it.getInt("days")} days",
                    "price_display" to "₦" + String.format(Locale.US, "%,.2f", it.getLong("price_kobo") / 100.0), "speed" to it.getString("speed"))
            })
        },
    )
}
