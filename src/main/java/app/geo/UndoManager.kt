package app.geo

/**
 * A very simple undo handling.
 */
class UndoManager(private val undoLabel: String?, private val redoLabel: String?) {
    /**
     * Count of applied operations: entries below this index can be undone, entries from it on can
     * be redone.
     */
    private var undoPosition: Int = 0
    private val opHistory: ArrayList<RouteActionSource> = ArrayList()
    private var listener: Listener? = null

    /**
     * Report any change to the listener.
     */
    private fun notifyListener() {
        listener?.onChanged()
    }

    /**
     * Is there anything to redo?
     *
     * @return if redo is possible
     */
    val canRedo: Boolean
        get() = undoPosition < opHistory.size
    /**
     * Is there anything to undo?
     *
     * @return if undo is possible
     */
    val canUndo: Boolean
        get() = undoPosition > 0

    /**
     * Make sure the UndoManager starts with no operations in the history.
     */
    fun clear() {
        opHistory.clear()
        undoPosition = 0
    }

    /**
     * Just execute op and append to history. Any old redo-operations are removed.
     *
     * @param op operaton to be executed
     */
    fun execute(op: RouteActionSource) {
        val sizeBeforeAdd = opHistory.size
        if (undoPosition < sizeBeforeAdd) {
            var i = undoPosition
            // Removing at the same index works because later entries shift down; e.g. size 5 at
            // position 2 removes three entries.
            while (i < sizeBeforeAdd) { // remove all ops above pointer
                opHistory.removeAt(undoPosition)
                i++
            }
        }
        // If execute throws, the redo tail is already gone and op is not recorded.
        op.execute()
        opHistory.add(op)
        undoPosition++
        notifyListener()
    }

    /**
     * Get a possible redo operation description e.g. "Redo Insert Node".
     *
     * @return a redo description or null
     */
    val redoDescription: String?
        get() = if (undoPosition < opHistory.size && redoLabel != null) {
            // With nothing to redo, or no label, the bare label is returned, which may be null.
            val sb = StringBuilder(redoLabel)
            opHistory[undoPosition].description?.apply {
                sb.append(" $this")
            }
            sb.toString()
        } else {
            redoLabel
        }

    /**
     * Get a possible undo operation description e.g. "Undo Move Node".
     *
     * @return an undo description or null
     */
    val undoDescription: String?
        get() = if (undoPosition > 0 && undoLabel != null) {
            val sb = StringBuilder(undoLabel)
            opHistory[undoPosition - 1].description?.apply {
                sb.append(" $this")
            }
            sb.toString()
        } else {
            undoLabel

        }

    /**
     * Is there undoable operation inside the history?
     *
     * @return true, if one or more undoable operations exist
     */
    fun hasHistory(): Boolean {
        // Same as canUndo, since a positive undoPosition implies a non-empty history.
        return opHistory.size > 0 && undoPosition != 0
    }

    /**
     * Redoes the last undone operation.
     *
     * @return true if redo is possible
     */
    fun redo(): Boolean {
        if (undoPosition < opHistory.size) {
            val op = opHistory[undoPosition]
            // A redo replays through onStart, not execute.
            undoPosition++
            op.onStart()
            notifyListener()
            return true
        }
        return false
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Undoes the last executed operation.
     *
     * @return true, if undo is possible
     */
    fun undo(): Boolean {
        if (undoPosition > 0) {
            undoPosition--
            val op: RouteActionSource =
                opHistory[undoPosition] // if we just decrement undo position, we can call redo on this object, again.
            op.onStop()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * A listener that gets notified when the state of the undo mechanism changes.
     */
    interface Listener {
        /**
         * Callback
         */
        fun onChanged()
    }
}
