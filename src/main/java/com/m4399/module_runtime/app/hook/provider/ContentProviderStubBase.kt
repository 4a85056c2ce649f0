/*
 * Forwards every ContentProvider operation made against this stub to a real provider whose
 * authority is carried inside the URI path. Each URI-based override builds a ProxyProviderClient
 * from the incoming URI. getRealUri promotes the first path segment to the authority, and
 * acquireClient obtains an unstable client through the host context and swaps its internal
 * mContentProvider for a ProviderHook stub. use then runs the one call and releases the client.
 * buildProxyUri does the reverse mapping and is used by call; each operation acquires and releases
 * its own client, so nothing is kept between calls.
 */
package com.m4399.module_runtime.app.hook.provider

import android.content.ContentProvider
import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import app.hook.AppConfig
import app.hook.GameServiceHolder
import app.hook.HostConstants
import app.hook.PluginLogger
import app.hook.ProviderHook
import app.hook.AppRuntime as Runtime
import app.hook.getFieldValue
import app.hook.runOnMainThreadWithResult
import app.hook.setFieldValue

class ContentProviderStubBase : ContentProvider() {
    /**
     * Does no setup here; every provider is reached lazily, one ProxyProviderClient per incoming
     * operation.
     */
    override fun onCreate(): Boolean {
        return false
    }

