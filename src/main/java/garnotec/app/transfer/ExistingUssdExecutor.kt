package garnotec.app.transfer

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Provider without carrier command logic: it waits briefly and reports that no
 * carrier transaction provider is configured.
 */
class ExistingUssdExecutor(context: Context) : CarrierAirtimeProvider {
  private val appContext = context.applicationContext

  override suspend fun transfer(
    network: String,
    subscriptionId: Int,
    recipient: String,
    amount: Int,
    sharePin: String,
  ): TransferExecutionResult {
    // Every call ends in Unknown after 700 ms, whatever the network, recipient or amount.
    delay(700)
    return TransferExecutionResult.Unknown("Carrier transaction provider is not configured")
  }
}
