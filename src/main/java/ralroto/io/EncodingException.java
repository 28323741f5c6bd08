package ralroto.io;

import java.io.IOException;

/**
 * Thrown when a value cannot be encoded into or decoded from a ByteBuffer.
 */
public class EncodingException extends IOException {

    public EncodingException( String message ) {
        super( message );
    }
    public EncodingException( String message, Throwable cause ) {
        super( message, cause );
    }
}
