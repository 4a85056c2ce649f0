package app.hook

/** The framework's hidden PinSet type. */
object PinSetProxy {
    /** PinSet.EMPTY_PINSET: a pin set that pins nothing. */
    fun getEmptyPinSet(): Any =
        Class.forName("android.security.net.config.PinSet").getField("EMPTY_PINSET").get(null)!!
}
