/*
 * Holds an RSA modulus and public exponent and passes the direction flag to CipherParameters. The
 * core engine reads the modulus to bound input values.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaKeyParameters extends CipherParameters {

    private BigInteger modulus;
    private BigInteger publicExponent;

    RsaKeyParameters(boolean forEncryption, BigInteger modulus, BigInteger publicExponent) {
        super(forEncryption);
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    BigInteger getPublicExponent() {
        return publicExponent;
    }

    BigInteger getModulus() {
        return modulus;
    }
}
