/*
 * Extends the public key values with the private exponent, both primes, their exponents and the
 * CRT coefficient. RsaCoreEngine reads these through the getters to decrypt by CRT.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaPrivateKeyParameters extends RsaKeyParameters {

    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;

    /**
     * The argument order is modulus, private exponent, public exponent, then p, q, their exponents
     * and the coefficient. Nothing here checks them, so swapped arguments go unnoticed.
     */
    RsaPrivateKeyParameters(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent,
                            BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP,
                            BigInteger primeExponentQ, BigInteger crtCoefficient) {
        // Always passes true as the direction flag.
        super(true, modulus, publicExponent);
        this.privateExponent = privateExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
        this.primeExponentP = primeExponentP;
        this.primeExponentQ = primeExponentQ;
        this.crtCoefficient = crtCoefficient;
    }

    BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    BigInteger getP() {
        return primeP;
    }

    BigInteger getQ() {
        return primeQ;
    }

    BigInteger getQInv() {
        return crtCoefficient;
    }
}
