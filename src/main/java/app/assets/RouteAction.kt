/*
 * Navigation outcome: move to a row key, toggle a row's entry action, or nothing.
 */
package app.assets

sealed interface RouteAction {
    data class Go(val key: String) : RouteAction
    data class Toggle(val key: String) : RouteAction
    data object None : RouteAction
}
