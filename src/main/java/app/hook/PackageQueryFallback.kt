/*
 * Resolves intents against a map of package-name keys to AppPackage objects, producing ResolveInfo
 * lists for activities, providers, receivers and services. Each public resolve method redirects
 * the intent to its selector when no component is set. Under a lock on the map, it tries an exact
 * component lookup first, then one named package, then every package. The per-type query helpers
 * test each component's intent filters against the intent and wrap every hit through
 * buildResolveInfo. resolveActivity and resolveService reduce those lists to one entry by sorting
 * with the comparator.
 */
package app.hook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ComponentInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import java.util.Collections
import java.util.Comparator

object PackageQueryFallback {
    /**
     * Passed as the log tag to every IntentFilter.match call below.
     */
    private const val TAG = "Acme_PluginIntentParseHelper"

    /**
     * Returns null for an empty list and the sole entry for a one-element list without sorting, so
     * an empty list is never sorted. Longer lists are ordered by the comparator, and the first
     * entry is returned.
     */
    private fun pickBestMatch(list: List<ResolveInfo>): ResolveInfo? {
        return when (list.size) {
            0 -> null
            1 -> list[0]
            else -> {
                // Sorts the caller's list in place, so the list returned by the resolve methods is
                // reordered as a side effect.
                Collections.sort(list, comparator)
                list[0]
            }
        }
    }


    /**
     * Wraps a component and the filter that matched it into a fresh ResolveInfo. The type check
     * decides which single info field is set, and a type other than the three listed sets none. A
     * null info still yields an object carrying only the filter data.
     */
    private fun buildResolveInfo(info: ComponentInfo?, intentFilter: IntentFilter?): ResolveInfo {
        val resolveInfo = ResolveInfo()
        if (info != null) {
            when (info) {
                is ActivityInfo -> {
                    resolveInfo.activityInfo = info
                }
                is ProviderInfo -> {
                    resolveInfo.providerInfo = info
                }
                is ServiceInfo -> {
                    resolveInfo.serviceInfo = info
                }
            }
            // Package name, label resource and icon are copied from the component itself,
            // whichever of the three kinds it is.
            resolveInfo.resolvePackageName = info.packageName
            resolveInfo.labelRes = info.labelRes
            resolveInfo.icon = info.icon
        }
        if (intentFilter != null) {
            resolveInfo.filter = intentFilter
            // Priority comes from the matched filter and is what the comparator sorts on first.
            // With a null filter it stays at the ResolveInfo default.
            resolveInfo.priority = intentFilter.priority
        }
        // Both values are fixed here and do not depend on the component or filter.
        resolveInfo.specificIndex = 1
        resolveInfo.preferredOrder = 0
        return resolveInfo
    }

    // Runs the block only when none of the given values is null.
    private fun runIfNoNulls(receiver: Any?, values: Array<Any?>, block: () -> Unit) {
        // With arrayOf(context, intent) and a null context, filterNotNull keeps one of two values,
        // so the sizes differ and the block is skipped. The query helpers then return their empty
        // list.
        if (values.filterNotNull().size == values.size) {
            block()
        }
    }

    /**
     * Tests every filter of every given activity against the intent. Each filter that matches adds
     * its own ResolveInfo, so one activity with two matching filters appears twice.
     */
    private fun queryActivities(
        context: Context?,
        packageParser: AppPackage,
        intent: Intent,
        flags: Long,
        activitiesInfo: List<ActivityInfo>
    ):List<ResolveInfo>  {
        val list = arrayListOf<ResolveInfo>()
        runIfNoNulls(this, arrayOf(context, intent)) {
            activitiesInfo.forEach { activityInfo ->
                packageParser.getActivityFilters(ComponentName(activityInfo.packageName, activityInfo.name))?.ifEmpty { null }?.forEach { intentFilter ->
                    val match = intentFilter.match(context!!.contentResolver, intent, true, TAG)
                    // IntentFilter.match returns a negative code when the intent fails the filter
                    // and a non-negative match quality otherwise. The value is stored on the
                    // result for the comparator's second key.
                    if (match >= 0) {
                        // The activity info is fetched again from the package with the given flags
                        // instead of reusing the list entry. If that lookup returns null, the
                        // result has no activityInfo set.
                        list.add(buildResolveInfo(packageParser.getActivityInfo(ComponentName(activityInfo.packageName, activityInfo.name), flags), intentFilter).apply {
                            this.match = match
                        })
                    }
                }
            }
        }
        return list
    }

