package app.hook

/**
 * Stand-in for the host's deploy loader, which opens a game's pass-through ("pierced") mode and
 * is not part of this SDK. It only records which package it was asked to open.
 */
object DeployLoader {
    val opened = ArrayList<String?>()

    fun openPierced(packageName: String?) {
        opened.add(packageName)
        PluginLogger.log("DeployLoader stand-in: openPierced($packageName)")
    }
}
