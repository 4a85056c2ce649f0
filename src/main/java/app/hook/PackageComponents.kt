package app.hook

import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ConfigurationInfo
import android.content.pm.FeatureInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageItemInfo
import android.content.pm.PackageParser
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.os.Bundle

/**
 * What PluginPackageManager keeps of a parsed APK: the package's own fields and, for each
 * component, its info, meta-data and intent filters.
 */
class PackageComponents(pkg: PackageParser.Package) {
    val packageName: String = pkg.packageName
    val applicationInfo: ApplicationInfo = pkg.applicationInfo
    val metaData: Bundle? = pkg.mAppMetaData
    val versionCode: Int = pkg.mVersionCode
    val versionName: String? = pkg.mVersionName
    val sharedUserId: String? = pkg.mSharedUserId
    val sharedUserLabel: Int = pkg.mSharedUserLabel
    val requestedPermissions: List<String> = pkg.requestedPermissions ?: emptyList()
    val configPreferences: List<ConfigurationInfo> = pkg.configPreferences ?: emptyList()
    val reqFeatures: List<FeatureInfo> = pkg.reqFeatures ?: emptyList()
    val activityEntries = pkg.activities.map { Entry(it.info, it.metaData, it.intents) }
    val receiverEntries = pkg.receivers.map { Entry(it.info, it.metaData, it.intents) }
    val serviceEntries = pkg.services.map { Entry(it.info, it.metaData, it.intents) }
    val providerEntries = pkg.providers.map { Entry(it.info, it.metaData, it.intents) }
    val permissionEntries = pkg.permissions.map { Entry(it.info, it.metaData, emptyList()) }
    val instrumentationParcels = pkg.instrumentation.map { InstrumentationParcel(it.info, it.metaData) }
    val signatures: Array<Signature> = pkg.mSigningDetails?.signatures ?: emptyArray()

    class Entry<T : PackageItemInfo>(val info: T, val metaData: Bundle?, filters: List<IntentFilter>) {
        val name: String? = info.name
        val intentFilters: List<IntentFilterParcel?> = filters.map { IntentFilterParcel(it) }
    }

    class IntentFilterParcel(val intentFilter: IntentFilter?)

    class InstrumentationParcel(val instrumentationInfo: InstrumentationInfo, val metaData: Bundle?)
}

val PackageComponents.Entry<ActivityInfo>.activityInfo: ActivityInfo get() = info
val PackageComponents.Entry<ServiceInfo>.serviceInfo: ServiceInfo get() = info
val PackageComponents.Entry<ProviderInfo>.providerInfo: ProviderInfo get() = info
val PackageComponents.Entry<PermissionInfo>.permissionInfo: PermissionInfo get() = info

/** Parses an APK into the PackageComponents that PluginPackageManager is built from. */
object PackageInfoCache {
    fun parseApk(apkFile: java.io.File, context: android.content.Context): PackageComponents {
        val parser = PackageParserHelper.createPackageParser(apkFile)
        val pkg = PackageParserHelper.parsePackage(parser, apkFile, 0)
        PackageParserHelper.applyParsedPackage(parser, pkg, android.content.pm.PackageManager.GET_SIGNATURES)
        return PackageComponents(pkg)
    }
}

/**
 * The host's PackageManager, which answers through the package hook in a game process: asked for
 * signatures that a plugin does not store, and by ProviderQueryHook.
 */
object PackageCacheManager {
    fun getPackageManager(): android.content.pm.PackageManager = AppContextHolder.hostContext.packageManager
}

/** Gives a PackageInfo the SigningInfo of its stored signatures. */
object SignatureCache {
    fun attachSigningInfo(packageInfo: android.content.pm.PackageInfo, signatures: Array<Signature>) {
        try {
            // The one-argument constructor takes the framework's SigningDetails of this release.
            val constructor = android.content.pm.SigningInfo::class.java.constructors
                .first { it.parameterTypes.size == 1 && it.parameterTypes[0].simpleName == "SigningDetails" }
            val details = constructor.parameterTypes[0]
                .getConstructor(Array<Signature>::class.java, Int::class.javaPrimitiveType)
                .newInstance(signatures, 1)
            packageInfo.signingInfo = constructor.newInstance(details) as android.content.pm.SigningInfo
        } catch (t: Throwable) {
            PluginLogger.logThrowable(t)
        }
    }
}
