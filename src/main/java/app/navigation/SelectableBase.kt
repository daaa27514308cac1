/*
 * Gives subclasses a settable selection flag that starts false.
 */
package app.navigation

open class SelectableBase {

    var selected = false
}
