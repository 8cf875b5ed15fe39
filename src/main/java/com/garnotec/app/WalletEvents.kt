/*
 * Holds the action string used to signal that wallet data changed.
 */
package com.garnotec.app

object WalletEvents {
    const val ACTION_WALLET_CHANGED = "com.garnotec.app.WALLET_CHANGED"
}
