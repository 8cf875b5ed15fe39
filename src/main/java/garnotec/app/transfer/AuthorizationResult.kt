/*
 * Outcome of authorizing a transfer: authorized, denied, or failed with a reason.
 */
package garnotec.app.transfer

sealed class AuthorizationResult {
  data object Authorized : AuthorizationResult()
  data object Denied : AuthorizationResult()
  data class Failed(val reason: String) : AuthorizationResult()
}
