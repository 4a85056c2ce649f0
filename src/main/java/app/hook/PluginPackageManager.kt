/*
 * Indexes one plugin package's components so the host can answer package-manager style queries for
 * it as though the plugin were installed. Construction runs registerComponents, which rewrites the
 * parcel's ApplicationInfo to point at the plugin file and at host-derived directories and uid. It
 * then files each activity, service, provider, receiver and permission under a ComponentName,
 * together with each component's intent filters. The get*Info and buildPackageInfo paths hand out
 * copies of the stored infos, trimmed or filled according to flag bits and bound to the shared
 * fixed applicationInfo. Where the code locks, it synchronizes on the map object being touched.
 */
package app.hook

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import android.os.Build
import android.text.TextUtils
import java.io.File

class PluginPackageManager(hostContext: Context, pluginFile: File, packageParcel: PackageComponents) {
    /**
     * Host PackageInfo, fetched once on first use with gids requested. It supplies the uid written
     * into each fixed ApplicationInfo and the gids that buildPackageInfo returns.
     */
    private val hostPackageInfo: Lazy<PackageInfo> = lazy {
        hostContext.packageManager.getPackageInfo(hostContext.packageName, PackageManager.GET_GIDS)
    }
    /**
     * Assigned by registerComponents before any component is filed. If construction failed before
     * that assignment, reading it throws UninitializedPropertyAccessException. Every copied
     * component info is pointed at this object.
     */
    private lateinit var applicationInfo: ApplicationInfo
    private val pluginFile: File = pluginFile
    private val packageParcel: PackageComponents = packageParcel
    /**
     * Intent filters per component, one list per ComponentName; a component entry that declares no
     * filters still gets an empty list.
     */
    private val activityFilters: HashMap<ComponentName, MutableList<IntentFilter>> = HashMap()
    private val serviceFilters: HashMap<ComponentName, MutableList<IntentFilter>> = HashMap()
    private val providerFilters: HashMap<ComponentName, MutableList<IntentFilter>> = HashMap()
    private val receiverFilters: HashMap<ComponentName, MutableList<IntentFilter>> = HashMap()
    /**
     * Component infos keyed by plugin package plus class name; the stored objects are the parcel's
     * own, modified in place during registration.
     */
    private val activities: HashMap<ComponentName, ActivityInfo> = HashMap()
    private val services: HashMap<ComponentName, ServiceInfo> = HashMap()
    private val providers: HashMap<ComponentName, ProviderInfo> = HashMap()
    private val receivers: HashMap<ComponentName, ActivityInfo> = HashMap()
    /**
     * Keyed by plugin package plus permission name, built the same way as the component keys.
     */
    private val permissions: HashMap<ComponentName, PermissionInfo> = HashMap()
    /**
     * Maps each authority string to the provider that first claimed it; insertion order follows
     * provider declaration order.
     */
    private var authorityProviders: LinkedHashMap<String, ProviderInfo> = LinkedHashMap()
    
    init {
        try {
            // Any failure, including the NullPointerExceptions thrown for unnamed entries or null
            // filter parcels, is logged and swallowed. The manager then keeps only what was
            // registered before the failing entry.
            registerComponents()
        } catch (t: Throwable) {
            PluginLogger.logThrowable(t)
        }
    }
    
