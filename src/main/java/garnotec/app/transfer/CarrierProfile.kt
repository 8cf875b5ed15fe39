package garnotec.app.transfer

/**
 * Carrier definition; an operator name matches when it contains one of the aliases.
 */
data class CarrierProfile(
  val id: String,
  val name: String,
  val aliases: List<String>,
  val pinLength: Int,
  val flow: CarrierFlow,
) {
  /**
   * Substring match, so "MTN Nigeria" matches alias "MTN", ignoring case.
   */
  fun matches(operator: String): Boolean = aliases.any { operator.contains(it, ignoreCase = true) }
}
