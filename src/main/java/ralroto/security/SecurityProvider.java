package ralroto.security;

import java.util.Map;

/**
 * A security mechanism configured by its properties. initSecContext takes the peer's last token
 * (empty at first) and returns the next token to send.
 */
public abstract class SecurityProvider extends Properties {

    public SecurityProvider( Map properties ) {
        super( properties );
    }

    public abstract byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException;
}
