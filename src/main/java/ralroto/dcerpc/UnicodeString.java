package ralroto.dcerpc;

import jcifs.dcerpc.rpc;

public class UnicodeString extends jcifs.dcerpc.UnicodeString {

    public UnicodeString( rpc.unicode_string rus, boolean zterm ) {
        super( rus, zterm );
    }
}
