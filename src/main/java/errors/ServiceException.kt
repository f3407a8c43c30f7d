/*
 * Two exceptions: one with no message, one exposing its status code as message.
 */
package errors

class ServiceException : Exception()

class StatusException(@JvmField val code: String) : Exception(code)
