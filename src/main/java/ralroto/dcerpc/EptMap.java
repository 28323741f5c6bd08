package ralroto.dcerpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.util.Encdec;
import jcifs.util.Hexdump;

/**
 * ept_map (endpoint mapper opnum 3): asks for the TCP port of an interface; port is read from
 * the TCP floor of the first tower returned.
 */
class EptMap extends DcerpcMessage {

    String syntax;
    int port;

    EptMap( String syntax ) {
        this.syntax = syntax;
    }

    public int getOpnum() {
        return 3;
    }

    /**
     * The tower asked for: the interface, NDR, connection-oriented RPC, TCP port and IP floors.
     */
    static byte[] tower( String syntax ) {
        byte[] t = new byte[75];
        t[0] = 5;
        floor( t, 2, syntax );
        floor( t, 27, DcerpcHandle.NDR_SYNTAX );
        byte[] rest = {1, 0, 0x0b, 2, 0, 0, 0, 1, 0, 0x07, 2, 0, 0, 0, 1, 0, 0x09, 4, 0, 0, 0, 0, 0};
        System.arraycopy( rest, 0, t, 52, rest.length );
        return t;
    }

    static void floor( byte[] t, int i, String syntax ) {
        byte[] s = DcerpcHandle.syntaxBytes( syntax );
        t[i] = 19;
        t[i + 2] = 0x0d;
        System.arraycopy( s, 0, t, i + 3, 18 ); // uuid and major version
        t[i + 21] = 2;
        System.arraycopy( s, 18, t, i + 23, 2 ); // minor version
    }

    public void encode_in( NdrBuffer b ) {
        b.enc_ndr_long( 0 ); // object: null
        b.enc_ndr_long( 1 ); // map_tower referent
        b.enc_ndr_long( 75 ); // conformance
        b.enc_ndr_long( 75 ); // tower_length
        b.writeOctetArray( tower( syntax ), 0, 75 );
        b.align( 4 );
        b.advance( 20 ); // entry_handle: zero
        b.enc_ndr_long( 1 ); // max_towers
    }

    public void decode_out( NdrBuffer b ) throws NdrException {
        b.advance( 20 ); // entry_handle
        int num = b.dec_ndr_long();
        b.dec_ndr_long(); // max count
        b.dec_ndr_long(); // offset
        int actual = b.dec_ndr_long();
        b.advance( 4 * actual ); // referents
        if( num > 0 && actual > 0 ) {
            b.dec_ndr_long(); // conformance
            int len = b.dec_ndr_long();
            byte[] t = new byte[len];
            b.readOctetArray( t, 0, len );
            int floors = Encdec.dec_uint16le( t, 0 );
            for( int i = 2, f = 0; f < floors && i + 2 <= len; f++ ) {
                int lhs = Encdec.dec_uint16le( t, i );
                int rhs = Encdec.dec_uint16le( t, i + 2 + lhs );
                if( lhs == 1 && t[i + 2] == 0x07 && rhs == 2 ) {
                    port = Encdec.dec_uint16be( t, i + 4 + lhs ) & 0xFFFF;
                }
                i += 4 + lhs + rhs;
            }
            b.align( 4 );
        }
        int status = b.dec_ndr_long();
        if( status != 0 || port == 0 ) {
            throw new NdrException( "Endpoint mapper found no TCP port for " + syntax + ": status 0x" + Hexdump.toHexString( status, 8 ));
        }
    }
}
