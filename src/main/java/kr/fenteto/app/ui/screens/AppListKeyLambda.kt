/*
 * Turns a per-item key function into an index-based key lookup over a list.
 */
package kr.fenteto.app.ui.screens

class AppListKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
