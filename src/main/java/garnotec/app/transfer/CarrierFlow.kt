/*
 * Lists the two transfer flow kinds a CarrierProfile can declare.
 */
package garnotec.app.transfer

enum class CarrierFlow {
  SINGLE_REQUEST_PROVIDER,
  INTERACTIVE_PROVIDER,
}
