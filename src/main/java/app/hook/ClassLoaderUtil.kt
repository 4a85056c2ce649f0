package app.hook

/**
 * Class lookups that answer null instead of throwing when a class is absent.
 */
object ClassLoaderUtil {

    /** The class named, through loader when one is given, else through this SDK's loader; null when absent. */
    @JvmStatic
    @JvmOverloads
    fun loadClass(name: String, loader: ClassLoader? = null): Class<*>? {
        return try {
            Class.forName(name, false, loader ?: ClassLoaderUtil::class.java.classLoader)
        } catch (e: ClassNotFoundException) {
            null
        } catch (e: LinkageError) {
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun findClass(name: String, loader: ClassLoader? = null): Class<*>? = loadClass(name, loader)
}
