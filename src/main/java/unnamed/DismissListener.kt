/*
 * A single-method interface, so a lambda can stand for a dismiss callback.
 */
package unnamed

fun interface DismissListener {
    fun onDismiss()
}
