package ralroto.ntlm;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.HMACT64;
import jcifs.util.Hexdump;
import jcifs.util.RC4;

import ralroto.dns.Dns;
import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * NTLM authentication as a client. An empty token gives the Type 1 message with the flags of
 * ntlmssp.flags; the server's Type 2 gives the Type 3 with NTLMv2 and LMv2 responses for
 * service.acctname ("DOMAIN\\user", "user@domain", or "user" in the Type 2's target name) and
 * service.password.
 * As the acceptor, a Type 1 gives a Type 2 with a fresh challenge, and the Type 3 that answers it
 * is checked with the domain controller through a Netlogon made from the NETLOGON_KEYS settings.
 */
public class NtlmSecurityProvider extends SecurityProvider implements NtlmConstants {

    /**
     * The settings a Netlogon instance made from these properties reads.
     */
    static final String[] NETLOGON_KEYS = {
        "localhost.netbios.name",
        "service.acctname",
        "service.password",
        "domain.netbios.name",
        "domain.dns.name",
        "dns.servers",
        "dns.records.path",
        "dns.cache.ttl",
        "dns.site",
        "dns.jndifactory.classname",
        "msrpc.useNamedPipe",
        "msrpc.tcp.idleTimeout",
        "netlogon.useSecureChannel",
        "domain.trust.cache.expiration",
        "domain.trust.cache.values",
        "bindstr"
    };

    static final long MILLISECONDS_BETWEEN_1970_AND_1601 = 11644473600000L;
    static final SecureRandom RANDOM = new SecureRandom();

    byte[] serverChallenge = null;
    int negotiatedFlags = 0;
    Netlogon netlogon = null;
    NtlmAccount account = null;

    public NtlmSecurityProvider( Map properties ) {
        super( properties );
    }

    /**
     * authority.dns.names: the domain controllers of bindstr, else of domain.dns.name, from the
     * DNS SRV records of the site in dns.site while dns.server.capabilities keeps bit 4, or else
     * of the whole domain.
     */
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        if( !name.equals( "authority.dns.names" ) || containsKey( name )) {
            return super.getProperty( name, def );
        }
        String domain = (String)super.getProperty( "bindstr", null );
        if( domain == null ) domain = (String)getProperty( "domain.dns.name" );
        String site = (String)getProperty( "dns.site", null );
        String srv = "_ldap._tcp.dc._msdcs." + domain;
        if( site != null && (getPropertyAsLong( "dns.server.capabilities", 4L ) & 4L) != 0 ) {
            srv = "_ldap._tcp." + site + "._sites.dc._msdcs." + domain;
        }
        try {
            Dns.DnsRecord[] records = Dns.getInstance( this ).getRecordsByName( srv, "SRV" );
            String[] names = new String[records.length];
            for( int ri = 0; ri < records.length; ri++ ) {
                names[ri] = ((Dns.DnsRecordSRV)records[ri]).target;
            }
            return names;
        } catch( IOException ioe ) {
            throw new SecurityProviderException( 0, "No domain controller found for " + srv + ": " + ioe.getMessage(), ioe );
        }
    }

    Netlogon getNetlogon() throws SecurityProviderException {
        if( netlogon == null ) {
            netlogon = new Netlogon( "acceptor", getFilteredProperties( this, NETLOGON_KEYS ));
        }
        return netlogon;
    }

    /**
     * The acceptor's side: a Type 1 gives the Type 2; the Type 3 is validated with the domain
     * controller, which fills account, and gives an empty token.
     */
    public byte[] acceptSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
        ByteBuffer dst = new ByteBuffer( new byte[256], 0, 0 );
        try {
            if( len > 8 && token[off + 8] == 1 ) {
                NtlmsspNegotiateMessage type1 = new NtlmsspNegotiateMessage();
                type1.decode( new ByteBuffer( token, off, len ));
                NtlmDomain domain = (NtlmDomain)getNetlogon().getDomainTrust( "~", 3 );
                String nbname = (String)domain.getProperty( "domain.netbios.name" );
                NtlmsspChallengeMessage type2 = new NtlmsspChallengeMessage();
                type2.negotiateFlags = (type1.negotiateFlags & (NTLMSSP_NEGOTIATE_UNICODE | NTLMSSP_NEGOTIATE_SIGN |
                        NTLMSSP_NEGOTIATE_SEAL | NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY | NTLMSSP_NEGOTIATE_VERSION |
                        NTLMSSP_NEGOTIATE_128 | NTLMSSP_NEGOTIATE_KEY_EXCH | NTLMSSP_NEGOTIATE_56)) |
                        0x204 | NTLMSSP_TARGET_TYPE_DOMAIN | NTLMSSP_NEGOTIATE_TARGET_INFO; // NTLM, REQUEST_TARGET
                if( (type2.negotiateFlags & NTLMSSP_NEGOTIATE_UNICODE) == 0 ) {
                    type2.negotiateFlags |= NTLMSSP_NEGOTIATE_OEM;
                }
                type2.serverChallenge = new byte[8];
                RANDOM.nextBytes( type2.serverChallenge );
                type2.targetName = nbname;
                // MsvAvNbDomainName, MsvAvNbComputerName and MsvAvDnsDomainName, then MsvAvEOL
                ByteBuffer info = new ByteBuffer( new byte[128], 0, 0 );
                String[] values = { nbname, (String)getProperty( "localhost.netbios.name" ), (String)domain.getProperty( "domain.dns.name" ) };
                int[] ids = { 2, 1, 4 };
                for( int vi = 0; vi < values.length; vi++ ) {
                    byte[] b = values[vi].getBytes( "UTF-16LE" );
                    info.encodeUint16le( ids[vi] );
                    info.encodeUint16le( b.length );
                    info.encodeBytes( b, 0, b.length );
                }
                info.encodeUint32le( 0 );
                type2.targetInfo = Arrays.copyOf( info.getBuffer(), info.getLength() );
                type2.encode( dst );
                serverChallenge = type2.serverChallenge;
                negotiatedFlags = type2.negotiateFlags;
            } else {
                NtlmsspAuthenticateMessage type3 = new NtlmsspAuthenticateMessage();
                type3.decode( new ByteBuffer( token, off, len ));
                NtlmResponse resp = new NtlmResponse();
                resp.domain = type3.domainName;
                resp.username = type3.userName;
                resp.challenge = serverChallenge;
                resp.ntResponse = type3.ntChallengeResponse;
                resp.lmResponse = type3.lmChallengeResponse;
                resp.flags = type3.negotiateFlags;
                // NTLM2 session security: the server challenge, then the client's from the LM response
                resp.sessionNonce = new byte[16];
                System.arraycopy( serverChallenge, 0, resp.sessionNonce, 0, 8 );
                System.arraycopy( resp.lmResponse, 0, resp.sessionNonce, 8, Math.min( 8, resp.lmResponse.length ));
                NtlmAccount acct = new NtlmAccount();
                getNetlogon().validate( resp, new byte[16], acct );
                account = acct;
            }
        } catch( IOException ioe ) {
            throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
        }
        return Arrays.copyOf( dst.getBuffer(), dst.getLength() );
    }

    public byte[] initSecContext( byte[] token, int off, int len ) throws SecurityProviderException {
        ByteBuffer dst = new ByteBuffer( new byte[256], 0, 0 );
        try {
            if( len == 0 ) {
                NtlmsspNegotiateMessage type1 = new NtlmsspNegotiateMessage();
                type1.negotiateFlags = (int)getPropertyAsLong( "ntlmssp.flags", 0xa0088207L );
                type1.encode( dst );
            } else {
                NtlmsspChallengeMessage type2 = new NtlmsspChallengeMessage();
                type2.decode( new ByteBuffer( token, off, len ));
                SecurityPrincipal principal = new SecurityPrincipal( (String)getProperty( "service.acctname" ));
                String domain = principal.getDomain();
                if( domain == null ) domain = type2.targetName;
                byte[] clientChallenge = new byte[8];
                byte[] sessionKey = new byte[16];
                RANDOM.nextBytes( clientChallenge );
                RANDOM.nextBytes( sessionKey );
                long time = (System.currentTimeMillis() + MILLISECONDS_BETWEEN_1970_AND_1601) * 10000L;
                NtlmsspAuthenticateMessage type3 = getAuthenticateMessage( type2, domain, principal.getUsername(),
                        (String)getProperty( "service.password" ), clientChallenge, time, sessionKey );
                if( LogStream.level >= 4 ) {
                    LogStream.getInstance().println( "NTLMSSP: Type 3 for " + domain + "\\" + principal.getUsername() +
                            " flags=0x" + Hexdump.toHexString( type3.negotiateFlags, 8 ));
                }
                type3.encode( dst );
            }
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "Invalid NTLMSSP message: " + ee.getMessage(), ee );
        }
        return Arrays.copyOf( dst.getBuffer(), dst.getLength() );
    }

    /**
     * The Type 3 answering type2 with its flags: NTLMv2 and LMv2 responses and, with KEY_EXCH,
     * sessionKey encrypted with the NTLMv2 session base key.
     */
    static NtlmsspAuthenticateMessage getAuthenticateMessage( NtlmsspChallengeMessage type2, String domain, String username,
                String password, byte[] clientChallenge, long time, byte[] sessionKey ) {
        NtlmsspAuthenticateMessage type3 = new NtlmsspAuthenticateMessage();
        type3.negotiateFlags = type2.negotiateFlags;
        type3.domainName = domain;
        type3.userName = username;
        type3.workstation = "";
        byte[] responseKey = NtlmPasswordAuthentication.nTOWFv2( domain, username, password );
        type3.ntChallengeResponse = NtlmPasswordAuthentication.getNTLMv2Response( responseKey,
                type2.serverChallenge, clientChallenge, time, type2.targetInfo );
        type3.lmChallengeResponse = NtlmPasswordAuthentication.getLMv2Response( responseKey,
                type2.serverChallenge, clientChallenge );
        if( (type2.negotiateFlags & NTLMSSP_NEGOTIATE_KEY_EXCH) != 0 ) {
            HMACT64 hmac = new HMACT64( responseKey );
            hmac.update( type3.ntChallengeResponse, 0, 16 ); // NTProofStr
            type3.encryptedRandomSessionKey = new byte[16];
            new RC4( hmac.digest() ).update( sessionKey, 0, 16, type3.encryptedRandomSessionKey, 0 );
        }
        return type3;
    }

    public void dispose() {
        if( netlogon != null ) {
            netlogon.disconnect( false );
        }
    }
}
