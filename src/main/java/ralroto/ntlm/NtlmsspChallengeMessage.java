/*
 * Encodes and decodes the Type 2 NTLMSSP message: target name, negotiate flags, the 8-byte server
 * challenge and target info. Fields use the descriptor-plus-payload layout of NtlmsspMessage.
 */
package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

class NtlmsspChallengeMessage extends NtlmsspMessage {

    String targetName;
    byte[] serverChallenge;
    byte[] targetInfo;

    NtlmsspChallengeMessage() {}

    void encode( ByteBuffer dst ) throws EncodingException {
        // The header is 56 bytes: 8 signature, 4 type, 8 name descriptor, 4 flags, 8 challenge, 8
        // reserved zeros, 8 info descriptor and 8 version. serverChallenge must hold at least 8
        // bytes.
        ByteBuffer payload = dst.derive( 8 * 7 );
        dst.encodeBytes( SIGNATURE, 0, SIGNATURE.length );
        dst.encodeUint32le( 0x02 );
        encodeString( dst, payload, targetName );
        dst.encodeUint32le( negotiateFlags );
        dst.encodeBytes( serverChallenge, 0, 8 );
        dst.encodeBytes( Z8, 0, Z8.length );
        encodeBuffer( dst, payload, targetInfo );
        dst.encodeBytes( VERSION, 0, VERSION.length );
    }
    void decode( ByteBuffer src ) throws EncodingException {
        decodeSignature( src );
        int type = src.decodeUint32le();
        if( type != 0x02 ) throw new EncodingException( "Not a Type 2 message (NTLMSSP_CHALLENGE_MESSAGE)" );
        // flags are needed before the target name can be decoded
        // Offset 20 skips the signature, the type and the 8-byte name descriptor, and a separate
        // cursor is used so src stays on that descriptor.
        negotiateFlags = src.derive( 8 * 2 + 4 ).decodeUint32le();
        ByteBuffer payload = src.derive( 0 );
        targetName = decodeString( src, payload );
        // Skips the flags that were already read out of order.
        src.advance( 4 );
        serverChallenge = new byte[8];
        src.decodeBytes( serverChallenge, 0, 8 );
        src.advance( 8 );
        targetInfo = decodeBuffer( src, payload );
        if( (negotiateFlags & NTLMSSP_NEGOTIATE_VERSION) != 0 ) { 
            decodeVersion( src );
        }
    }
}
