package ralroto.dcerpc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import jcifs.dcerpc.ndr.NdrException;
import jcifs.util.Encdec;

import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.NetlogonNdrTest;
import ralroto.dcerpc.msrpc.netlogon;

public class DcerpcHandleTest {

    // ept_map answers of the Samba DC for netlogon (one tower, TCP port 49153) and for an
    // interface it does not serve (no tower, EPT_S_NOT_REGISTERED)
    static final String EPM_TOWER = "000000000000000000000000000000000000000001000000010000000000000001000000"
            + "020000004B0000004B000000050013000D785634123412CDABEF0001234567CFFB01000200000013000D045D888AEB"
            + "1CC9119FE808002B10486002000200000001000B020000000100070200C0010100090400000000000000000000";
    static final String EPM_NONE = "000000000000000000000000000000000000000000000000010000000000000000000000D6A0C916";

    @Test
    public void endpointMapperAnswer() throws Exception {
        EptMap map = new EptMap( netlogon.getSyntax() );
        map.decode_out( NetlogonNdrTest.stub( EPM_TOWER ));
        assertEquals( 49153, map.port );
        try {
            new EptMap( netlogon.getSyntax() ).decode_out( NetlogonNdrTest.stub( EPM_NONE ));
            fail();
        } catch( NdrException ne ) {
            assertTrue( ne.getMessage().endsWith( "0x16C9A0D6" ));
        }
    }

    static byte[] pdu( int ptype, int flags, int call_id, String body ) {
        byte[] p = NetlogonNdrTest.stub( "00000000000000000000000000000000" + body ).buf;
        p[0] = 5;
        p[2] = (byte) ptype;
        p[3] = (byte) flags;
        p[4] = 0x10;
        Encdec.enc_uint16le( (short) p.length, p, 8 );
        Encdec.enc_uint32le( call_id, p, 12 );
        return p;
    }

    /**
     * A server on loopback that answers each PDU it reads with the next canned one.
     */
    static DcerpcHandle serve( final byte[][] replies ) throws Exception {
        final ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ));
        new Thread() {
            public void run() {
                try {
                    Socket s = ss.accept();
                    DataInputStream in = new DataInputStream( s.getInputStream() );
                    OutputStream out = s.getOutputStream();
                    byte[] hdr = new byte[16];
                    for( int i = 0; i < replies.length; i++ ) {
                        do {
                            in.readFully( hdr );
                            in.readFully( new byte[Encdec.dec_uint16le( hdr, 8 ) - 16] );
                        } while(( hdr[3] & 2 ) == 0 );
                        out.write( replies[i] );
                    }
                    s.close();
                    ss.close();
                } catch( Exception e ) {
                }
            }
        }.start();
        return new DcerpcHandle( new DcerpcBinding( "ncacn_ip_tcp", "127.0.0.1", "" + ss.getLocalPort(), netlogon.getSyntax() ), null );
    }

    @Test
    public void fragmentedResponseThenFault() throws Exception {
        ByteArrayOutputStream frags = new ByteArrayOutputStream();
        frags.write( pdu( 2, 1, 2, "0C00000000000000" + "0102030405060708" ));
        frags.write( pdu( 2, 2, 2, "0400000000000000" + "220000C0" ));
        DcerpcHandle h = serve( new byte[][] {
            pdu( 12, 3, 1, "B810B81034120000" + "0400" + "31333500" + "0000" + "01000000" + "00000000"
                            + "045D888AEB1CC9119FE808002B10486002000000" ),
            frags.toByteArray(),
            pdu( 3, 3, 3, "2000000000000000" + "0200011C" + "00000000" )} );
        h.bind();
        MsrpcNetrServerReqChallenge rpc = new MsrpcNetrServerReqChallenge( "dc1", "WS1", new byte[8] );
        h.sendrecv( rpc );
        assertArrayEquals( new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, rpc.server_challenge );
        assertEquals( 0xC0000022, rpc.retval );
        try {
            h.sendrecv( rpc );
            fail();
        } catch( DcerpcException de ) {
            assertEquals( "DCERPC fault 0x1C010002", de.getMessage() );
        }
        h.close();
    }

    @Test(expected = DcerpcException.class)
    public void bindRejected() throws Exception {
        serve( new byte[][] {pdu( 13, 3, 1, "0400" )} ).bind();
    }
}
