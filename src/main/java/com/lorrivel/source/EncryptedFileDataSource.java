package com.lorrivel.source;

import java.io.IOException;

/**
 * Encrypted local file data source; only its exception is used here.
 */
public final class EncryptedFileDataSource {

    public static final class EncryptedFileDataSourceException extends IOException {
    }
}
