package app.config

import app.util.HexUtil

/**
 * Text helpers for the link's messages.
 */
object ConfigStore {
    /**
     * A request as "<id hex>: <payload hex>" for the timeout and rejection messages, e.g.
     * "7A0: 22 10 30".
     */
    @JvmStatic
    fun formatCommand(payload: ByteArray, id: Int): String =
        Integer.toHexString(id).uppercase() + ": " + HexUtil.toHexString(0, payload.size, payload)
}
