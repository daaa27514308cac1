/*
 * Checks that a string was signed with the private key matching a base64-encoded RSA public key.
 * verifyPurchase rejects empty input, decodes the key into an X.509 public key, then checks the
 * base64 signature over the UTF-8 bytes of the data with SHA1withRSA. A bad signature gives false,
 * while a key that cannot be parsed ends in an exception.
 */
package com.miberen.mapapp

import android.text.TextUtils
import android.util.Base64
import app.geo.AppLog
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object PurchaseVerifier {

    private fun decodePublicKey(encodedPublicKey: String): PublicKey {
        try {
            // Malformed base64 in the key throws IllegalArgumentException, which is not caught
            // here and reaches the caller.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // A missing RSA provider is treated as unrecoverable and rethrown unchecked.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            AppLog.logWarning(msg)
            // Kotlin has no checked exceptions, so this IOException reaches callers of
            // verifyPurchase without being declared.
            throw IOException(msg)
        }

    }

    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {

        val decodedSignature: ByteArray
        try {
            // A malformed signature string counts as a failed verification, not as an error.
            decodedSignature = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            AppLog.logWarning("Base64 decoding failed.")
            return false
        }

        try {
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            // The signed bytes are the UTF-8 encoding of signedData, so the signer must have used
            // the same encoding.
            signatureAlgorithm.update(signedData.toByteArray(Charsets.UTF_8))
            if (!signatureAlgorithm.verify(decodedSignature)) {
                AppLog.logWarning("Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            AppLog.logWarning("Invalid key specification.")
            return false
        } catch (e: SignatureException) {
            AppLog.logWarning("Signature exception.")
            return false
        }

    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed data
     * @param signature       the signature for the data, signed with the private key
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty argument fails before the key is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(
                signature
            )
        ) {
            AppLog.logWarning("Purchase verification failed: missing data.")
            return false
        }

        // An invalid key throws here instead of giving false.
        val key = PurchaseVerifier.decodePublicKey(base64PublicKey)
        return PurchaseVerifier.verifySignature(key, signedData, signature)
    }
}
