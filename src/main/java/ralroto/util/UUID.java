package ralroto.util;

import jcifs.dcerpc.rpc;

/**
 * A GUID as DCERPC carries it; JCIFS's UUID does the work.
 */
public class UUID extends jcifs.dcerpc.UUID {

    public UUID( rpc.uuid_t uuid ) {
        super( uuid );
    }
}
