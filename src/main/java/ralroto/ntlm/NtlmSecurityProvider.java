package ralroto.ntlm;

import java.util.Map;

import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

/**
 * Placeholder until the NTLM issues fill it: NTLM authentication as client and acceptor.
 */
public class NtlmSecurityProvider extends SecurityProvider {

    static final String[] NETLOGON_KEYS = {};

    public NtlmSecurityProvider( Map properties ) {
        super( properties );
    }

    public byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "NTLM is not implemented yet" );
    }

    public void dispose() {
    }
}
