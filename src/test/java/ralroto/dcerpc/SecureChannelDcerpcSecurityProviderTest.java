package ralroto.dcerpc;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import ralroto.dcerpc.msrpc.NetlogonNdrTest;

public class SecureChannelDcerpcSecurityProviderTest {

    static SecureChannelDcerpcSecurityProvider provider() {
        HashMap p = new HashMap();
        byte[] key = new byte[16];
        for( int i = 0; i < 16; i++ ) {
            key[i] = (byte) i;
        }
        p.put( "sessionKey", key );
        p.put( "domain.netbios.name", "EXAMPLE" );
        p.put( "localhost.netbios.name", "WS1" );
        return new SecureChannelDcerpcSecurityProvider( p );
    }

    @Test
    public void sealThenOpenWithTheClientSequence() throws Exception {
        SecureChannelDcerpcSecurityProvider sp = provider();
        byte[] data = "sixteen byte msg".getBytes( "US-ASCII" );
        byte[] buf = data.clone();
        byte[] sig = sp.seal( buf, 0, 16 );
        assertFalse( Arrays.equals( data, buf ));
        assertEquals( 1L, sp.seq );

        // the DC's side: seal key from the client's sequence (0, bit 31 of the high word set)
        sp.seq = 0L;
        byte[] seqPlain = sp.seqBytes( true );
        assertEquals( "0000000080000000", jcifs.util.Hexdump.toHexString( seqPlain, 0, 16 ));
        byte[] sk = sp.sealKey( seqPlain );
        byte[] conf = Arrays.copyOfRange( sig, 24, 32 );
        SecureChannelDcerpcSecurityProvider.rc4( sk, conf, 0, 8 );
        SecureChannelDcerpcSecurityProvider.rc4( sk, buf, 0, 16 );
        assertArrayEquals( data, buf );
        assertArrayEquals( Arrays.copyOfRange( sig, 16, 24 ), sp.checksum( conf, buf, 0, 16 ));
    }

    @Test
    public void unsealKnownResponse() throws Exception {
        // made independently (Python hashlib/hmac and RC4) as the DC seals response 1
        byte[] buf = NetlogonNdrTest.stub( "4C1EA9D38434376157AA98ACAF102BDCA8EBC3CD2BF16371F3F706CE38E27B7E" ).buf;
        byte[] sig = NetlogonNdrTest.stub( "77007A00FFFF0000F2353A2076F110335F74B5DCE2357A962E66C0B6F0404850" ).buf;
        SecureChannelDcerpcSecurityProvider sp = provider();
        sp.seq = 1L;
        byte[] tampered = buf.clone();
        tampered[20] ^= 1;
        try {
            sp.unseal( tampered, 0, 32, sig, 0 );
            fail();
        } catch( DcerpcException de ) {
            assertEquals( "Secure channel checksum mismatch", de.getMessage() );
        }
        sp.unseal( buf, 0, 32, sig, 0 );
        assertEquals( "sixteen byte msg", new String( buf, 0, 16, "US-ASCII" ));
        assertEquals( 2L, sp.seq );
        try {
            sp.unseal( buf, 0, 32, sig, 0 ); // replayed: sequence 2 expected
            fail();
        } catch( DcerpcException de ) {
            assertEquals( "Secure channel sequence number mismatch", de.getMessage() );
        }
    }
}
