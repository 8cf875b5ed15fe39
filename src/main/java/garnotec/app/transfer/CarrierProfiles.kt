/*
 * Defines three fixed carrier profiles and finds one by case-insensitive id or by operator name.
 */
package garnotec.app.transfer

object CarrierProfiles {
  val MTN = CarrierProfile(
    id = "MTN",
    name = "MTN",
    aliases = listOf("MTN", "MTN NG", "MTN Nigeria"),
    pinLength = 4,
    flow = CarrierFlow.SINGLE_REQUEST_PROVIDER,
  )

  val AIRTEL = CarrierProfile(
    id = "AIRTEL",
    name = "Airtel",
    aliases = listOf("Airtel", "Airtel NG", "Airtel Nigeria"),
    pinLength = 4,
    flow = CarrierFlow.INTERACTIVE_PROVIDER,
  )

  val GLO = CarrierProfile(
    id = "GLO",
    name = "Glo",
    aliases = listOf("Glo", "Globacom"),
    pinLength = 5,
    flow = CarrierFlow.SINGLE_REQUEST_PROVIDER,
  )

  val all: List<CarrierProfile> = listOf(MTN, AIRTEL, GLO)

  fun fromId(id: String): CarrierProfile? = all.firstOrNull { it.id.equals(id, ignoreCase = true) }

  /**
   * Returns the first profile in list order whose alias appears in the operator name, so a name
   * holding aliases of two carriers resolves to the earlier one; null if none match.
   */
  fun fromOperator(operator: String): CarrierProfile? = all.firstOrNull { it.matches(operator) }
}
