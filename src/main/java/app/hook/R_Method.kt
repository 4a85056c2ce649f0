package app.hook

/** The framework's internal resources, whose layouts the system's notification templates use. */
object R_Method {
    object layout {
        val TYPE: Class<*> = Class.forName("com.android.internal.R\$layout")
    }
}
