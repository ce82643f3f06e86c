// Stand-in (not served): ExoPlayer's HttpDataSource and its exceptions.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ExoPlayer's HttpDataSource, with its exceptions.
 */
public interface HttpDataSource extends UriDataSource {

    /** An error opening or reading an HTTP source. */
    class HttpDataSourceException extends IOException {
        /**
         * The dataSpec is dropped here; ExoPlayer keeps it in a dataSpec field.
         */
        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
        }

        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
        }
    }

    /** The response's content type was refused. */
    class InvalidContentTypeException extends HttpDataSourceException {
        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec);
            this.contentType = contentType;
        }
    }

    /** The response code was not a success. */
    class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
