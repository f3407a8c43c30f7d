package errors

class ServiceException(message: String? = null) : Exception(message)

class StatusException(@JvmField val code: String, message: String? = code) : Exception(message)
