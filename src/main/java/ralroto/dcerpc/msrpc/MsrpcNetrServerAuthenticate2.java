package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * NetrServerAuthenticate2 (opnum 15) for a workstation secure channel (type 2).
 */
public class MsrpcNetrServerAuthenticate2 extends DcerpcMessage {

    String server_name, account_name, computer_name;
    byte[] client_credential;
    int negotiate_flags;
    public byte[] server_credential = new byte[8];
    public int retval;

    public MsrpcNetrServerAuthenticate2( String server_name, String account_name, String computer_name, byte[] client_credential, int negotiate_flags ) {
        this.server_name = "\\\\" + server_name;
        this.account_name = account_name;
        this.computer_name = computer_name;
        this.client_credential = client_credential;
        this.negotiate_flags = negotiate_flags;
    }

    public int getOpnum() {
        return 15;
    }

    public void encode_in( NdrBuffer b ) {
        netlogon.encodeServerName( b, server_name );
        b.enc_ndr_string( account_name );
        b.enc_ndr_short( 2 ); // WorkstationSecureChannel
        b.enc_ndr_string( computer_name );
        b.writeOctetArray( client_credential, 0, 8 );
        b.enc_ndr_long( negotiate_flags );
    }

    public void decode_out( NdrBuffer b ) throws NdrException {
        b.readOctetArray( server_credential, 0, 8 );
        negotiate_flags = b.dec_ndr_long();
        retval = b.dec_ndr_long();
    }
}
