package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * NetrServerReqChallenge (opnum 4).
 */
public class MsrpcNetrServerReqChallenge extends DcerpcMessage {

    String server_name, computer_name;
    byte[] client_challenge;
    public byte[] server_challenge = new byte[8];
    public int retval;

    public MsrpcNetrServerReqChallenge( String server_name, String computer_name, byte[] client_challenge ) {
        this.server_name = "\\\\" + server_name;
        this.computer_name = computer_name;
        this.client_challenge = client_challenge;
    }

    public int getOpnum() {
        return 4;
    }

    public void encode_in( NdrBuffer b ) {
        netlogon.encodeServerName( b, server_name );
        b.enc_ndr_string( computer_name );
        b.writeOctetArray( client_challenge, 0, 8 );
    }

    public void decode_out( NdrBuffer b ) throws NdrException {
        b.readOctetArray( server_challenge, 0, 8 );
        retval = b.dec_ndr_long();
    }
}
