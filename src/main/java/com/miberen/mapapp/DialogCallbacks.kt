package com.miberen.mapapp

/**
 * Small Interface for a domain dialog with Confirm or Cancel *actions*.
 */
interface DialogCallbacks {
    /**
     * When the dialog's actions was confirmed by the user then this method will be called.
     */
    fun onConfirm()

    /**
     * When the dialog's actions was cancelled (or "negative button" clicked etc.) then this method will be called.
     */
    fun onCancel()
}
