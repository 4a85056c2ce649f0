package app.hook

import android.app.Application
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound property reference to AppConfig.initialApplication; get and set go straight to the
 * receiver.
 */
internal class InitialApplicationProperty2(appConfig: AppConfig) : MutablePropertyReference0(appConfig) {
    override fun get(): Any? = (receiver as AppConfig).initialApplication

    override fun set(value: Any?) {
        (receiver as AppConfig).initialApplication = value as Application?
    }

    override val name: String
        get() = "initialApplication"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(AppConfig::class.java)

    /**
     * Must match the JVM getter descriptor, since property references compare owner, name and
     * signature.
     */
    override fun getSignature(): String = "getInitialApplication()Landroid/app/Application;"
}
