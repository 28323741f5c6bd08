package ralroto.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import ralroto.io.ByteBuffer;
import ralroto.util.LogStream;

/**
 * Buffers output until flush. After a non-chunked flush the buffer is dropped and later writes go
 * straight to out.
 */
class HttpOutputStream extends FilterOutputStream {

    static final int DEFAULT_BSIZE = 512;
    static final byte[] HEXDIGITS = "0123456789ABCDEF".getBytes(), ZEROLBLB = "0\r\n\r\n".getBytes();
    boolean isChunked;
    byte[] twoBytes;
    ByteBuffer bb;
    HttpRequest request = null;
    int chunkMax = 4095;

    HttpOutputStream( OutputStream out ) {
        super( out );
        twoBytes = new byte[2];
        bb = new ByteBuffer( new byte[DEFAULT_BSIZE], 0, 0 );
        isChunked = false;
    }

    void setChunked( boolean isChunked ) throws IOException {
        this.isChunked = isChunked;
        if( isChunked ) {
            // Chunking has to be chosen before any data is buffered, because the first 8 bytes are
            // reserved for the size line.
            if( bb == null || bb.getIndex() > 0 ) {
                throw new IOException( "Cannot set chunked after writing data" );
            }
            // Reserve room in front of the data for the chunk-size line
            bb.setIndex( 8 );
            bb.setStart();
        } else {
            bb = new ByteBuffer( new byte[DEFAULT_BSIZE], 0, 0 );
        }
    }

    public void write( int b ) throws IOException {
        twoBytes[0] = ( byte ) b;
        write( twoBytes, 0, 1 );
    }

    public void write( byte[] b ) throws IOException {
        write( b, 0, b.length );
    }

    public void write( byte[] b, int off, int len ) throws IOException {
        if( bb != null ) {
            if( !isChunked ) {
                bb.encodeBytes( b, off, len );
            } else {
                while( len > 0 ) {
                    int n = Math.min( len, chunkMax - bb.getIndex());
                    bb.encodeBytes( b, off, n );
                    off += n;
                    len -= n;
                    // A full buffer is sent at once as one chunk.
                    if( bb.getIndex() == chunkMax ) {
                        flush( false );
                    }
                }
            }
        } else {
            out.write( b, off, len );
        }
    }

    public void writeLine( String line ) throws IOException {
        byte[] bytes = line.getBytes( "US-ASCII" );
        write( bytes, 0, bytes.length );
        twoBytes[0] = ( byte ) '\r';
        twoBytes[1] = ( byte ) '\n';
        write( twoBytes, 0, 2 );
    }

    void encodeChunkEnvelope( boolean isLast ) throws IOException {
        // Wrap the buffered data in a chunk envelope
        int n, si;
        n = bb.getIndex();
        // A non-final flush with nothing buffered emits nothing, since a zero-size chunk would end
        // the body.
        if( n > 0 || isLast ) {
            byte[] cbuf;
            si = 8;
            // Fill the reserved space in front of the data with the size line
            if( n > 0 ) {
                cbuf = bb.getBuffer();
                // CRLF ending the size line
                cbuf[--si] = ( byte ) '\n';
                cbuf[--si] = ( byte ) '\r';
                // Write the hex-digit (chunk-size)
                do {
                    if( si == 0 ) {
                        throw new IOException( "Chunk size not supported" );
                    }
                    cbuf[--si] = HEXDIGITS[n & 0xf];
                    n >>= 4;
                } while( n > 0 );

                // CRLF after the chunk data
                bb.encodeBytes( ZEROLBLB, 1, 2 );
            }
            if( isLast ) {
                // Last (zero-size) chunk
                bb.encodeBytes( ZEROLBLB, 0, 5 );
            }
            // Moves the start past the reserved bytes the size line did not use.
            bb.shift( si - bb.getStart(), false );
        }
    }

    public void flush( boolean isLast ) throws IOException {
        if( bb != null ) {

            if( isChunked ) {
                encodeChunkEnvelope( isLast );
            }
            if( request != null ) {
                // FLAGS_IS_CHUNKED marks chunked output. FLAGS_IS_LAST is set on the final send: the
                // last chunk, or the only send of an unchunked body.
                int flags = 0;

                if( isChunked ) {
                    flags |= HttpPeer.FLAGS_IS_CHUNKED;
                }
                if( isLast || !isChunked ) {
                    flags |= HttpPeer.FLAGS_IS_LAST;
                }

                request.getPeer().sendrecv( request, bb, flags );
            } else {
                bb.write( out, bb.getIndex(), false );
            }

            // An unchunked body is sent in one piece; dropping the buffer makes later writes
            // bypass it.
            if( !isChunked ) {
                bb = null;
            }
            if( bb != null ) {
                bb.reset();
                bb.setIndex( 0 );
            }
        }
        out.flush();
    }

    public void flush() throws IOException {
        flush( false );
    }

    public void close() throws IOException {
        try {
            // A SocketException while finishing the body is only logged; any other IOException
            // still propagates.
            flush( true );
        } catch( SocketException se ) {
            LogStream log = LogStream.getInstance();
            if( LogStream.level >= 5 ) {
                se.printStackTrace( log );
            } else if( LogStream.level >= 4 ) {
                log.println( "HttpOutputStream: " + se.getMessage());
            }
            // ignore
        }
    }
}