    private fun registerComponents() {
        val packageName = packageParcel.packageName
        // Fixes the parcel's own ApplicationInfo in place rather than a copy, so later reads of
        // packageParcel.applicationInfo also see the rewritten paths and uid.
        applicationInfo = fixApplicationInfo(packageParcel.applicationInfo)
        
        // Activities
        for (activityEntry in packageParcel.activityEntries) {
            // An unnamed entry throws here and ends registration of every later component; see
            // init.
            val className = activityEntry.name ?: throw NullPointerException()
            val name = ComponentName(packageName, className)
            synchronized(activities) {
                // An entry whose info is null is skipped here, but its filters are still recorded
                // below.
                activityEntry.activityInfo?.apply {
                    this.applicationInfo = this@PluginPackageManager.applicationInfo
                    this.metaData = activityEntry.metaData
                    // A component without its own process falls back to its package name; for
                    // example, an empty processName on a component of "com.plugin" becomes
                    // "com.plugin".
                    if (TextUtils.isEmpty(this.processName)) {
                        this.processName = this.packageName
                    }
                    activities[name] = this
                }
            }
            synchronized(activityFilters) {
                val filters = ArrayList<IntentFilter>()
                for (filterParcel in activityEntry.intentFilters) {
                    // A single null filter parcel throws and stops registration of this and every
                    // later component.
                    val intentFilter = filterParcel?.intentFilter ?: throw NullPointerException()
                    filters.add(intentFilter)
                }
                // Replaces any list left by an earlier entry with the same class name, so the last
                // duplicate wins.
                activityFilters.remove(name)
                activityFilters[name] = filters
            }
        }
        
        // Services
        for (serviceEntry in packageParcel.serviceEntries) {
            val className = serviceEntry.name ?: throw NullPointerException()
            val name = ComponentName(packageName, className)
            synchronized(services) {
                serviceEntry.serviceInfo?.apply {
                    this.applicationInfo = this@PluginPackageManager.applicationInfo
                    this.metaData = serviceEntry.metaData
                    if (TextUtils.isEmpty(this.processName)) {
                        this.processName = this.packageName
                    }
                    services[name] = this
                }
            }
            synchronized(serviceFilters) {
                val filters = ArrayList<IntentFilter>()
                for (filterParcel in serviceEntry.intentFilters) {
                    val intentFilter = filterParcel?.intentFilter ?: throw NullPointerException()
                    filters.add(intentFilter)
                }
                serviceFilters.remove(name)
                serviceFilters[name] = filters
            }
        }
        
        // Providers
        for (providerEntry in packageParcel.providerEntries) {
            val className = providerEntry.name ?: throw NullPointerException()
            val name = ComponentName(packageName, className)
            synchronized(providers) {
                // Unlike the other component kinds, providerInfo is used without a null check.
                providerEntry.providerInfo.apply {
                    this.metaData = providerEntry.metaData
                    this.applicationInfo = this@PluginPackageManager.applicationInfo
                    if (TextUtils.isEmpty(this.processName)) {
                        this.processName = this.packageName
                    }
                    val authority = this.authority
                    if (authority != null) {
                        // Several authorities may be declared, separated by ';'
                        if (authority.contains(";")) {
                            // For example, "a;;b" splits into "a", "" and "b". The empty part is
                            // dropped, and "a" and "b" map to this provider unless an earlier
                            // provider already claimed them.
                            for (part in authority.split(";")) {
                                if (!authorityProviders.containsKey(part) && !TextUtils.isEmpty(part)) {
                                    authorityProviders[part] = this
                                }
                            }
                        } else if (!authorityProviders.containsKey(authority)) {
                            // A single authority is checked only for an earlier claim, not for
                            // emptiness.
                            authorityProviders[authority] = this
                        }
                    }
                    providers[name] = this
                }
            }
            synchronized(providerFilters) {
                val filters = ArrayList<IntentFilter>()
                for (filterParcel in providerEntry.intentFilters) {
                    val intentFilter = filterParcel?.intentFilter ?: throw NullPointerException()
                    filters.add(intentFilter)
                }
                providerFilters.remove(name)
                providerFilters[name] = filters
            }
        }
        
        // Receivers
        for (receiverEntry in packageParcel.receiverEntries) {
            val className = receiverEntry.name ?: throw NullPointerException()
            val name = ComponentName(packageName, className)
            synchronized(receivers) {
                receiverEntry.activityInfo?.apply {
                    this.applicationInfo = this@PluginPackageManager.applicationInfo
                    this.metaData = receiverEntry.metaData
                    if (TextUtils.isEmpty(this.processName)) {
                        this.processName = this.packageName
                    }
                    receivers[name] = this
                }
            }
            synchronized(receiverFilters) {
                val filters = ArrayList<IntentFilter>()
                for (filterParcel in receiverEntry.intentFilters) {
                    val intentFilter = filterParcel?.intentFilter ?: throw NullPointerException()
                    filters.add(intentFilter)
                }
                receiverFilters.remove(name)
                receiverFilters[name] = filters
            }
        }
        
        // Permissions
        for (permissionEntry in packageParcel.permissionEntries) {
            // Entries without a name are skipped, and so are entries with a null permissionInfo.
            permissionEntry.name?.let {
                val name = ComponentName(packageName, it)
                synchronized(permissions) {
                    permissionEntry.permissionInfo?.let { info ->
                        permissions[name] = info
                    }
                }
            }
        }
    }
    
