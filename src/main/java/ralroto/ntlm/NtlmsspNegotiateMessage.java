/*
 * Encodes and decodes the Type 1 NTLMSSP message. Encoding writes the flags with empty domain and
 * workstation descriptors, 40 bytes in all. Decoding reads the flags first so decodeString can
 * run, and reads the name fields without keeping them.
 */
package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

class NtlmsspNegotiateMessage extends NtlmsspMessage {

    NtlmsspNegotiateMessage() {}

    void encode( ByteBuffer dst ) throws EncodingException {
        dst.encodeBytes( SIGNATURE, 0, SIGNATURE.length );
        dst.encodeUint32le( 0x01 );
        dst.encodeUint32le( negotiateFlags );
        dst.encodeBytes( Z8, 0, Z8.length );
        dst.encodeBytes( Z8, 0, Z8.length );
        dst.encodeBytes( VERSION, 0, VERSION.length );
    }
    void decode( ByteBuffer src ) throws EncodingException {
        decodeSignature( src );
        int type = src.decodeUint32le();
        if( type != 0x01 ) throw new EncodingException( "Not a Type 1 message (NTLMSSP_NEGOTIATE_MESSAGE)" );
        ByteBuffer payload = src.derive( 0 );
        negotiateFlags = src.decodeUint32le();
        decodeString( src, payload );
        // The workstation descriptor is read when its flag is set or when at least 8 bytes remain.
        // The version block is read only if its flag is set.
        if( (negotiateFlags & NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED) != 0 || src.getRemaining() >= 8 ) {
            decodeString( src, payload );
        }
        if( (negotiateFlags & NTLMSSP_NEGOTIATE_VERSION) != 0 ) {
            decodeVersion( src );
        }
    }
}
