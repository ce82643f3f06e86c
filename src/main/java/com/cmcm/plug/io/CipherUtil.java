package com.cmcm.plug.io;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    private static final int BLOCK_SIZE = 16;

    /**
     * Re-inits an AES/CTR cipher for decryption at byte {@code position} of the stream: the counter
     * starts at the IV plus the number of whole blocks before it, and the bytes of the block before
     * the position are consumed.
     */
    public static void initCipher(Cipher cipher, SecretKeySpec key, IvParameterSpec iv, long position)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The IV is read as an unsigned 128-bit number, whole blocks are added, and the sum wraps
        // at 2^128. For example, position 1007 adds 62 blocks.
        BigInteger counter = new BigInteger(1, iv.getIV())
                .add(BigInteger.valueOf(position / BLOCK_SIZE))
                .mod(BigInteger.ONE.shiftLeft(BLOCK_SIZE * 8));
        // toByteArray can give 17 bytes (with a sign byte) or fewer than 16, so the copy
        // right-aligns it into a zero-filled 16-byte block.
        byte[] counterBytes = counter.toByteArray();
        byte[] block = new byte[BLOCK_SIZE];
        int length = Math.min(counterBytes.length, BLOCK_SIZE);
        System.arraycopy(counterBytes, counterBytes.length - length, block, BLOCK_SIZE - length, length);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(block));
        // Position 1007 leaves 15 bytes of block 62 to throw away, so the keystream lines up.
        int skip = (int) (position % BLOCK_SIZE);
        if (skip > 0) {
            cipher.update(new byte[skip]);
        }
    }
}