    /**
     * Same filter-matching loop as queryActivities, but filters come from findProviderFilters and
     * the info from getProviderInfo.
     */
    private fun queryProviders(
        context: Context?,
        packageParser: AppPackage,
        intent: Intent,
         flags: Long,
        providersInfo: List<ProviderInfo>
    ):List<ResolveInfo>{
        val list = arrayListOf<ResolveInfo>()
        runIfNoNulls(this, arrayOf(context, intent)){
            providersInfo.forEach { providerInfo ->
                packageParser.findProviderFilters(ComponentName(providerInfo.packageName, providerInfo.name))?.ifEmpty { null }?.forEach { intentFilter ->
                    val match = intentFilter.match(context!!.contentResolver, intent, true, TAG)
                    if (match >= 0) {
                        list.add(buildResolveInfo(packageParser.getProviderInfo(ComponentName(providerInfo.packageName, providerInfo.name), flags), intentFilter).apply { this.match = match })
                    }
                }
            }
        }
        return list
    }

    /**
     * Receivers are carried as ActivityInfo. Their filters are looked up by passing the
     * ActivityInfo object itself rather than a ComponentName, and the info attached to each hit
     * comes from getReceiverInfo.
     */
    private fun queryActivityReceivers(
        context: Context?,
        packageParser: AppPackage,
        intent: Intent,
        flags: Long,
        activitiesInfo: List<ActivityInfo>
    ):List<ResolveInfo> {
        val list = arrayListOf<ResolveInfo>()
        runIfNoNulls(this, arrayOf(context, intent)) {
            activitiesInfo.forEach { activityInfo ->
                packageParser.findReceiverFilters(activityInfo)?.ifEmpty { null }?.forEach { intentFilter ->
                    val match = intentFilter.match(context!!.contentResolver, intent, true, TAG)
                    if (match >= 0) {
                        list.add(buildResolveInfo(packageParser.getReceiverInfo(ComponentName(activityInfo.packageName, activityInfo.name), flags), intentFilter).apply { this.match = match })
                    }
                }
            }
        }
        return list
    }

    /**
     * Same loop for services, using getServiceFilters and getServiceInfo.
     */
    private fun queryServices(
        context: Context?,
        packageParser: AppPackage,
        intent: Intent,
        flags: Long,
        servicesInfo: List<ServiceInfo>
    ):List<ResolveInfo>{
        val list = arrayListOf<ResolveInfo>()
        runIfNoNulls(this, arrayOf(context, intent)) {
            servicesInfo.forEach { serviceInfo ->
                packageParser.getServiceFilters(ComponentName(serviceInfo.packageName, serviceInfo.name))?.ifEmpty { null }?.forEach { intentFilter ->
                    val match = intentFilter.match(context!!.contentResolver, intent, true, TAG)
                    if (match >= 0) {
                        list.add(buildResolveInfo(packageParser.getServiceInfo(ComponentName(serviceInfo.packageName, serviceInfo.name), flags), intentFilter).apply { this.match = match })
                    }
                }
            }
        }
        return list
    }

