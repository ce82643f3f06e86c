package com.lorrivel.source;

import java.io.IOException;

/**
 * Decrypting data source; only its exception is used here.
 */
public final class CryptoDataSource {

    /**
     * It is an IOException, so it passes through code that only declares IOException.
     */
    public static final class CryptoDataSourceException extends IOException {
    }
}
