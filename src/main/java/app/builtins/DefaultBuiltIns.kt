/*
 * Built-ins backed by a lock-based storage manager, initialized at construction unless disabled;
 * Instance is a shared instance created eagerly.
 */
package app.builtins

import storage.LockBasedStorageManager

class DefaultBuiltIns(initBuiltInDeclarations: kotlin.Boolean = true) : DistanceRenderer(LockBasedStorageManager("DefaultBuiltIns")) {

    init {
        if (initBuiltInDeclarations) {
            this.initialize(false)
        }
    }

    companion object {
        @JvmStatic
        val Instance: DefaultBuiltIns = DefaultBuiltIns()
    }
}
