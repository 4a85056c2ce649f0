package app.hook

/**
 * Hands out a value each time it is asked, such as a remote interface fetched afresh from its
 * binder; the retry proxies call it again after a remote call failed.
 */
interface ValueSupplier {
    fun get(): Any
}

/**
 * A ValueSupplier whose value has a known interface type.
 */
interface BinderFactory<T : Any> : ValueSupplier {
    override fun get(): T
}

/**
 * BinderRegistry's name for the retrying invocation handler.
 */
typealias RetryInvocationHandler<T> = RetryProxyHandler<T>

/** SearchManagerHook's name for it. */
typealias RetryHandler<T> = RetryProxyHandler<T>
