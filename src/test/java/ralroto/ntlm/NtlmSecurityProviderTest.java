package ralroto.ntlm;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.HMACT64;
import jcifs.util.Hexdump;

import ralroto.http.HttpException;
import ralroto.http.HttpURLConnection;
import ralroto.io.ByteBuffer;

public class NtlmSecurityProviderTest {

    static final String URL = System.getProperty( "ntlm.http.url", "http://127.0.0.1:8088/" );

    static byte[] hex( String s ) {
        byte[] b = new byte[s.length() / 2];
        for( int i = 0; i < b.length; i++ ) b[i] = (byte)Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
        return b;
    }
    static String hex( byte[] b ) {
        return Hexdump.toHexString( b, 0, b.length * 2 ).toLowerCase();
    }

    @Test
    public void type1AndType3AreReadBackByTheDecoders() throws Exception {
        HashMap props = new HashMap();
        props.put( "ntlmssp.flags", "0xa0088207" );
        props.put( "service.acctname", "alice" );
        props.put( "service.password", "Alice-Pass1!" );
        NtlmSecurityProvider nsp = new NtlmSecurityProvider( props );
        byte[] t1 = nsp.initSecContext( new byte[0], 0, 0 );
        NtlmsspNegotiateMessage type1 = new NtlmsspNegotiateMessage();
        type1.decode( new ByteBuffer( t1, 0, t1.length ));
        assertEquals( 0xa0088207, type1.negotiateFlags );

        NtlmsspChallengeMessage type2 = new NtlmsspChallengeMessage();
        type2.negotiateFlags = 0xe2898215; // includes KEY_EXCH
        type2.targetName = "EXAMPLE";
        type2.serverChallenge = hex( "0123456789abcdef" );
        type2.targetInfo = hex( "02000e004500580041004d0050004c00450000000000" );
        ByteBuffer bb = new ByteBuffer( new byte[64], 0, 0 );
        type2.encode( bb );
        byte[] t2 = Arrays.copyOf( bb.getBuffer(), bb.getLength());

        NtlmsspAuthenticateMessage type3 = decodeType3( nsp.initSecContext( t2, 0, t2.length ));
        assertEquals( 0xe2898215, type3.negotiateFlags );
        assertEquals( "EXAMPLE", type3.domainName );
        assertEquals( "alice", type3.userName );
        assertEquals( 16, type3.encryptedRandomSessionKey.length );
        // the NTLMv2 proof must match the blob it carries, under alice's key
        byte[] key = NtlmPasswordAuthentication.nTOWFv2( "EXAMPLE", "alice", "Alice-Pass1!" );
        byte[] nt = type3.ntChallengeResponse;
        assertEquals( 16 + 28 + type2.targetInfo.length + 4, nt.length );
        HMACT64 hmac = new HMACT64( key );
        hmac.update( type2.serverChallenge );
        hmac.update( nt, 16, nt.length - 16 );
        assertArrayEquals( hmac.digest(), Arrays.copyOf( nt, 16 ));
        assertEquals( 24, type3.lmChallengeResponse.length );

        // a domain in the account name wins over the target name; no KEY_EXCH, no session key
        props.put( "service.acctname", "alice@example.test" );
        type2.negotiateFlags &= ~NtlmConstants.NTLMSSP_NEGOTIATE_KEY_EXCH;
        bb = new ByteBuffer( new byte[64], 0, 0 );
        type2.encode( bb );
        type3 = decodeType3( new NtlmSecurityProvider( props ).initSecContext( bb.getBuffer(), 0, bb.getLength() ));
        assertEquals( "example.test", type3.domainName );
        assertEquals( 0, type3.encryptedRandomSessionKey.length );
    }

    static NtlmsspAuthenticateMessage decodeType3( byte[] t3 ) throws Exception {
        NtlmsspAuthenticateMessage type3 = new NtlmsspAuthenticateMessage();
        type3.decode( new ByteBuffer( t3, 0, t3.length ));
        return type3;
    }

    @Test
    public void type3DecodesNamesByItsOwnFlagsAndEncodesAbsentNames() throws Exception {
        NtlmsspAuthenticateMessage type3 = new NtlmsspAuthenticateMessage();
        type3.negotiateFlags = NtlmConstants.NTLMSSP_NEGOTIATE_OEM;
        type3.userName = "alice";
        ByteBuffer bb = new ByteBuffer( new byte[64], 0, 0 );
        type3.encode( bb );
        type3 = new NtlmsspAuthenticateMessage();
        type3.negotiateFlags = NtlmConstants.NTLMSSP_NEGOTIATE_UNICODE; // left from another message
        type3.decode( new ByteBuffer( bb.getBuffer(), 0, bb.getLength() ));
        assertEquals( "alice", type3.userName );
        assertEquals( "", type3.domainName );
        assertEquals( NtlmConstants.NTLMSSP_NEGOTIATE_OEM, type3.negotiateFlags );
    }

    @Test
    public void ntlmv2ResponsesMatchMsNlmpExample() throws Exception {
        // MS-NLMP 4.2.4: User / Domain / Password, time 0, client challenge aa.., random session key 55..
        NtlmsspChallengeMessage type2 = new NtlmsspChallengeMessage();
        type2.negotiateFlags = 0xe28a8233;
        type2.serverChallenge = hex( "0123456789abcdef" );
        type2.targetInfo = hex( "02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000" );
        byte[] sessionKey = new byte[16];
        Arrays.fill( sessionKey, (byte)0x55 );
        NtlmsspAuthenticateMessage type3 = NtlmSecurityProvider.getAuthenticateMessage( type2, "Domain", "User", "Password",
                hex( "aaaaaaaaaaaaaaaa" ), 0L, sessionKey );
        assertEquals( "68cd0ab851e51c96aabc927bebef6a1c" + "0101000000000000" + "0000000000000000" + "aaaaaaaaaaaaaaaa" +
                "00000000" + "02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000" + "00000000",
                hex( type3.ntChallengeResponse ));
        assertEquals( "86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa", hex( type3.lmChallengeResponse ));
        assertEquals( "c5dad2544fc9799094ce1ce90bc9d03e", hex( type3.encryptedRandomSessionKey ));
    }

    static HttpURLConnection get( String acctname, String password ) throws Exception {
        HashMap props = new HashMap();
        props.put( "service.acctname", acctname );
        props.put( "service.password", password );
        return new HttpURLConnection( new URL( URL ), props );
    }

    @Test
    public void httpGetAuthenticatesAgainstTheDomainController() throws Exception {
        HttpURLConnection conn = get( "EXAMPLE\\alice", "Alice-Pass1!" );
        assertEquals( 200, conn.getResponseCode());
        assertEquals( "Hello EXAMPLE\\alice", new BufferedReader( new InputStreamReader( conn.getInputStream() )).readLine());
        try {
            get( "EXAMPLE\\alice", "wrong" ).getInputStream();
            fail( "wrong password accepted" );
        } catch( HttpException he ) {
            assertEquals( 401, he.getCode());
        }
    }
}
