/*
 * Matches onConfigurationChanged logs only while PluginHostManager's init flag is anything but 1.
 */
package app.hook

import app.hook.PluginHostManager

object ConfigurationChangedFilter {
    fun matches(e: Throwable?, log: String) =
        log.contains("onConfigurationChanged") && PluginHostManager.getInitFlag() != 1
}
