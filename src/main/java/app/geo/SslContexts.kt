package app.geo

import java.security.SecureRandom
import javax.net.ssl.SSLContext

object SslContexts {
    /**
     * Creates an [SSLContext] that validates certificates with the
     * platform's default trust managers.
     */
    fun defaultTlsContext(): SSLContext {
        // Null arrays make init fall back to the installed provider defaults.
        val returnValue = SSLContext.getInstance("TLS")
        returnValue.init(null, null, SecureRandom())
        return returnValue
    }
}
