/*
 * Non-instantiable holder with no members; the private constructor blocks construction.
 */
package app.hook;

public final class PluginUtils {

    private PluginUtils() {
    }
}
