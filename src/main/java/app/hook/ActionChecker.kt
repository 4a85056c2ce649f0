package app.hook

/** Tells the kinds of a RemoteViews' actions apart. */
object ActionChecker {
    /** An action that calls a named setter of a view by reflection (RemoteViews.ReflectionAction). */
    fun isReflectionAction(action: Any): Boolean = action.javaClass.simpleName == "ReflectionAction"
}
