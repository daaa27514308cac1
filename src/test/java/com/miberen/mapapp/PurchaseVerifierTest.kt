/*
 * Checks PurchaseVerifier.verifyPurchase against purchase JSON signed in the test with fresh RSA
 * key pairs. Only the unchanged JSON, signed by the key whose public half is passed, may verify.
 */
package com.miberen.mapapp

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class PurchaseVerifierTest {

    @Test
    fun onlyAPurchaseSignedWithTheAppKeyIsValid() {
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        val appKey = gen.generateKeyPair()
        val otherKey = gen.generateKeyPair()
        val json = """{"productId":"pro","purchaseState":0}"""
        // Signs the JSON's bytes with SHA1withRSA and returns the signature as Base64 without line
        // breaks.
        fun sign(k: java.security.PrivateKey) = Signature.getInstance("SHA1withRSA").run {
            initSign(k); update(json.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        // The public key goes in as Base64 of its encoded form.
        val publicKey = Base64.encodeToString(appKey.public.encoded, Base64.NO_WRAP)
        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, json, sign(appKey.private)))
        // Each failing call changes one input: the signing key, the signed data, or the signature.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, sign(otherKey.private)))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json.replace("pro", "max"), sign(appKey.private)))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, ""))
    }
}
