package ralroto.security;

/**
 * A failure of a security provider. code tells callers what failed; 0 is a general error, and
 * each provider gives the other codes their meaning.
 */
public class SecurityProviderException extends Exception {

    int code;

    public SecurityProviderException( int code, String message ) {
        super( message );
        this.code = code;
    }
    public SecurityProviderException( int code, String message, Throwable cause ) {
        super( message, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
