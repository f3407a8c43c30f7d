/*
 * Reads a TokenResult's token; any other argument type throws ClassCastException.
 */
package unnamed

import tokens.TokenResult

object AppCheckTokens {
    @JvmStatic
    fun read(result: Any?): String? = (result as TokenResult).token
}
