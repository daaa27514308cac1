/*
 * Declares ThemeSource as a BaseSource with no members of its own.
 */
package app.themes

interface ThemeSource : BaseSource
