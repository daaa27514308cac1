/*
 * A status whose code is a fixed LocationResources value and that never refreshes.
 */
package app.location

class ConstantStatus: ProviderStatus() {
	private val statusCode = LocationResources.constantStatusCode

	override fun getStatusCode(): Int {
    return statusCode
	}
}
