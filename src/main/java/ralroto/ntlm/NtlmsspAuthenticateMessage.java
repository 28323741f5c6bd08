/*
 * Encodes and decodes the Type 3 NTLMSSP message, which holds the challenge responses, the names
 * and the encrypted session key. Each field is an 8-byte descriptor in a fixed header that points
 * into a payload area after the header, written and read through the NtlmsspMessage helpers.
 */
package ralroto.ntlm;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

class NtlmsspAuthenticateMessage extends NtlmsspMessage {

    String domainName;
    String userName;
    String workstation;
    byte[] lmChallengeResponse;
    byte[] ntChallengeResponse;
    byte[] encryptedRandomSessionKey;

    NtlmsspAuthenticateMessage() {}

    void encode( ByteBuffer dst ) throws EncodingException {
        // The header is 72 bytes: 8 signature, 4 type, six 8-byte descriptors, 4 flags and 8
        // version. Payload data therefore starts right after it.
        ByteBuffer payload = dst.derive( 72 );
        dst.encodeBytes( SIGNATURE, 0, SIGNATURE.length );
        dst.encodeUint32le( 0x03 );
        encodeBuffer( dst, payload, lmChallengeResponse );
        encodeBuffer( dst, payload, ntChallengeResponse );
        encodeString( dst, payload, domainName );
        encodeString( dst, payload, userName );
        encodeString( dst, payload, workstation );
        encodeBuffer( dst, payload, encryptedRandomSessionKey );
        dst.encodeUint32le( negotiateFlags );
        dst.encodeBytes( VERSION, 0, VERSION.length );
    }
    void decode( ByteBuffer src ) throws EncodingException {
        decodeSignature( src );
        int type = src.decodeUint32le();
        if( type != 0x03 ) throw new EncodingException( "Not a Type 3 message (NTLMSSP_AUTHENTICATE_MESSAGE)" );
        // flags are needed before the names can be decoded; they follow the six descriptors
        negotiateFlags = src.derive( 8 + 4 + 8 * 6 ).decodeUint32le();
        ByteBuffer payload = src.derive( 0 );
        lmChallengeResponse = decodeBuffer( src, payload );
        ntChallengeResponse = decodeBuffer( src, payload );
        domainName = decodeString( src, payload );
        userName = decodeString( src, payload );
        workstation = decodeString( src, payload );
        encryptedRandomSessionKey = decodeBuffer( src, payload );
        negotiateFlags = src.decodeUint32le();
        if( (negotiateFlags & NTLMSSP_NEGOTIATE_VERSION) != 0 ) {
            decodeVersion( src );
        }
    }
}
