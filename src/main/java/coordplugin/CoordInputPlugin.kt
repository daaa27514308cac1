package coordplugin

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A coordinate input offered by a plug-in app (found through the provider registry): it brings
 * its own input view and parses what was typed into it on request.
 */
interface CoordInputPlugin {

    /** Whether parsing needs the network. */
    fun requiresNetwork(): Boolean

    /** The name of the coordinate format, as listed with the built-in ones. */
    fun getLabel(ctx: Context): String

    /** Creates the input view; the watcher hears of every edit. */
    fun createInputView(inflater: LayoutInflater, parent: ViewGroup, ctx: Context, watcher: TextWatcher): View

    /** Parses the current input and hands the result, or null, to the handler. */
    fun parseInput(handler: CoordInputPluginParseResultHandler)

    /** A message telling why the last input could not be parsed, if the plug-in has one. */
    fun getPositionInputFailMsg(ctx: Context): String?
}
