package ralroto.util;

import jcifs.dcerpc.rpc;

/**
 * A Windows security identifier; JCIFS's SID does the work.
 */
public class SID extends jcifs.smb.SID {

    public SID( byte[] src, int si ) {
        super( src, si );
    }
    public SID( rpc.sid_t sid, int type, String domainName, String acctName, boolean decrementAuthority ) {
        super( sid, type, domainName, acctName, decrementAuthority );
    }
    public SID( SID domsid, int rid ) {
        super( domsid, rid );
    }
}