    /**
     * Resolution order is: explicit component, then the intent's package, then a scan of every
     * package. The first branch that applies returns, so later branches never add to its result.
     */
    fun resolveActivities(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String?,
        flags: Long,
        userId: Int
    ): List<ResolveInfo>  {
        var finalIntent = intent
        // When the intent names no component, its selector's component is written onto the
        // caller's intent. Matching then continues with the selector, including its package and
        // filters.
        if (intent.component == null) {
            intent.selector?.let { selectorIntent ->
                intent.component = selectorIntent.component
                finalIntent = selectorIntent
            }
        }
        // All lookups hold the map's monitor. The returns inside the let blocks exit the whole
        // method, and the inline synchronized releases the monitor on the way out.
        synchronized(mPackageParsers) {
            finalIntent.component?.let { component ->
                if (component.className.isNotEmpty() && component.packageName.isNotEmpty()) {
                    mPackageParsers[component.packageName]?.getActivityInfo(component, flags)?.let { activityInfo ->
                        return arrayListOf(ResolveInfo().apply {
                            this.activityInfo = activityInfo
                        })
                    }
                    // An explicit component that is not found gives an empty result; it does not
                    // fall back to filter matching.
                    return Collections.emptyList()
                }
            }
            // The matching pass here and in the scan below passes 0 as flags to the query helper.
            finalIntent.getPackage()?.let { packageName ->
                mPackageParsers[packageName]?.let { packageParser ->
                    packageParser.getActivities()?.ifEmpty { null }?.let { activities ->
                        return queryActivities(context, packageParser, finalIntent, 0, activities)
                    }
                }
            }
            // This branch is reached only when the package is null or empty. A package that is set
            // but unknown, or that has no activities, skips it and reaches the empty return at the
            // end.
            if (finalIntent.getPackage().isNullOrEmpty()) {
                val resultList = arrayListOf<ResolveInfo>()
                // Results from every package are concatenated in the map's iteration order;
                // resolveActivity sorts them afterwards.
                mPackageParsers.values.filter { packageParser -> packageParser.getActivities().isNotEmpty() }.forEach { packageParser ->
                    queryActivities(context, packageParser, finalIntent, 0, packageParser.getActivities()).ifEmpty { null }?.let { resultList.addAll(it) }
                }
                return resultList
            }
        }
        return Collections.emptyList()
    }


    fun resolveProviders(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String,
        flags: Long,
        userId: Int
    ): List<ResolveInfo> {
        var finalIntent = intent
        if (finalIntent.component == null) {
            // Here the selector's component is assigned while finalIntent still refers to the
            // original intent, so the caller's intent is changed as in resolveActivities.
            intent.selector?.let { it ->
                finalIntent.component = it.component
                finalIntent = it
            }
        }
        synchronized(mPackageParsers) {
            finalIntent.component?.let { component ->
                if (component.className.isNotEmpty() && component.packageName.isNotEmpty()) {
                    // The exact provider lookup uses 0 as the flags value rather than the flags
                    // argument.
                    mPackageParsers[component.packageName]?.getProviderInfo(component, 0)?.let {
                        return arrayListOf<ResolveInfo>().apply {
                            this.add(ResolveInfo().apply {
                                this.providerInfo = it
                            })
                        }
                    }
                    return Collections.emptyList()
                }
            }
            // ifEmpty { null } sends an empty package string past this branch and into the scan of
            // all packages below.
            finalIntent.getPackage()?.ifEmpty { null }?.let { packageName ->
                mPackageParsers[packageName]?.let { packageParser ->
                    packageParser.getProviders()?.ifEmpty { null }?.let { providers ->
                        return queryProviders(context, packageParser, finalIntent, 0, providers)
                    }
                }
            }
            if (finalIntent.getPackage().isNullOrEmpty()) {
                val list = arrayListOf<ResolveInfo>()
                mPackageParsers.values.forEach { pkg ->
                    if (pkg.getProviders().isNotEmpty()){
                        queryProviders(context, pkg, finalIntent, 0, pkg.getProviders()).ifEmpty { null }?.let { providers -> list.addAll(providers) }
                    }
                }
                return list
            }
        }
        return Collections.emptyList()
    }

