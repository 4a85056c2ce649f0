package app.hook

/** A native crash that Bugly caught, handed to the registered handlers as a Java exception. */
class HookException(message: String) : RuntimeException(message)
