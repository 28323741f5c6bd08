package ralroto.dcerpc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import jcifs.util.HMACT64;
import jcifs.util.RC4;

/**
 * The Netlogon secure channel (MS-NRPC 3.3.4.2) with the strong (HMAC-MD5) session key: auth
 * type 68, privacy level, RC4 sealing and an HMAC-MD5 checksum over confounder, data and pad (no
 * header signing). The confounder and the data are each encrypted with a fresh RC4 state; one
 * sequence counter per connection counts both directions, the client's with bit 31 of the high
 * word set.
 */
public class SecureChannelDcerpcSecurityProvider {

    static final int AUTH_TYPE = 68;
    static final int AUTH_LEVEL = 6;
    static final byte[] ZEROS = new byte[4];
    static final byte[] HEADER = {0x77, 0, 0x7A, 0, (byte) 0xFF, (byte) 0xFF, 0, 0};
    static final SecureRandom RANDOM = new SecureRandom();

    byte[] sessionKey;
    String domain;
    String hostname;
    long seq = 0L;

    public SecureChannelDcerpcSecurityProvider( HashMap properties ) {
        sessionKey = (byte[]) properties.get( "sessionKey" );
        domain = (String) properties.get( "domain.netbios.name" );
        hostname = (String) properties.get( "localhost.netbios.name" );
    }

    /**
     * NL_AUTH_MESSAGE, negotiate type 0, flags 0x3: OEM NetBIOS domain and computer names.
     */
    byte[] getBindToken() {
        byte[] d = domain.getBytes();
        byte[] h = hostname.getBytes();
        byte[] tok = new byte[8 + d.length + 1 + h.length + 1];
        tok[4] = 3;
        System.arraycopy( d, 0, tok, 8, d.length );
        System.arraycopy( h, 0, tok, 9 + d.length, h.length );
        return tok;
    }

    static byte[] hmac( byte[] key, byte[] a, byte[] b ) {
        HMACT64 h = new HMACT64( key );
        h.update( a );
        if( b != null ) {
            h.update( b );
        }
        return h.digest();
    }

    static void rc4( byte[] key, byte[] buf, int off, int len ) {
        new RC4( key ).update( buf, off, len, buf, off );
    }

    byte[] seqBytes( boolean fromClient ) {
        byte[] s = new byte[8];
        long hi = ( seq >>> 32 ) | ( fromClient ? 0x80000000L : 0L );
        for( int i = 0; i < 4; i++ ) {
            s[i] = (byte) ( seq >>> ( 24 - 8 * i ));
            s[4 + i] = (byte) ( hi >>> ( 24 - 8 * i ));
        }
        return s;
    }

    byte[] checksum( byte[] conf, byte[] buf, int off, int len ) {
        try {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( ZEROS );
            md5.update( HEADER );
            md5.update( conf );
            md5.update( buf, off, len );
            byte[] c = new byte[8];
            System.arraycopy( hmac( sessionKey, md5.digest(), null ), 0, c, 0, 8 );
            return c;
        } catch( NoSuchAlgorithmException nsae ) {
            throw new RuntimeException( "MD5", nsae );
        }
    }

    byte[] sealKey( byte[] seqPlain ) {
        byte[] kf0 = new byte[sessionKey.length];
        for( int i = 0; i < kf0.length; i++ ) {
            kf0[i] = (byte) ( sessionKey[i] ^ 0xF0 );
        }
        return hmac( hmac( kf0, ZEROS, null ), seqPlain, null );
    }

    /**
     * Encrypts len bytes at off in place and returns the 32-byte NL_AUTH_SIGNATURE.
     */
    byte[] seal( byte[] buf, int off, int len ) {
        byte[] seqPlain = seqBytes( true );
        byte[] conf = new byte[8];
        RANDOM.nextBytes( conf );
        byte[] cks = checksum( conf, buf, off, len );
        byte[] sk = sealKey( seqPlain );
        rc4( sk, buf, off, len );
        rc4( sk, conf, 0, 8 );
        rc4( hmac( hmac( sessionKey, ZEROS, null ), cks, null ), seqPlain, 0, 8 );
        seq++;

        byte[] sig = new byte[32];
        System.arraycopy( HEADER, 0, sig, 0, 8 );
        System.arraycopy( seqPlain, 0, sig, 8, 8 );
        System.arraycopy( cks, 0, sig, 16, 8 );
        System.arraycopy( conf, 0, sig, 24, 8 );
        return sig;
    }

    /**
     * Decrypts len bytes at off in place and verifies the signature at sigoff.
     */
    void unseal( byte[] buf, int off, int len, byte[] sig, int sigoff ) throws DcerpcException {
        for( int i = 0; i < 4; i++ ) {
            if( sig[sigoff + i] != HEADER[i] ) {
                throw new DcerpcException( "Unexpected secure channel signature algorithm" );
            }
        }
        byte[] cks = new byte[8];
        System.arraycopy( sig, sigoff + 16, cks, 0, 8 );
        byte[] s = new byte[8];
        System.arraycopy( sig, sigoff + 8, s, 0, 8 );
        rc4( hmac( hmac( sessionKey, ZEROS, null ), cks, null ), s, 0, 8 );
        byte[] seqPlain = seqBytes( false );
        if( !MessageDigest.isEqual( s, seqPlain )) {
            throw new DcerpcException( "Secure channel sequence number mismatch" );
        }
        byte[] sk = sealKey( seqPlain );
        byte[] conf = new byte[8];
        System.arraycopy( sig, sigoff + 24, conf, 0, 8 );
        rc4( sk, conf, 0, 8 );
        rc4( sk, buf, off, len );
        if( !MessageDigest.isEqual( cks, checksum( conf, buf, off, len ))) {
            throw new DcerpcException( "Secure channel checksum mismatch" );
        }
        seq++;
    }
}