    // ==================== Compat methods ====================
    
    private fun fixApplicationInfo(appInfo: ApplicationInfo): ApplicationInfo {
        // Rewrites appInfo in place so it resolves to the plugin file while taking its uid, ABI,
        // shared libraries and data-dir layout from the host, then returns the same object.
        // Callers that need the original untouched pass a copy.
        val packageName = appInfo.packageName
        val appConfig = AppContextHolder
        val hostPackageName = appConfig.getHostPackageName()
        
        // When the package is the host's own, nothing is rewritten.
        if (packageName == hostPackageName) {
            return appInfo
        }
        
        val gamePkg = appInfo.packageName
        val hostInfo = appConfig.hostContext.applicationInfo
        
        // The canonical path resolves symlinks and relative parts, and both source dirs share it.
        appInfo.sourceDir = pluginFile.canonicalPath
        appInfo.publicSourceDir = appInfo.sourceDir
        // Derives the data dir from the host's by swapping package names: host dir
        // "/data/user/0/com.host" with host "com.host" and plugin "com.plugin" gives
        // "/data/user/0/com.plugin". String.replace swaps every occurrence, not only the last
        // segment.
        appInfo.dataDir = hostInfo.dataDir.replace(hostPackageName, gamePkg)
        
        val wrapper = TypeConverter.decode(ApplicationInfoWrapper::class.java, appInfo) as ApplicationInfoWrapper
        wrapper.scanSourceDir = appInfo.sourceDir.parentPath()
        wrapper.scanPublicSourceDir = appInfo.publicSourceDir.parentPath()
        
        val hostWrapper = TypeConverter.decode(ApplicationInfoWrapper::class.java, hostInfo) as ApplicationInfoWrapper
        // The plugin takes the host's primary ABI.
        wrapper.primaryCpuAbi = hostWrapper.primaryCpuAbi
        
        // Android 12+ (API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hostWrapper = TypeConverter.decode(ApplicationInfoWrapper::class.java, hostInfo) as ApplicationInfoWrapper
            wrapper.sharedLibraryInfos = hostWrapper.sharedLibraryInfos
        }
        
        // The plugin is given the host's uid; this is where the lazy host PackageInfo is first
        // resolved if nothing needed it earlier.
        appInfo.uid = hostPackageInfo.value.applicationInfo!!.uid
        // Native libraries are looked up in the per-package install lib dir from DataDirs, not in
        // a directory next to the APK.
        appInfo.nativeLibraryDir = DataDirs.getInstallLibDir(appInfo.packageName).canonicalPath
        appInfo.splitSourceDirs = appInfo.splitSourceDirs ?: arrayOf()
        // A missing public split list defaults to a one-element array holding sourceDir, whereas a
        // missing private split list defaults to an empty array.
        appInfo.splitPublicSourceDirs = appInfo.splitPublicSourceDirs ?: arrayOf(appInfo.sourceDir)
        appInfo.sharedLibraryFiles = appConfig.hostContext.applicationInfo.sharedLibraryFiles
        
