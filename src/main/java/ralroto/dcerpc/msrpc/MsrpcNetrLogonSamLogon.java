package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * NetrLogonSamLogon (opnum 2) with a network logon (level 2); validation level 3 fills a
 * netlogon.NetrSamInfo2. Only the first 8 bytes of the challenge are sent (LM_CHALLENGE).
 */
public class MsrpcNetrLogonSamLogon extends DcerpcMessage {

    String server_name, computer_name, domain, username;
    NetrAuthenticatorX authenticator;
    byte[] challenge, nt, lm;
    int validation_level;
    netlogon.NetrSamInfo2 info;
    public NetrAuthenticatorX return_authenticator = new NetrAuthenticatorX( new byte[8], 0 );
    public int retval;

    public MsrpcNetrLogonSamLogon( String server_name, String computer_name, NetrAuthenticatorX authenticator, String domain, String username, byte[] challenge, byte[] nt, byte[] lm, int validation_level, netlogon.NetrSamInfo2 info ) {
        this.server_name = "\\\\" + server_name;
        this.computer_name = computer_name;
        this.authenticator = authenticator;
        this.domain = domain;
        this.username = username;
        this.challenge = challenge;
        this.nt = nt;
        this.lm = lm;
        this.validation_level = validation_level;
        this.info = info;
    }

    public int getOpnum() {
        return 2;
    }

    public void encode_in( NdrBuffer b ) {
        netlogon.encodeServerName( b, server_name );
        netlogon.encodeServerName( b, computer_name );
        b.enc_ndr_referent( authenticator, 1 );
        b.writeOctetArray( authenticator.cred, 0, 8 );
        b.enc_ndr_long( authenticator.timestamp );
        b.enc_ndr_referent( return_authenticator, 1 );
        b.advance( 12 );
        b.enc_ndr_short( 2 ); // LogonLevel: NetlogonNetworkInformation
        b.enc_ndr_short( 2 ); // union discriminant
        b.enc_ndr_referent( this, 1 );

        // NETLOGON_NETWORK_INFO: identity, challenge, NT and LM responses
        netlogon.encodeStringHeader( b, domain, domain == null ? 0 : domain.length() * 2 );
        b.enc_ndr_long( 0 ); // ParameterControl
        b.enc_ndr_long( 0 ); // Reserved (logon id)
        b.enc_ndr_long( 0 );
        netlogon.encodeStringHeader( b, username, username.length() * 2 );
        netlogon.encodeStringHeader( b, computer_name, computer_name.length() * 2 );
        b.writeOctetArray( challenge, 0, 8 );
        netlogon.encodeStringHeader( b, nt, nt == null ? 0 : nt.length );
        netlogon.encodeStringHeader( b, lm, lm == null ? 0 : lm.length );
        netlogon.encodeStringBuffer( b, domain );
        netlogon.encodeStringBuffer( b, username );
        netlogon.encodeStringBuffer( b, computer_name );
        netlogon.encodeStringBuffer( b, nt );
        netlogon.encodeStringBuffer( b, lm );

        b.enc_ndr_short( validation_level );
    }

    public void decode_out( NdrBuffer b ) throws NdrException {
        if( b.dec_ndr_long() != 0 ) {
            b.readOctetArray( return_authenticator.cred, 0, 8 );
            return_authenticator.timestamp = b.dec_ndr_long();
        }
        b.dec_ndr_short(); // union discriminant
        if( b.dec_ndr_long() != 0 ) {
            info.decode( b );
        }
        b.dec_ndr_small(); // authoritative
        retval = b.dec_ndr_long();
    }
}
