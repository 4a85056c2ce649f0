package app.hook

/**
 * Pairs a package with the shield type value that onShieldChanged receives.
 */
data class GameInfo(val packageName: String, val shieldType: Int) {

}
