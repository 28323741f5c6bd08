/*
 * Shared constants for building and parsing NTLMSSP messages: the 8-byte signature every message
 * starts with, zero-filled padding arrays, the fixed 8-byte version block appended by each
 * encoder, and the negotiate flag bits. Message classes get them by implementing the interface.
 */
package ralroto.ntlm;

interface NtlmConstants {
    /**
     * Seven ASCII letters plus a terminating zero; decodeSignature compares the first eight bytes
     * of a message against it.
     */
    byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
    byte[] Z8 = { 0, 0, 0, 0, 0, 0, 0, 0 };
    byte[] Z24 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    byte[] VERSION = { 5, 2, (byte)0xce, 0xe, 0, 0, 0, 0xf };

    int NTLMSSP_NEGOTIATE_UNICODE =                0x00000001;
    int NTLMSSP_NEGOTIATE_OEM =                    0x00000002;

    int NTLMSSP_NEGOTIATE_SIGN =                   0x00000010;
    int NTLMSSP_NEGOTIATE_SEAL =                   0x00000020;

    int NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED =    0x00001000;
    int NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED =0x00002000;
    int NTLMSSP_TARGET_TYPE_DOMAIN =               0x00010000;
    int NTLMSSP_TARGET_TYPE_SERVER =               0x00020000;
    int NTLMSSP_TARGET_TYPE_SHARE =                0x00040000;
    int NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY=0x00080000;
    
    int NTLMSSP_NEGOTIATE_TARGET_INFO =            0x00800000;
    
    int NTLMSSP_NEGOTIATE_VERSION =                0x02000000;
    int NTLMSSP_NEGOTIATE_128 =                    0x20000000;
    int NTLMSSP_NEGOTIATE_KEY_EXCH =               0x40000000;
    int NTLMSSP_NEGOTIATE_56 =                     0x80000000;
}
