package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * DsrEnumerateDomainTrusts (opnum 40).
 */
public class MsrpcNetrDsEnumerateDomainTrusts extends DcerpcMessage {

    String server_name;
    int flags;
    public netlogon.NetrTrustedDomainArray domains = new netlogon.NetrTrustedDomainArray();
    public int retval;

    public MsrpcNetrDsEnumerateDomainTrusts( String server_name, int flags ) {
        this.server_name = "\\\\" + server_name;
        this.flags = flags;
    }

    public int getOpnum() {
        return 40;
    }

    public void encode_in( NdrBuffer b ) {
        netlogon.encodeServerName( b, server_name );
        b.enc_ndr_long( flags );
    }

    public void decode_out( NdrBuffer b ) throws NdrException {
        domains.decode( b );
        retval = b.dec_ndr_long();
    }
}
