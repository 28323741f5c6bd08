/*
 * Base class for the three NTLMSSP message types, holding the negotiate flags and the parsed
 * version string. A variable field is written as a descriptor (16-bit length twice, then a 32-bit
 * offset) in the fixed header, and its bytes are appended at a second payload cursor. Decoding
 * reads the descriptor and moves the payload cursor to the offset. Strings take their charset from
 * the flags, so negotiateFlags must be nonzero before any string is encoded or decoded.
 */
package ralroto.ntlm;

import java.io.UnsupportedEncodingException;

import jcifs.util.Hexdump;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

abstract class NtlmsspMessage implements NtlmConstants {

    int negotiateFlags;
    String version = null;

    void encodeBuffer( ByteBuffer dst, ByteBuffer payload, byte[] buf ) throws EncodingException {
        int len = buf == null ? 0 : buf.length;
        dst.encodeUint16le( len );
        dst.encodeUint16le( len );
        // The payload cursor's current index is recorded as the offset, so the descriptor points
        // where the data is written next.
        dst.encodeUint32le( payload.getIndex() );
        if( buf != null ) {
            payload.encodeBytes( buf, 0, buf.length );
        }
    }
    byte[] decodeBuffer( ByteBuffer src, ByteBuffer payload ) throws EncodingException {
        int len = src.decodeUint16le();
        src.decodeUint16le();
        int off = src.decodeUint32le();
        // Rejects lengths over 32767 and nonempty fields whose offset is at or past the buffer
        // length. Zero-length fields skip the offset check.
        if( len > 32767 || (len > 0 && off >= src.getLength()) ) {
            throw new EncodingException( "Invalid NTLMSSP buffer: len=0x" + Hexdump.toHexString( len, 8 ) + ",off=0x" + Hexdump.toHexString( off, 8 ) );
        }
        byte[] ret = new byte[len];
        payload.setIndex( off );
        payload.decodeBytes( ret, 0, len );
        return ret;
    }
    
    String decodeString( ByteBuffer src, ByteBuffer payload ) throws EncodingException {
        byte[] buf = decodeBuffer( src, payload );
        try {
            // With the OEM flag the platform default charset is used, otherwise UTF-16LE, so "ab"
            // becomes the 4 bytes 61 00 62 00.
            if( negotiateFlags == 0 ) {
                throw new EncodingException( "Negotiate flags are not set" );

            } else if( (negotiateFlags & NTLMSSP_NEGOTIATE_OEM) != 0 ) {
                return new String( buf );

            } else {
                return new String( buf, "UTF-16LE" );

            }
        } catch( UnsupportedEncodingException uee ) {
            throw new EncodingException( "Failed to decode NTLMSSP string", uee );
        }
    }
    void encodeString( ByteBuffer dst, ByteBuffer payload, String str ) throws EncodingException {
        try {
            if( negotiateFlags == 0 ) {
                throw new EncodingException( "Negotiate flags are not set" );

            } if( (negotiateFlags & NTLMSSP_NEGOTIATE_OEM) != 0 ) {
                encodeBuffer( dst, payload, str == null ? null : str.getBytes() );

            } else {
                encodeBuffer( dst, payload, str == null ? null : str.getBytes( "UTF-16LE" ) );

            }
        } catch( UnsupportedEncodingException uee ) {
            throw new EncodingException( "Failed to encode NTLMSSP string", uee );
        }
    }

    void decodeSignature( ByteBuffer src ) throws EncodingException {
        // Compares from index 0 of the array getBuffer returns, not from src's position, then
        // moves src past the 8 bytes.
        byte[] buf = src.getBuffer();
        for( int si = 0; si < SIGNATURE.length; si++ ) {
            if( buf[si] != SIGNATURE[si] ) {
                throw new EncodingException( "Invalid NTLMSSP signature" );
            }
        }
        src.advance( SIGNATURE.length );
    }

    void decodeVersion( ByteBuffer src ) throws EncodingException {
        // The bytes 6, 1, 0x00, 0x10, then three skipped bytes, then 15 give "6.1.4096.15",
        // because the 16-bit build is little-endian.
        int productMajorVersion = src.decodeUint8();
        int productMinorVersion = src.decodeUint8();
        int productBuild = src.decodeUint16le();
        src.advance( 3 );
        int ntlmRevisionCurrent = src.decodeUint8();
        version = productMajorVersion + "." + productMinorVersion + "." + productBuild + "." + ntlmRevisionCurrent;
    }
}
