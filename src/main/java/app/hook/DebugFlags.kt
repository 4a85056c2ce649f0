package app.hook

/**
 * 调试标志管理器
 *
 * 职责：通过 SystemProperties 检查测试模式是否开启，并提供调试开关。
 */
object DebugFlags {

    /** 调试开关 */
    private var debugEnabled = false

    /** SystemProperties 测试标记值 */
    private val TEST_TAG = "quhetest"

    /**
     * 获取调试开关状态
     * @return 是否开启调试
     */
    val isDebugEnabled: Boolean
        get() = debugEnabled

    /**
     * 检查系统测试属性是否为测试环境
     *
     * 通过 SystemProperties 设置的 log.tag.quheconfig=quhetest 标记测试环境。
     * 如果调试开关已开启，也会返回 true。
     *
     * @return 是否为测试环境
     */
    fun checkSystemTestProperty(): Boolean {
        // Reads the hidden SystemProperties class reflectively, and throws if it cannot be loaded.
        // Returns true when log.tag.quheconfig equals TEST_TAG, or when debugEnabled is set.
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val logTag = invokeStaticTyped(systemPropertiesClass, "get", "log.tag.quheconfig", "") as String
        return logTag == TEST_TAG || debugEnabled
    }

    /**
     * 设置调试开关
     * @param enabled 是否开启
     */
    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }
}
