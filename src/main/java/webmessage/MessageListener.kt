/*
 * Callback taking a reply proxy and a message's text, usable as a lambda.
 */
package webmessage

import webkit.InvocationReplyProxy

fun interface MessageListener {
    fun onMessage(reply: InvocationReplyProxy, message: String)
}
