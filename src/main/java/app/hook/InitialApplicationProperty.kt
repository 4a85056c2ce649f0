package app.hook

import android.app.Application
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference over AppConfig.initialApplication. get and set cast the receiver, so any
 * receiver that is not an AppConfig throws ClassCastException.
 */
internal class InitialApplicationProperty(receiver: AppConfig) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as AppConfig).initialApplication
    override fun set(value: Any?) {
        (receiver as AppConfig).initialApplication = value as Application?
    }
    override val name: String get() = "initialApplication"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(AppConfig::class.java)
    override fun getSignature(): String = "getInitialApplication()Landroid/app/Application;"
}