    fun resolveActivityReceivers(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String,
        flags: Long,
        userId: Int
    ): List<ResolveInfo> {
        var finalIntent = intent
        if (intent.component == null) {
            intent.selector?.let { it ->
                intent.component = it.component
                finalIntent = it
            }
        }
        synchronized(mPackageParsers) {
            finalIntent.component?.let { component ->
                if (component.className.isNotEmpty() && component.packageName.isNotEmpty()) {
                    // The receiver's info is stored in the activityInfo field, the same slot used
                    // for activities.
                    mPackageParsers[component.packageName]?.getReceiverInfo(component, flags)?.let {
                        return arrayListOf<ResolveInfo>().apply {
                            add(ResolveInfo().apply { this.activityInfo = it })
                        }
                    }
                    return Collections.emptyList()
                }
            }
            finalIntent.getPackage()?.ifEmpty { null }?.let { packageName ->
                mPackageParsers[packageName]?.let { packageParser ->
                    packageParser.getReceivers()?.ifEmpty { null }?.let { receivers ->
                        return queryActivityReceivers(context, packageParser, finalIntent, 0, receivers)
                    }
                }
            }
            if (finalIntent.getPackage().isNullOrEmpty()) {
                val list = arrayListOf<ResolveInfo>()
                mPackageParsers.values.forEach { pkgPsr ->
                    if (pkgPsr.getReceivers().isNotEmpty()){
                        queryActivityReceivers(context, pkgPsr, finalIntent, 0, pkgPsr.getReceivers()).ifEmpty { null }?.let { receivers -> list.addAll(receivers) }
                    }
                }
                return list
            }
        }
        return Collections.emptyList()
    }


    fun resolveServices(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String?,
        flags: Long,
        userId: Int
    ): List<ResolveInfo> {
        var finalIntent = intent
        if (finalIntent.component == null) {
            finalIntent.selector?.let { selectorIntent ->
                finalIntent.component = selectorIntent.component
                finalIntent = selectorIntent
            }
        }
        synchronized(mPackageParsers) {
            finalIntent.component?.let { component ->
                if (component.className.isNotEmpty() && component.packageName.isNotEmpty()) {
                    // The exact service lookup uses 0 as the flags value, as in resolveProviders.
                    mPackageParsers[component.packageName]?.getServiceInfo(component, 0)?.let {
                        return arrayListOf<ResolveInfo>().apply {
                            add(ResolveInfo().apply { this.serviceInfo = it })
                        }
                    }
                    return Collections.emptyList()
                }
            }
            finalIntent.getPackage()?.ifEmpty { null }?.let { packageName ->
                mPackageParsers[packageName]?.let { packageParser ->
                    packageParser.getServices()?.ifEmpty { null }?.let { services ->
                        return queryServices(context, packageParser, finalIntent, 0, services)
                    }
                }
            }
            // Each package that has services contributes its matches; packages with no matches add
            // nothing.
            if (finalIntent.getPackage().isNullOrEmpty()) {
                val list = arrayListOf<ResolveInfo>()
                mPackageParsers.values.forEach { pkgPsr ->
                    if (pkgPsr.getServices().isNotEmpty()){
                        queryServices(context, pkgPsr, finalIntent, 0, pkgPsr.getServices()).ifEmpty { null }?.let { services -> list.addAll(services) }
                    }
                }
                return list
            }
        }
        return Collections.emptyList()
    }

    /**
     * Single-result form of resolveActivities. Returns null when nothing matched, and with several
     * matches the highest priority and then the highest match value wins.
     */
    fun resolveActivity(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String?,
        flags: Long,
        userId: Int
    ): ResolveInfo? {
        return pickBestMatch(resolveActivities(context, intent, mPackageParsers, resolvedType, flags, userId))
    }

    /**
     * Single-result form of resolveServices, picked the same way.
     */
    fun resolveService(
        context: Context?,
        intent: Intent,
        mPackageParsers: Map<String, AppPackage>,
        resolvedType: String?,
        flags: Long,
        userId: Int
    ): ResolveInfo? {
        return pickBestMatch(resolveServices(context, intent, mPackageParsers, resolvedType, flags, userId))
    }

    // Higher priority first, then better match first.
    private val comparator =
        Comparator { r1: ResolveInfo?, r2: ResolveInfo? ->
            if (r1 == null || r2 == null) return@Comparator 0
            // Example: priority 5 against priority 0 gives 5 <= 0 false, so the result is -1 and
            // the first entry sorts ahead.
            if (r1.priority != r2.priority) {
                if (r1.priority <= r2.priority) 1 else -1
            } else if (r1.match != r2.match) {
                // Example: with equal priorities, match 2 against match 1 returns -1, so the
                // better match sorts first.
                if (r1.match > r2.match) -1 else 1
            } else 0
        }
}
