package app.hook

/**
 * Thrown from the handling of an ActivityThread message to stop the game process; result, when
 * set, is what ActivityThreadHandlerHook answers for the message.
 */
class ResultException(val result: Boolean?, message: String? = null) : RuntimeException(message)
