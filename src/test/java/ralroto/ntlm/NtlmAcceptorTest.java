package ralroto.ntlm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;

import org.junit.Test;

import ralroto.io.ByteBuffer;
import ralroto.security.SecurityProviderException;

/**
 * A client and an acceptor handing tokens to each other, against the domain controller that
 * stubs/dc.sh starts.
 */
public class NtlmAcceptorTest {

    static int logon( NtlmSecurityProvider acceptor, String acctname, String password ) throws Exception {
        HashMap p = new HashMap();
        p.put( "service.acctname", acctname );
        p.put( "service.password", password );
        NtlmSecurityProvider client = new NtlmSecurityProvider( p );
        byte[] t1 = client.initSecContext( new byte[0], 0, 0 );
        byte[] t2 = acceptor.acceptSecContext( t1, 0, t1.length );
        byte[] t3 = client.initSecContext( t2, 0, t2.length );
        return acceptor.acceptSecContext( t3, 0, t3.length ).length;
    }

    static void assertRefused( NtlmSecurityProvider acceptor, String acctname, String password, int code, String msg ) throws Exception {
        try {
            logon( acceptor, acctname, password );
            fail();
        } catch( SecurityProviderException spe ) {
            assertEquals( spe.getMessage(), code, spe.getCode());
            assertTrue( spe.getMessage(), spe.getMessage().startsWith( msg ));
        }
    }

    @Test
    public void logonEndsAtLicenceCheck() throws Exception {
        NtlmSecurityProvider acceptor = new NtlmSecurityProvider( NetlogonTest.settings() );
        assertRefused( acceptor, "EXAMPLE\\alice", "Alice-Pass1!", 0, "No licence" );
        assertRefused( acceptor, "alice@example.test", "wrong", 2, "The supplied credentials are invalid" );
        assertRefused( acceptor, "EXAMPLE\\nobody", "x", 1, "The account is not found" );
        acceptor.dispose();
    }

    @Test
    public void ntlm2SessionResponse() throws Exception {
        NtlmSecurityProvider acceptor = new NtlmSecurityProvider( NetlogonTest.settings() );
        byte[] t1 = new NtlmSecurityProvider( new HashMap() ).initSecContext( new byte[0], 0, 0 );
        byte[] t2 = acceptor.acceptSecContext( t1, 0, t1.length );
        NtlmsspChallengeMessage type2 = new NtlmsspChallengeMessage();
        type2.decode( new ByteBuffer( t2, 0, t2.length ));
        NtlmsspAuthenticateMessage type3 = new NtlmsspAuthenticateMessage();
        type3.negotiateFlags = type2.negotiateFlags;
        assertTrue(( type3.negotiateFlags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 );
        type3.domainName = "EXAMPLE";
        type3.userName = "alice";
        type3.workstation = "";
        byte[] clientChallenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
        type3.lmChallengeResponse = new byte[24];
        System.arraycopy( clientChallenge, 0, type3.lmChallengeResponse, 0, 8 );
        type3.ntChallengeResponse = NtlmPasswordAuthentication.getNTLM2Response(
                NtlmPasswordAuthentication.nTOWFv1( "Alice-Pass1!" ), type2.serverChallenge, clientChallenge );
        ByteBuffer dst = new ByteBuffer( new byte[256], 0, 0 );
        type3.encode( dst );
        try {
            acceptor.acceptSecContext( dst.getBuffer(), 0, dst.getLength());
            fail();
        } catch( SecurityProviderException spe ) {
            assertTrue( spe.getMessage(), spe.getMessage().startsWith( "No licence" ));
        }
    }

    @Test
    public void idleHandleIsClosedAndReconnected() throws Exception {
        HashMap p = NetlogonTest.settings();
        p.put( "msrpc.tcp.idleTimeout", "300" );
        NtlmSecurityProvider acceptor = new NtlmSecurityProvider( p );
        assertRefused( acceptor, "EXAMPLE\\alice", "wrong", 2, "The supplied" );
        assertNotNull( acceptor.netlogon.handle );
        Thread.sleep( 1000 );
        assertNull( acceptor.netlogon.handle );
        assertRefused( acceptor, "EXAMPLE\\alice", "wrong", 2, "The supplied" );
        assertTrue( acceptor.netlogon.isSecureChannel );
    }

    @Test
    public void idleTimeoutRightAfterConnectLeavesLogonWhole() throws Exception {
        HashMap p = NetlogonTest.settings();
        p.put( "msrpc.tcp.idleTimeout", "500" );
        NtlmSecurityProvider acceptor = new NtlmSecurityProvider( p );
        acceptor.netlogon = new Netlogon( "slow", p ) {
            void connect( boolean useSession, boolean useSecureChannel ) throws IOException, SecurityProviderException {
                super.connect( useSession, useSecureChannel );
                try {
                    Thread.sleep( 1000 ); // the idle timeout passes here
                } catch( InterruptedException ie ) {
                }
            }
        };
        assertRefused( acceptor, "EXAMPLE\\alice", "Alice-Pass1!", 0, "No licence" );
        acceptor.dispose();
    }
}
