package app.dialog

/**
 * code identifies which permission request the grant results belong to.
 */
interface PermissionResultListener {

    /**
     * Called with the result of a permission request.
     */
    fun onPermissionResult(code: Int, grantResults: IntArray)
}
