package app.hook

/**
 * Runtime retention so the names can be read by reflection on functions.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ParamTypeNames(val value: Array<String>)
