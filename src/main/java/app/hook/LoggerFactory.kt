package app.hook

import com.pm.api.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands out the host logger: it writes the SDK's entries to PluginLogger and passes each one on to
 * the loggers that the host registered.
 */
object LoggerFactory {
    val logger: Lazy<HostLogger> = lazy { HostLogger() }

    class HostLogger : Logger {
        private val loggers = CopyOnWriteArrayList<Logger>()

        fun register(logger: Logger) {
            loggers.add(logger)
        }

        override fun info(msg: String) {
            PluginLogger.info(msg)
            loggers.forEach { it.info(msg) }
        }

        override fun error(t: Throwable) {
            PluginLogger.logThrowable(t)
            loggers.forEach { it.error(t) }
        }
    }
}

/**
 * The host logger, for the SDK's own entries.
 */
val logger: LoggerFactory.HostLogger get() = LoggerFactory.logger.value
