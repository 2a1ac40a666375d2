/*
 * A singleton function that ignores its argument and always returns null.
 */
package kr.fenteto.app.ui.screens

object AppListNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
