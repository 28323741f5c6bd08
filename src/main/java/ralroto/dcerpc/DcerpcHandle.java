package ralroto.dcerpc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.DcerpcPipeHandle;
import jcifs.dcerpc.UUID;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Encdec;
import jcifs.util.Hexdump;

import ralroto.util.LogStream;

/**
 * A connection-oriented DCE RPC client over ncacn_ip_tcp (the port from the endpoint mapper on
 * 135, or given) or ncacn_np (an SMB named pipe through JCIFS): bind, requests and responses in
 * fragments, faults as DcerpcException, optionally sealed by a secure channel.
 */
public class DcerpcHandle {

    static final String NDR_SYNTAX = "8a885d04-1ceb-11c9-9fe8-08002b104860:2.0";
    static final String EPM_SYNTAX = "e1af8308-5d1f-11c9-91a4-08002b14a0fa:3.0";
    static final int MAX_FRAG = 4280;

    DcerpcBinding binding;
    NtlmPasswordAuthentication auth;
    SecureChannelDcerpcSecurityProvider securityProvider;
    Socket socket;
    Pipe pipe;
    InputStream in;
    OutputStream out;
    int max_xmit = MAX_FRAG;
    int call_id = 1;
    LogStream log = LogStream.getInstance();

    DcerpcHandle( DcerpcBinding binding, NtlmPasswordAuthentication auth ) {
        this.binding = binding;
        this.auth = auth;
    }

    public static DcerpcHandle getHandle( Map properties, String endpoint, NtlmPasswordAuthentication auth ) throws IOException {
        DcerpcBinding binding = new DcerpcBinding( endpoint );
        if( !binding.proto.equals( "ncacn_ip_tcp" ) && !binding.proto.equals( "ncacn_np" )) {
            throw new DcerpcException( "Unsupported protocol: " + binding.proto );
        }
        return new DcerpcHandle( binding, auth );
    }

    public void setDcerpcSecurityProvider( SecureChannelDcerpcSecurityProvider securityProvider ) {
        this.securityProvider = securityProvider;
    }

