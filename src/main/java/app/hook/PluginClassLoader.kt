package app.hook

import dalvik.system.DexClassLoader

/**
 * 自定义类加载器，继承 DexClassLoader
 *
 * 当 loadClass 时，如果类名在广告组件列表中，会委托给广告 ClassLoader。
 */
class PluginClassLoader(dexPath: String, optimizedDirectory: String, librarySearchPath: String, parent: ClassLoader) : DexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent) {

    /** 广告 ClassLoader 延迟初始化 */
    private lateinit var mAdClassLoader: ClassLoader

    /**
     * 设置广告 ClassLoader
     * @param adClassLoader 广告 ClassLoader
     */
    fun setAdClassLoader(adClassLoader: ClassLoader) {
        this.mAdClassLoader = adClassLoader
    }

    /**
     * 重写 loadClass：
     * 1. 如果类名在广告组件列表中 → 委托给广告 ClassLoader
     * 2. 否则 → 使用默认的 ClassLoader 加载
     */
    override fun loadClass(name: String): Class<*> {
        // Names in AdPluginManager's component list go to the ad loader. setAdClassLoader must run
        // first, otherwise the lateinit access throws. The same applies to toString.
        val result: Class<*> = if (AdPluginManager.getComponentNames().contains(name)) {
            this.mAdClassLoader.loadClass(name)
        } else {
            super.loadClass(name)
        }
        return result
    }

    /**
     * 重写 toString，拼接父类和广告 ClassLoader 的信息
     */
    override fun toString(): String {
        return ReflectUtils.newBuilder("\n").append(super.toString()).append("\n").append(mAdClassLoader).toString()
    }
}
