package apis

object ApiRegistry {
    @JvmField
    val api: Any? = null
}
