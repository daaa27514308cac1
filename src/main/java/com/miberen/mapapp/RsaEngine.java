/*
 * Wraps RsaCoreEngine so callers pass byte slices and get bytes back; init must come before
 * processBlock.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaEngine {

    private RsaCoreEngine core;

    void init(boolean forEncryption, RsaPrivateKeyParameters key) {
        // The core is created once and re-keyed on later init calls.
        if (core == null) core = new RsaCoreEngine();
        core.init(forEncryption, key);
    }

    byte[] processBlock(byte[] in, int inOff, int inLen) {
        if (core == null) throw new IllegalStateException("RSA engine not initialised");
        BigInteger res = core.processBlock(core.inputToInteger(in, inOff, inLen));
        return core.integerToBytes(res);
    }
}