        // Android 7.0+ data dirs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (TypeConverter.decode(ApplicationInfoWrapper::class.java, appInfo) as ApplicationInfoWrapper).let {
                // Only on API 25 are the encrypted-dir fields also set; on every API from 24 up,
                // both protected dirs point at the derived dataDir.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    it.deviceEncryptedDataDir = appInfo.dataDir
                    it.credentialEncryptedDataDir = appInfo.dataDir
                }
                it.deviceProtectedDataDir = appInfo.dataDir
                it.credentialProtectedDataDir = appInfo.dataDir
            }
        }
        
        val processName = appInfo.processName
        if (TextUtils.isEmpty(processName)) {
            appInfo.processName = appInfo.packageName
        }
        
        // The finished info goes to CompatManager as the last step, after every path and id has
        // been set.
        CompatManager.onAppInfoLoaded(appInfo)
        return appInfo
    }
    
    /**
     * Returns a copy that callers can edit without touching the registered info. Metadata is
     * assigned when bit 128 of flags is set and the source has some, and the copy is bound to the
     * manager's fixed applicationInfo.
     */
    private fun copyActivityInfo(info: ActivityInfo?, flags: Long): ActivityInfo? {
        if (info == null) return null
        val activityInfo = ActivityInfo(info)
        if ((flags and 128).toLong() != 0L) {
            info.metaData?.let { activityInfo.metaData = it }
        }
        activityInfo.applicationInfo = applicationInfo
        return activityInfo
    }
    
    /**
     * Copies the parcel's ApplicationInfo before fixing it, so unlike registration this leaves the
     * parcel untouched; metadata comes from the package-level parcel.metaData.
     */
    private fun buildApplicationInfo(parcel: PackageComponents?, flags: Long): ApplicationInfo? {
        if (parcel == null) return null
        val appInfo = ApplicationInfo(parcel.applicationInfo)
        if ((flags and 128).toLong() != 0L) {
            appInfo.metaData = parcel.metaData
        }
        fixApplicationInfo(appInfo)
        return appInfo
    }
    
    private fun buildInstrumentationInfo(iParcel: PackageComponents.InstrumentationParcel?, flags: Long): InstrumentationInfo? {
        if (iParcel == null) return null
        // Without bit 128, the parcel's own InstrumentationInfo is returned shared, not copied;
        // only with that bit is a copy made to carry the metadata.
        if ((flags and 128).toLong() == 0L) return iParcel.instrumentationInfo
        val instrumentationInfo = InstrumentationInfo(iParcel.instrumentationInfo)
        instrumentationInfo.metaData = iParcel.metaData
        return instrumentationInfo
    }
    
    /**
     * Assembles a PackageInfo from a parcel, adding most sections only when their flag bit is set;
     * an empty source list leaves the matching array null rather than empty. For example, flags
     * with only GET_ACTIVITIES and three activity entries give an activities array of three
     * copies, with null services, receivers and providers.
     */
    private fun buildPackageInfo(p: PackageComponents, flags: Long, firstInstallTime: Long, lastUpdateTime: Long): PackageInfo {
        val packageInfo = PackageInfo()
        packageInfo.packageName = p.packageName
        packageInfo.versionCode = p.versionCode
        packageInfo.sharedUserLabel = p.sharedUserLabel
        packageInfo.versionName = p.versionName
        packageInfo.sharedUserId = p.sharedUserId
        packageInfo.applicationInfo = buildApplicationInfo(p, flags)
        packageInfo.firstInstallTime = firstInstallTime
        packageInfo.lastUpdateTime = lastUpdateTime
        
        // Requested permission names are filled regardless of flags; the bit-4096 block below
        // rebuilds the same array and adds per-entry flags.
        if (p.requestedPermissions.size > 0) {
            packageInfo.requestedPermissions = p.requestedPermissions.toTypedArray()
        }
        
        if ((flags and PackageManager.GET_GIDS.toLong()) != 0L) {
            packageInfo.gids = hostPackageInfo.value.gids
        }
        
        if ((flags and PackageManager.GET_CONFIGURATIONS.toLong()) != 0L) {
            if (p.configPreferences.size > 0) {
                packageInfo.configPreferences = p.configPreferences.toTypedArray()
            }
            if (p.reqFeatures.size > 0) {
                packageInfo.reqFeatures = p.reqFeatures.toTypedArray()
            }
        }
        
        if ((flags and PackageManager.GET_ACTIVITIES.toLong()) != 0L) {
            val size = p.activityEntries.size
            if (size > 0) {
                // An entry with a null info leaves a null slot, so the array length always equals
                // the entry count.
                val activities = arrayOfNulls<ActivityInfo>(size)
                for (i in 0 until size) {
                    activities[i] = copyActivityInfo(p.activityEntries[i].activityInfo, flags)
                }
                packageInfo.activities = activities
            }
        }
        
        if ((flags and PackageManager.GET_RECEIVERS.toLong()) != 0L) {
            val size = p.receiverEntries.size
            if (size > 0) {
                val receivers = arrayOfNulls<ActivityInfo>(size)
                for (i in 0 until size) {
                    receivers[i] = copyActivityInfo(p.receiverEntries[i].activityInfo, flags)
                }
                packageInfo.receivers = receivers
            }
        }
        
        if ((flags and PackageManager.GET_SERVICES.toLong()) != 0L) {
            val size = p.serviceEntries.size
            if (size > 0) {
                val services = arrayOfNulls<ServiceInfo>(size)
                for (i in 0 until size) {
                    services[i] = buildServiceInfo(p.serviceEntries[i].serviceInfo, flags)
                }
                packageInfo.services = services
            }
        }
        
        if ((flags and PackageManager.GET_PROVIDERS.toLong()) != 0L) {
            val size = p.providerEntries.size
            if (size > 0) {
                val providers = arrayOfNulls<ProviderInfo>(size)
                for (i in 0 until size) {
                    providers[i] = buildProviderInfo(p.providerEntries[i].providerInfo, flags)
                }
                packageInfo.providers = providers
            }
        }
        
        if ((flags and PackageManager.GET_INSTRUMENTATION.toLong()) != 0L) {
            val size = p.instrumentationParcels.size
            if (size > 0) {
                packageInfo.instrumentation = arrayOfNulls(size)
                for (i in 0 until size) {
                    packageInfo.instrumentation!![i] = buildInstrumentationInfo(p.instrumentationParcels[i], flags)
                }
            }
        }
        
        // Bit 4096 gates both the declared permissions and the requested-permission flags.
        if ((flags and 4096L) != 0L) {
            val size = p.permissionEntries.size
            if (size > 0) {
                packageInfo.permissions = arrayOfNulls(size)
                for (i in 0 until size) {
                    packageInfo.permissions!![i] = buildPermissionInfo(p.permissionEntries[i].permissionInfo, flags)
                }
            }
            
            val size2 = p.requestedPermissions.size
            if (size2 > 0) {
                packageInfo.requestedPermissions = arrayOfNulls(size2)
                packageInfo.requestedPermissionsFlags = IntArray(size2)
                for (i in 0 until size2) {
                    val s = p.requestedPermissions[i]
                    packageInfo.requestedPermissions!![i] = s
                    // Each slot starts at 0 in the fresh IntArray, so every requested permission
                    // ends up with the flag value 1.
                    packageInfo.requestedPermissionsFlags!![i] = packageInfo.requestedPermissionsFlags!![i] or 1
                }
            }
        }
        
        if ((flags and PackageManager.GET_SIGNATURES.toLong()) != 0L) {
            val length = p.signatures.size
            // Signatures stored in the parcel are copied. With none, they are read through
            // PackageCacheManager's package manager for the same package name, and a failure there
            // is logged and leaves signatures null.
            if (length > 0) {
                packageInfo.signatures = arrayOfNulls(length)
                System.arraycopy(p.signatures, 0, packageInfo.signatures, 0, length)
            } else {
                try {
                    val pkgInfo = PackageCacheManager.getPackageManager().getPackageInfo(p.packageName, PackageManager.GET_SIGNATURES)
                    packageInfo.signatures = pkgInfo.signatures
                } catch (t: Exception) {
                    PluginLogger.logThrowable(t)
                }
            }
        }
        
        // Signing certificates are available from API 28, or on an API 27 preview build
        if ((Build.VERSION.SDK_INT > 27 || (Build.VERSION.SDK_INT == 27 && VersionCheck.getPreviewSdk() > 0)) &&
            (flags and 134217728L) != 0L) {
            // Receives the parcel's signatures even when that array is empty and the fallback
            // query above filled packageInfo.signatures.
            SignatureCache.attachSigningInfo(packageInfo, p.signatures)
        }
        
        return packageInfo
    }
    
    private fun buildPermissionInfo(info: PermissionInfo, flags: Long): PermissionInfo {
        // Without bit 128, the stored PermissionInfo itself is returned, not a copy.
        if ((flags and 128).toLong() == 0L) return info
        val permissionInfo = PermissionInfo(info)
        permissionInfo.metaData = info.metaData
        return permissionInfo
    }
    
    private fun buildProviderInfo(info: ProviderInfo?, flags: Long): ProviderInfo? {
        if (info == null) return null
        val providerInfo = ProviderInfo(info)
        if ((flags and 128) != 0L) {
            info.metaData?.let { providerInfo.metaData = it }
        }
        // URI permission patterns are dropped from the copy unless bit 2048 is set; the stored
        // ProviderInfo keeps them.
        if ((flags and 2048) == 0L) {
            providerInfo.uriPermissionPatterns = null
        }
        providerInfo.applicationInfo = applicationInfo
        return providerInfo
    }
    
    /**
     * Same copy-and-bind steps as copyActivityInfo, applied to a service.
     */
    private fun buildServiceInfo(info: ServiceInfo?, flags: Long): ServiceInfo? {
        if (info == null) return null
        val serviceInfo = ServiceInfo(info)
        if ((flags and 128).toLong() != 0L) {
            info.metaData?.let { serviceInfo.metaData = it }
        }
        serviceInfo.applicationInfo = applicationInfo
        return serviceInfo
    }
    
    // ==================== Getters and Setters ====================
    
    fun getAuthorityProviders(): LinkedHashMap<String, ProviderInfo> = authorityProviders
    /**
     * The map getters return the live backing maps, so callers see any later changes. The list
     * getters below instead snapshot the values into a new ArrayList, though the info objects
     * inside are still shared.
     */
    fun getReceiverFilterMap(): Map<ComponentName, List<IntentFilter>> = receiverFilters
    fun getReceiverMap(): Map<ComponentName, ActivityInfo> = receivers
    fun getServiceMap(): Map<ComponentName, ServiceInfo> = services
    fun getServiceFilterMap(): Map<ComponentName, List<IntentFilter>> = serviceFilters
    /**
     * Int flags are widened to Long. Both install times come from the APK's modification time,
     * which File.lastModified reports as 0 when the file doesn't exist.
     */
    fun getPackageInfo2(p: PackageComponents, apkFile: File, flags: Int): PackageInfo = 
        buildPackageInfoFromFile(p, apkFile, flags.toLong())
    
    fun buildPackageInfoFromFile(p: PackageComponents, apkFile: File, flags: Long): PackageInfo =
        buildPackageInfo(p, flags, apkFile.lastModified(), apkFile.lastModified())
    
    @Throws(Exception::class)
    fun getPackageName(): String = packageParcel.packageName
    fun getPackageParcel(): PackageComponents = packageParcel
    @Throws(Exception::class)
    fun getPermissions(): List<PermissionInfo> = ArrayList(permissions.values)
    fun getPluginFile(): File = pluginFile
    
    @Throws(Exception::class)
    fun getProviderInfo(componentName: ComponentName, flags: Long): ProviderInfo? {
        // An unknown component gives null, because buildProviderInfo returns null for a missing
        // map entry.
        val info = buildProviderInfo(providers[componentName], flags)
        if (info != null && TextUtils.isEmpty(info.processName)) {
            info.processName = info.packageName
        }
        return info
    }
    
    fun findProviderFilters(className: ComponentName): List<IntentFilter>? = providerFilters[className]
    @Throws(Exception::class)
    fun getProviders(): List<ProviderInfo> = ArrayList(providers.values)
    
    @Throws(Exception::class)
    fun getReceiverInfo(className: ComponentName, flags: Long): ActivityInfo? {
        val info = copyActivityInfo(receivers[className], flags)
        if (info != null) {
            info.applicationInfo = applicationInfo
            if (TextUtils.isEmpty(info.processName)) {
                info.processName = info.packageName
            }
        }
        return info
    }
    
    /**
     * Matches by class name alone: it looks for a registered receiver whose name equals info.name,
     * ignoring the package, and returns the first match in HashMap iteration order. The receivers
     * map is read while only the receiverFilters lock is held.
     */
    fun findReceiverFilters(info: ActivityInfo): List<IntentFilter>? {
        synchronized(receiverFilters) {
            for (name in receiverFilters.keys) {
                if (receivers[name]?.let { TextUtils.equals(info.name, it.name) } == true) {
                    return receiverFilters[name]
                }
            }
        }
        return null
    }
    
    @Throws(Exception::class)
    fun getReceivers(): List<ActivityInfo> = ArrayList(receivers.values)
    
    @Throws(Exception::class)
    fun getServiceInfo(className: ComponentName, flags: Long): ServiceInfo? {
        val info = buildServiceInfo(services[className], flags)
        if (info != null && TextUtils.isEmpty(info.processName)) {
            info.processName = info.packageName
        }
        return info
    }
    
    /**
     * Throws NullPointerException for a component with no filter entry, whereas
     * findProviderFilters returns null. Every service entry that was registered has at least an
     * empty list.
     */
    fun getServiceFilters(className: ComponentName): List<IntentFilter> {
        synchronized(serviceFilters) {
            val filters = serviceFilters[className]
            return filters ?: throw NullPointerException()
        }
    }
    
    @Throws(Exception::class)
    fun getServices(): List<ServiceInfo> = ArrayList(services.values)
    /**
     * A replacement affects only copies made afterward; infos already stored keep the object they
     * were bound to at registration.
     */
    fun setApplicationInfo(value: ApplicationInfo) { applicationInfo = value }
    /**
     * Replaces the map reference only; the providers map still holds the same ProviderInfo
     * objects.
     */
    fun setAuthorityProviders(value: LinkedHashMap<String, ProviderInfo>) { authorityProviders = value }
    @Throws(Exception::class)
    fun getActivities(): List<ActivityInfo> = ArrayList(activities.values)
    
    @Throws(Exception::class)
    fun getActivityInfo(className: ComponentName, flags: Long): ActivityInfo? {
        val info = copyActivityInfo(activities[className], flags)
        if (info != null) {
            // An unset theme (0) falls back to the theme of the bound applicationInfo, which
            // copyActivityInfo has already set.
            if (info.theme == 0) {
                info.theme = info.applicationInfo.theme
            }
            if (TextUtils.isEmpty(info.processName)) {
                info.processName = info.packageName
            }
        }
        return info
    }
    
    fun getActivityFilters(className: ComponentName): List<IntentFilter> {
        synchronized(activityFilters) {
            val filters = activityFilters[className]
            return filters ?: throw NullPointerException()
        }
    }
    
    @Throws(Exception::class)
    fun loadApplicationInfo(flags: Long): ApplicationInfo {
        // Works on a copy, so the parcel's ApplicationInfo is not rewritten a second time;
        // processName is defaulted here before fixApplicationInfo would default it too.
        val appInfo = ApplicationInfo(packageParcel.applicationInfo)
        if ((flags and 128).toLong() != 0L) {
            appInfo.metaData = packageParcel.metaData
        }
        if (TextUtils.isEmpty(appInfo.processName)) {
            appInfo.processName = appInfo.packageName
        }
        return fixApplicationInfo(appInfo)
    }
    
    fun getActivityMap(): Map<ComponentName, ActivityInfo> = activities
    fun getActivityFilterMap(): Map<ComponentName, List<IntentFilter>> = activityFilters
    fun getApplicationInfo2(): ApplicationInfo = applicationInfo
    fun getPermissionMap(): Map<ComponentName, PermissionInfo> = permissions
    fun getProviderMap(): Map<ComponentName, ProviderInfo> = providers
    fun getProviderFilterMap(): Map<ComponentName, List<IntentFilter>> = providerFilters
}
