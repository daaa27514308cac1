/*
 * Base type carrying only a flag for the direction a key serves.
 */
package com.miberen.mapapp;

class CipherParameters {

    boolean forEncryption;

    CipherParameters(boolean forEncryption) {
        this.forEncryption = forEncryption;
    }
}
