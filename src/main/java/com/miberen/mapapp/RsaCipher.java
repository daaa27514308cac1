/*
 * Decrypts a stream block by block with a fixed RSA private key. getInstance builds the key
 * parameters and the cipher on first use. processStream then splits the input into 16-byte blocks,
 * passes each through RsaEngine, and writes the resulting bytes in order.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class RsaCipher {

    private RsaEngine engine;
    private static RsaCipher instance;

    /**
     * Exceptions during set-up are printed, not thrown.
     */
    RsaCipher(RsaPrivateKeyParameters rsaPrivateKeyParameters) {
        try {
            engine = new RsaEngine();
            engine.init(false, rsaPrivateKeyParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static RsaCipher getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            RsaPrivateKeyParameters rpkp = createKeyParameters();
            instance = new RsaCipher(rpkp);
        }
        return instance;
    }

    private static RsaPrivateKeyParameters createKeyParameters() {
        return new RsaPrivateKeyParameters(
                new BigInteger("259477867430274581337978454488626938751"),
                new BigInteger("9223372036854775807"),
                new BigInteger("134384964845711125507090188211431860479"),
                new BigInteger("17589019049494638143"),
                new BigInteger("14752264847750552257"),
                new BigInteger("171511380979028979"),
                new BigInteger("9797499245056507327"),
                new BigInteger("10406242890144093010"));
    }

    void processStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] inbuf = new byte[16];
            byte[] outBuf;
            int n;
            // readBlock returns 0 only at end of stream. For example, 40 input bytes are read as
            // 16, 16 and 8, then 0 stops the loop; the short last block is processed with its real
            // length.
            while ((n = readBlock(input, inbuf)) > 0) {
                outBuf = engine.processBlock(inbuf, 0, n);
                // The length of each output block depends on its value, because integerToBytes
                // drops a leading zero byte.
                output.write(outBuf);
            }
            output.flush();
        } finally {
            // Both streams are closed even if a block fails, so callers cannot reuse them
            // afterwards.
            if (input != null) input.close();
            if (output != null) output.close();
        }
    }

    private static int readBlock(InputStream input, byte[] buf) throws IOException {
        int total = 0;
        // Loops because one read may return fewer bytes than asked; it stops early only at end of
        // stream.
        while (total < buf.length) {
            int r = input.read(buf, total, buf.length - total);
            if (r == -1) break;
            total += r;
        }
        return total;
    }
}
