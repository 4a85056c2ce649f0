/*
 * Matches any stack text that mentions one fixed activity class, with no check on the error
 * itself.
 */
package app.hook

object DoNotStarveFilter : Function2<Throwable?, String, Boolean> {

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
        return p2.contains("com.kleientertainment.doNotStarvePocket.DoNotStarveActivity")
    }
}
