// Stand-in (not served): ExoPlayer's HttpDataSource and its exceptions.
package com.google.android.exoplayer.e;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ExoPlayer's HttpDataSource under the name the code uses, with its exceptions.
 */
public interface m extends p {

    /** An error opening or reading an HTTP source. */
    class a_2 extends IOException {
        public a_2(String message, IOException cause, g dataSpec) {
            super(message, cause);
        }

        public a_2(IOException cause, g dataSpec) {
            super(cause);
        }

        public a_2(String message, g dataSpec) {
            super(message);
        }
    }

    /** The response's content type was refused. */
    class b_2 extends a_2 {
        public final String contentType;

        public b_2(String contentType, g dataSpec) {
            super("Invalid content type: " + contentType, dataSpec);
            this.contentType = contentType;
        }
    }

    /** The response code was not a success. */
    class c extends a_2 {
        public final int responseCode;

        public c(int responseCode, Map<String, List<String>> headerFields, g dataSpec) {
            super("Response code: " + responseCode, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
