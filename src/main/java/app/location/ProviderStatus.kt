/*
 * Base status with defaults: refresh does nothing, availability is -1 and there is no description.
 * getStatusCode throws unless a subclass overrides it.
 */
package app.location

import android.content.Context

open class ProviderStatus {

  private val statusCode: Int = -1

  open fun getStatusCode(): Int {
    throw NullPointerException()
  }


  open fun refresh(ctx: Context) {
    ;
  }


  open fun getAvailability(ctx: Context): Int {
    return -1
  }


  open fun getDescription(ctx: Context): String? {
    return null
  }
}