    override fun bulkInsert(uri: Uri, initialValues: Array<ContentValues>): Int {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.bulkInsert(proxyProviderClient.targetUri, initialValues) }
    }

    /**
     * Handles two kinds of call: a binder handoff identified by the method name, and a generic
     * call forwarded to the authority named in extras.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The handoff branch requires extras holding both ProviderInfo entries; a null extras
        // fails at the !! and a value of another type fails at the cast.
        if (method == "content_provider_call_function") {
            val bundle = Bundle()
            val providerInfo = extras!!.get("EXTRA_GAME_PROVIDER_INFO") as ProviderInfo
            PluginLogger.debug(TAG, "call method:$method, arg:$arg, gameProviderInfo:$providerInfo")
            // For this one package the binder is obtained through runOnMainThreadWithResult; every
            // other package obtains it on the thread that delivered the call.
            val providerBinder = if (providerInfo.applicationInfo.packageName == "com.ledou.mhjy.m4399") {
                runOnMainThreadWithResult {
                    context!!.let {
                        AppConfig.getProviderBinder(
                            it,
                            extras.get("EXTRA_STUB_PROVIDER_INFO") as ProviderInfo,
                            providerInfo
                        )
                    }
                }
            } else {
                context!!.let {
                    AppConfig.getProviderBinder(
                        it,
                        extras.get("EXTRA_STUB_PROVIDER_INFO") as ProviderInfo,
                        providerInfo
                    )
                }
            }

            // The caller reads the binder back from the bundle under the key "provider".
            bundle.putBinder("provider", providerBinder)
            PluginLogger.debug(TAG, "call method:$method return $bundle")
            return bundle
        }
        // Without a gameAuthority there is no target to forward to, so the call returns null.
        if (extras == null || extras.getString("gameAuthority") == null) {
            return null
        }
        val bundle = extras.getBundle("gameBundle")
        return ProxyProviderClient(
            buildProxyUri(
                Uri.Builder().scheme("content").authority(extras.getString("gameAuthority")).build()
            )
        ).use { it.call(method, arg, bundle) }
    }

    override fun canonicalize(uri: Uri): Uri? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.canonicalize(proxyProviderClient.targetUri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.delete(proxyProviderClient.targetUri, selection, selectionArgs) }
    }

    override fun delete(uri: Uri, extras: Bundle?): Int {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.delete(proxyProviderClient.targetUri, extras) }
    }

    override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.getStreamTypes(proxyProviderClient.targetUri, mimeTypeFilter) }
    }

    override fun getType(uri: Uri): String? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.getType(proxyProviderClient.targetUri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.insert(proxyProviderClient.targetUri, values) }
    }

    override fun insert(uri: Uri, initialValues: ContentValues?, extras: Bundle?): Uri? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.insert(proxyProviderClient.targetUri, initialValues, extras) }
    }

    override fun openAssetFile(uri: Uri, mode: String, signal: CancellationSignal?): AssetFileDescriptor? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.openAssetFile(proxyProviderClient.targetUri, mode, signal) }
    }

    override fun openFile(uri: Uri, mode: String, signal: CancellationSignal?): ParcelFileDescriptor? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.openFile(proxyProviderClient.targetUri, mode, signal) }
    }

    override fun openTypedAssetFile(
        uri: Uri,
        mimeTypeFilter: String,
        opts: Bundle?,
        signal: CancellationSignal?
    ): AssetFileDescriptor? {
        val proxyProviderClient = ProxyProviderClient(uri)
        // ContentProviderClient.openTypedAssetFile exists only from API 29, so older releases use
        // openTypedAssetFileDescriptor with the same arguments.
        return if (Build.VERSION.SDK_INT >= 29) {
            proxyProviderClient.use { it.openTypedAssetFile(proxyProviderClient.targetUri, mimeTypeFilter, opts, signal) }
        } else {
            proxyProviderClient.use { it.openTypedAssetFileDescriptor(
                proxyProviderClient.targetUri,
                mimeTypeFilter,
                opts,
                signal
            ) }
        }
    }

    /**
     * Only the URI is rewritten; projection, selection and sort order pass through unchanged.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.query(
            proxyProviderClient.targetUri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        ) }
    }

    /**
     * Bundle-based query overload; queryArgs and the cancellation signal are forwarded as given.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.query(
            proxyProviderClient.targetUri,
            projection,
            queryArgs,
            cancellationSignal
        ) }
    }

    override fun refresh(uri: Uri, extras: Bundle?, cancellationSignal: CancellationSignal?): Boolean {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.refresh(proxyProviderClient.targetUri, extras, cancellationSignal) }
    }

    override fun uncanonicalize(uri: Uri): Uri? {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.uncanonicalize(proxyProviderClient.targetUri) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.update(proxyProviderClient.targetUri, values, selection, selectionArgs) }
    }

    override fun update(uri: Uri, values: ContentValues?, extras: Bundle?): Int {
        val proxyProviderClient = ProxyProviderClient(uri)
        return proxyProviderClient.use { it.update(proxyProviderClient.targetUri, values, extras) }
    }

    companion object {
        /**
         * Log tag shared by both URI mappers and every debug message in this class.
         */
        private var TAG = "ContentProviderStubBase"

        // Turns a proxy URI back into the game's URI: the first path segment is the real authority.
        private fun getRealUri(uri: Uri): Uri {
            PluginLogger.debug(TAG, "getRealUri old uri:$uri")
            // Dumps thread stacks to the log for URIs containing HostConstants.allowedPackages;
            // the mapping result is unaffected.
            if (uri.toString().contains(HostConstants.allowedPackages)) {
                PluginLogger.dumpThreads()
            }
            val builder = Uri.Builder()
            builder.scheme("content").authority(uri.pathSegments[0])
            uri.pathSegments.drop(1).forEach { builder.appendPath(it) }
            // Each query name is copied once with its first value, so a name given several times
            // keeps only that value; the fragment is not copied.
            for (str in uri.queryParameterNames) {
                builder.appendQueryParameter(str, uri.getQueryParameter(str))
            }
            val build = builder.build()
            PluginLogger.debug(TAG, "getRealUri new uri:$build")
            return build
        }

        // Wraps a game URI into one served by the stub provider, keeping the game authority as a path segment.
        fun buildProxyUri(uri: Uri): Uri {
            PluginLogger.debug(TAG, "buildProxyUri old uri:$uri")
            // Non-content URIs such as file or http ones are returned unchanged.
            if (uri.scheme != "content") {
                return uri
            }
            // Looks up the game authority through GameServiceHolder.activityManager, and the
            // holder's authority becomes the outer authority of the proxy URI.
            val contentProviderHolder = GameServiceHolder.activityManager.getContentProvider(uri.authority, null)
            val authority = contentProviderHolder?.authority
            val builder = Uri.Builder()
            builder.scheme("content").authority(authority).appendPath(uri.authority)
            uri.pathSegments.forEach { builder.appendPath(it) }
            for (str in uri.queryParameterNames) {
                builder.appendQueryParameter(str, uri.getQueryParameter(str))
            }
            val build = builder.build()
            PluginLogger.debug(TAG, "buildProxyUri new uri:$build")
            return build
        }

        /**
         * Construction acquires a live client immediately, so every instance must be finished with
         * use. targetUri is declared before the init block, so it is set before acquireClient
         * reads it.
         */
        class ProxyProviderClient(uri: Uri) {
            val targetUri: Uri = getRealUri(uri)
            val client: ContentProviderClient

            init {
                client = acquireClient()
            }

            // Acquires the real provider through the host context and swaps its transport for a stub wrapper.
            private fun acquireClient(): ContentProviderClient {
                // A URI without an authority, or an authority with no provider found, fails at the
                // !! with a NullPointerException.
                val origin =
                    Runtime.hostContext.contentResolver.acquireUnstableContentProviderClient(targetUri.authority!!)!!
                // Reflectively replaces the client's mContentProvider with the wrapper built
                // around the original transport, so the forwarded calls go through that wrapper.
                ProviderHook.createStubProvider(
                    Runtime.hostContext,
                    getFieldValue(origin, "mContentProvider")!!
                ).also { stubProvider ->
                    setFieldValue(origin, "mContentProvider", stubProvider)
                }
                return origin
            }

            /** Runs [block] on the client and releases it after, as ContentResolver does after a call. */
            fun <T> use(block: (ContentProviderClient) -> T): T = try {
                block(client)
            } finally {
                client.release()
            }
        }
    }
}
