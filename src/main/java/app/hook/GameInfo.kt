package app.hook

/**
 * Pairs a package with the shield type value that onShieldChanged receives, and tells how the
 * game's APK is reinforced (packed), which the runtime works around when it starts the game.
 */
data class GameInfo(val packageName: String, val shieldType: Int, val reinforceType: ReinforceType = ReinforceType.NONE) {

    enum class ReinforceType(val displayName: String) {
        NONE("none"),
        R360("360"),
    }
}
