package ralroto.ntlm;

/**
 * A client's answer to an NTLM challenge, as the acceptor hands it to Netlogon.validate.
 */
class NtlmResponse {

    String domain;
    String username;
    byte[] challenge;
    byte[] ntResponse;
    byte[] lmResponse;
    int flags;
    byte[] sessionNonce;
}