    void open() throws IOException {
        if( binding.proto.equals( "ncacn_np" )) {
            pipe = new Pipe( binding.toString(), auth );
            return;
        }
        int port = binding.getPort();
        if( port == 0 ) {
            DcerpcHandle epm = new DcerpcHandle( new DcerpcBinding( "ncacn_ip_tcp", binding.server, "135", EPM_SYNTAX ), null );
            try {
                epm.bind();
                EptMap map = new EptMap( binding.syntax );
                epm.sendrecv( map );
                port = map.port;
            } finally {
                epm.close();
            }
            if (LogStream.level >= 4) {
                log.println( "DCERPC: endpoint mapper maps " + binding + " to port " + port );
            }
        }
        socket = new Socket( binding.server, port );
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    static void encodeHeader( NdrBuffer b, int ptype, int flags, int frag_len, int auth_len, int call_id ) {
        b.enc_ndr_small( 5 );
        b.enc_ndr_small( 0 );
        b.enc_ndr_small( ptype );
        b.enc_ndr_small( flags );
        b.enc_ndr_long( 0x10 ); // little-endian, ASCII, IEEE
        b.enc_ndr_short( frag_len );
        b.enc_ndr_short( auth_len );
        b.enc_ndr_long( call_id );
    }

    /**
     * A presentation syntax "uuid:major.minor" as 20 bytes: the UUID in NDR order and two
     * 16-bit version numbers.
     */
    static byte[] syntaxBytes( String syntax ) {
        int c = syntax.indexOf( ':' );
        int d = syntax.indexOf( '.', c );
        UUID u = new UUID( syntax.substring( 0, c ));
        NdrBuffer b = new NdrBuffer( new byte[20], 0 );
        b.enc_ndr_long( u.time_low );
        b.enc_ndr_short( u.time_mid );
        b.enc_ndr_short( u.time_hi_and_version );
        b.enc_ndr_small( u.clock_seq_hi_and_reserved );
        b.enc_ndr_small( u.clock_seq_low );
        b.writeOctetArray( u.node, 0, 6 );
        b.enc_ndr_short( Integer.parseInt( syntax.substring( c + 1, d )));
        b.enc_ndr_short( Integer.parseInt( syntax.substring( d + 1 )));
        return b.buf;
    }

    static void encodeAuthTrailer( NdrBuffer b, int pad ) {
        b.enc_ndr_small( SecureChannelDcerpcSecurityProvider.AUTH_TYPE );
        b.enc_ndr_small( SecureChannelDcerpcSecurityProvider.AUTH_LEVEL );
        b.enc_ndr_small( pad );
        b.enc_ndr_small( 0 );
        b.enc_ndr_long( 1 ); // auth context id
    }

    public void bind() throws IOException {
        open();
        try {
            bind0();
        } catch( IOException ioe ) {
            close();
            throw ioe;
        }
    }

    void bind0() throws IOException {
        byte[] tok = securityProvider == null ? null : securityProvider.getBindToken();
        int auth_len = tok == null ? 0 : tok.length;
        int frag_len = 72 + ( tok == null ? 0 : 8 + auth_len );
        NdrBuffer b = new NdrBuffer( new byte[frag_len], 0 );
        encodeHeader( b, 11, 3, frag_len, auth_len, call_id++ );
        b.enc_ndr_short( MAX_FRAG );
        b.enc_ndr_short( MAX_FRAG );
        b.enc_ndr_long( 0 ); // association group
        b.enc_ndr_long( 1 ); // one context
        b.enc_ndr_short( 0 ); // context id
        b.enc_ndr_short( 1 ); // one transfer syntax
        b.writeOctetArray( syntaxBytes( binding.syntax ), 0, 20 );
        b.writeOctetArray( syntaxBytes( NDR_SYNTAX ), 0, 20 );
        if( tok != null ) {
            encodeAuthTrailer( b, 0 );
            b.writeOctetArray( tok, 0, tok.length );
        }
        send( b.buf, frag_len, true );

        byte[] pdu = receive( true );
        if( pdu[2] == 13 ) {
            throw new DcerpcException( "DCERPC bind rejected: reason " + Encdec.dec_uint16le( pdu, 16 ));
        } else if( pdu[2] != 12 ) {
            throw new DcerpcException( "Unexpected DCERPC PDU type " + pdu[2] + " in reply to bind" );
        }
        max_xmit = Math.min( MAX_FRAG, Encdec.dec_uint16le( pdu, 18 ));
        int off = 26 + Encdec.dec_uint16le( pdu, 24 );
        off = ( off + 3 ) & ~3;
        int result = Encdec.dec_uint16le( pdu, off + 4 );
        if( result != 0 ) {
            throw new DcerpcException( "DCERPC bind rejected: result " + result + " reason " + Encdec.dec_uint16le( pdu, off + 6 ));
        }
        if (LogStream.level >= 4) {
            log.println( "DCERPC: bound " + binding + ( tok == null ? "" : " with secure channel" ));
        }
    }

    void send( byte[] buf, int len, boolean last ) throws IOException {
        if( pipe != null ) {
            pipe.doSendFragment( buf, 0, len, !last );
        } else {
            out.write( buf, 0, len );
        }
    }

    /**
     * Reads one PDU: the 16-byte common header and the rest of the fragment.
     */
    byte[] receive( boolean first ) throws IOException {
        byte[] hdr = new byte[pipe != null ? MAX_FRAG : 16];
        if( pipe != null ) {
            pipe.doReceiveFragment( hdr, !first );
        } else {
            readFully( hdr, 0, 16 );
        }
        if( hdr[0] != 5 || hdr[1] != 0 ) {
            throw new IOException( "Unexpected DCERPC PDU header" );
        }
        int frag_len = Encdec.dec_uint16le( hdr, 8 );
        if( frag_len < 16 ) {
            throw new IOException( "Invalid DCERPC fragment length: " + frag_len );
        }
        byte[] pdu = new byte[frag_len];
        System.arraycopy( hdr, 0, pdu, 0, 16 );
        if( pipe != null ) {
            System.arraycopy( hdr, 16, pdu, 16, frag_len - 16 );
        } else {
            readFully( pdu, 16, frag_len - 16 );
        }
        if (LogStream.level >= 6) {
            Hexdump.hexdump( log, pdu, 0, pdu.length );
        }
        return pdu;
    }

    void readFully( byte[] buf, int off, int len ) throws IOException {
        while( len > 0 ) {
            int n = in.read( buf, off, len );
            if( n <= 0 ) {
                throw new EOFException( "DCERPC pipe is no longer open" );
            }
            off += n;
            len -= n;
        }
    }

    public synchronized void sendrecv( DcerpcMessage msg ) throws IOException {
        if( socket == null && pipe == null ) {
            throw new IOException( "DCERPC pipe is no longer open" );
        }
        NdrBuffer stub = new NdrBuffer( new byte[0x10000], 0 );
        msg.encode_in( stub );
        int stub_len = stub.getLength();
        int id = call_id++;

        int room = max_xmit - 24;
        if( securityProvider != null ) {
            room = ( room - 8 - 32 ) & ~15;
        }
        int off = 0;
        do {
            int n = Math.min( room, stub_len - off );
            int flags = ( off == 0 ? 1 : 0 ) | ( off + n == stub_len ? 2 : 0 );
            int pad = securityProvider == null ? 0 : -n & 15;
            int auth_len = securityProvider == null ? 0 : 32;
            int frag_len = 24 + n + pad + ( auth_len == 0 ? 0 : 8 + auth_len );
            NdrBuffer b = new NdrBuffer( new byte[frag_len], 0 );
            encodeHeader( b, 0, flags, frag_len, auth_len, id );
            b.enc_ndr_long( stub_len - off ); // alloc hint
            b.enc_ndr_short( 0 ); // context id
            b.enc_ndr_short( msg.getOpnum() );
            b.writeOctetArray( stub.buf, off, n );
            if( securityProvider != null ) {
                b.advance( pad );
                byte[] sig = securityProvider.seal( b.buf, 24, n + pad );
                encodeAuthTrailer( b, pad );
                b.writeOctetArray( sig, 0, 32 );
            }
            off += n;
            send( b.buf, frag_len, off == stub_len );
        } while( off < stub_len );

        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        for( ;; ) {
            byte[] pdu = receive( resp.size() == 0 );
            int frag_len = pdu.length;
            int auth_len = Encdec.dec_uint16le( pdu, 10 );
            if( Encdec.dec_uint32le( pdu, 12 ) != id ) {
                throw new DcerpcException( "DCERPC call id mismatch" );
            }
            if( pdu[2] == 3 ) {
                int status = Encdec.dec_uint32le( pdu, 24 );
                throw new DcerpcException( "DCERPC fault 0x" + Hexdump.toHexString( status, 8 ));
            } else if( pdu[2] != 2 ) {
                throw new DcerpcException( "Unexpected DCERPC PDU type " + pdu[2] );
            }
            int end = frag_len;
            if( securityProvider != null ) {
                end = frag_len - auth_len - 8;
                if( auth_len != 32 || end < 24 || pdu[end] != SecureChannelDcerpcSecurityProvider.AUTH_TYPE ) {
                    throw new DcerpcException( "DCERPC response is not sealed" );
                }
                securityProvider.unseal( pdu, 24, end - 24, pdu, frag_len - auth_len );
                end -= pdu[end + 2] & 0xFF;
            } else if( auth_len > 0 ) {
                end = frag_len - auth_len - 8;
            }
            if( end < 24 ) {
                throw new DcerpcException( "Invalid DCERPC response" );
            }
            resp.write( pdu, 24, end - 24 );
            if(( pdu[3] & 2 ) != 0 ) {
                break;
            }
        }
        msg.decode_out( new NdrBuffer( resp.toByteArray(), 0 ));
    }

    public void close() throws IOException {
        Socket _socket = socket;
        Pipe _pipe = pipe;
        socket = null;
        pipe = null;
        if( _socket != null ) {
            _socket.close();
        } else if( _pipe != null ) {
            _pipe.close();
        }
    }

    /**
     * JCIFS's named pipe transport: the last fragment of a request goes as a pipe transaction
     * whose answer holds the first fragment of the response.
     */
    static class Pipe extends DcerpcPipeHandle {

        Pipe( String binding, NtlmPasswordAuthentication auth ) throws IOException {
            super( binding, auth );
        }

        protected void doSendFragment( byte[] buf, int off, int len, boolean isDirect ) throws IOException {
            super.doSendFragment( buf, off, len, isDirect );
        }

        protected void doReceiveFragment( byte[] buf, boolean isDirect ) throws IOException {
            super.doReceiveFragment( buf, isDirect );
        }
    }
}
