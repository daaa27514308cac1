/*
 * Holds the raw RSA arithmetic. It converts byte blocks to non-negative integers below the
 * modulus, applies the private key with the Chinese remainder theorem, and turns the result back
 * into bytes. init must run before any other method, since each one reads the key field.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaCoreEngine {

    private RsaKeyParameters key;

    BigInteger inputToInteger(byte[] input, int inOff, int inLen) {
        // The length limit allows one byte over the modulus length; the value check below rejects
        // anything still too large.
        if (inLen > (getModulusByteLength() + 1))
            throw new IllegalArgumentException("input too large for RSA cipher.");
        else if (inOff != 0 || inLen != input.length) {
            // Copies only when a slice is requested; a whole array is used as it is.
            byte[] block = new byte[inLen];
            System.arraycopy(input, inOff, block, 0, inLen);
            input = block;
        }

        // Signum 1 reads the bytes as an unsigned big-endian number.
        BigInteger result = new BigInteger(1, input);

        if (result.compareTo(key.getModulus()) >= 0)
            throw new IllegalArgumentException("input too large for RSA cipher.");
        return result;
    }

    byte[] integerToBytes(BigInteger result) {
        byte[] bytes = result.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set: 255 gives 0x00 0xFF,
        // returned as 0xFF. A zero result gives a single 0 byte and so an empty array.
        if (bytes[0] == 0) {
            byte[] tmp = new byte[bytes.length - 1];

            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            return tmp;
        }
        return bytes;
    }

    int getModulusByteLength() {
        // Rounds bits up to whole bytes: 121 bits and 128 bits both give 16.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    void init(boolean forEncryption, RsaPrivateKeyParameters key) {
        // forEncryption is ignored; only the key is kept.
        this.key = key;
    }

    /*
        use CRT private exponent if possible
     */
    BigInteger processBlock(BigInteger input) {
        if (key instanceof RsaPrivateKeyParameters) {
            RsaPrivateKeyParameters rsaPrivateKey = (RsaPrivateKeyParameters) key;
            BigInteger p = rsaPrivateKey.getP();
            BigInteger q = rsaPrivateKey.getQ();
            BigInteger dP = rsaPrivateKey.getPrimeExponentP();
            BigInteger dQ = rsaPrivateKey.getPrimeExponentQ();
            BigInteger qInv = rsaPrivateKey.getQInv();
            BigInteger mP, mQ, h, m;

            // mP = ((input mod p) ^ dP)) mod p
            mP = (input.remainder(p)).modPow(dP, p);

            // mQ = ((input mod q) ^ dQ)) mod q
            mQ = (input.remainder(q)).modPow(dQ, q);

            // h = qInv * (mP - mQ) mod p
            h = mP.subtract(mQ);
            h = h.multiply(qInv);
            h = h.mod(p);               // mod (in Java) returns the positive residual

            // m = h * q + mQ
            m = h.multiply(q);
            // Example with p=5, q=3, qInv=2, mP=1, mQ=2: h = (1-2)*2 mod 5 = 3, and m = 3*3+2 =
            // 11, which leaves 1 mod 5 and 2 mod 3.
            m = m.add(mQ);
            return m;
        } else {
            return input.modPow(
                    key.getPublicExponent(), key.getModulus());
        }
    }
}
