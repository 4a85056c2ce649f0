/*
 * Answers intercepted calls from the first string argument: allowed names get false, everything
 * else null, and nothing is cached.
 */
package app.hook

class WhitelistFilter : MethodInterceptor {
    override fun createKey(className: String, methodName: String, args: Array<out Any?>?): MethodInterceptor.MethodKey {
        return super.createKey(className, methodName, args)
    }

    override fun loadResult(key: MethodInterceptor.MethodKey): Any? {
        // Requires a non-empty args array whose first element is a String; otherwise this throws.
        val value = (key.args!![0] as String)
        // For example, "/storage/emulated" gives false and "foo" gives null.
        return if (isAllowed(value)) false else null
    }

    /**
     * Results are never kept, so each call is checked again by loadResult.
     */
    override fun storeResult(key: MethodInterceptor.MethodKey, result: Any?) {
    }

    companion object {
        /**
         * A hash set, so each lookup is an exact, case-sensitive match; packageName is read once,
         * when the companion is initialized.
         */
        var allowedNames = hashSetOf(
            "arm64",
            "settings",
            "GET_global",
            "render_shadows_in_compositor",
            "sqlite_compatibility_wal_flags",
            "render_shadows_in_compositor",
            "force_resizable_activities",
            "android.software.picture_in_picture",
            "use_blast_adapter_sv",
            "android_id",
            "GET_secure",
            "GET_system",
            "font_scale",
            "font_weight_adjustment",
            "system_locales",
            "gps",
            "pps_oaid",
            "pps_track_limit",
            "network",
            "passive",
            "accessibility_enabled",
            "LIST_config",
            "screen_brightness",
            "bluetooth_name",
            "show_password",
            "default_input_method",
            "device_provisioned",
            "enabled_accessibility_services",
            "show_angle_in_use_dialog_box",
            "method",
            "arg",
            AppContextHolder.packageName)

        var allowedPrefixes = arrayOf(
            "accessibility_captioning_",
            "/storage",
            "android.permission.")

        /**
         * Exact names are checked first, then prefixes in order; "android.permission.CAMERA"
         * passes, but "android.permission" without the dot does not.
         */
        fun isAllowed(value: String): Boolean {
            if (allowedNames.contains(value)) {
                return true
            }
            for (prefix in allowedPrefixes) {
                if (value.startsWith(prefix)) {
                    return true
                }
            }
            return false
        }
    }
}
