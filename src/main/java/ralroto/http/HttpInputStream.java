package ralroto.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralroto.io.ByteBuffer;
import ralroto.util.LogStream;

/**
 * remaining -1 means the body has no length limit, and 0 means the current body or chunk is used
 * up. In chunked mode a 0 makes the next read fetch the next chunk size.
 */
class HttpInputStream extends FilterInputStream {

    static final int DEFAULT_BSIZE = 512;
    static final int REMAINING = Integer.MAX_VALUE;
    boolean isChunked = false;
    long remaining,
         total;
    HttpRequest request;
    byte[] oneByte = new byte[1],
           skipBuffer = null;
    ByteBuffer bb = null;
    int bsize = DEFAULT_BSIZE;


    HttpInputStream( InputStream in ) {
        super( in );
        this.remaining = -1;
        this.total = 0;
    }

    void setChunked( boolean isChunked ) {
        this.isChunked = isChunked;
        // Starting at 0 makes the first read parse the first chunk-size line.
        this.remaining = isChunked ? 0 : -1;
    }

    void setRemaining( long remaining ) {
        this.remaining = remaining;
    }

    void setBufferSize( int bsize ) {
        this.bsize = bsize;
    }

    long readChunkSize() throws IOException {
        long ret = 0;
        int ch, state = 1;

        // Read the CRLF that ends the previous chunk
        if( total > 0 && !( _read() == '\r' && _read() == '\n' )) {
            throw new IOException( "Invalid chunk separator" );
        }
        while( state > 0 ) {
            ch = _read();
            if( ch < 0 ) {
                throw new IOException( "Unexpected end-of-stream reading chunk size" );
            }
            int hval;
            switch( state ) {
                case 1 : // zero digits
                case 2 : // at least 1 digit
                    if(( hval = Character.digit(( char ) ch, 16 )) >= 0 ) {
                        // Below 2^60 the 4-bit shift cannot overflow a signed long.
                        if( ret >= 0x0FFFFFFFFFFFFFFFL ) {
                            throw new IOException( "Chunk size not supported" );
                        }
                        ret = ( ret << 4 ) + hval;
                        state = 2;
                        continue;
                    }
                    if( state == 1 ) {
                        throw new IOException( "Invalid chunk size" );
                    }
                    // After the digits, everything up to LF is ignored, including chunk extensions
                    // and the CR.
                    state = 3;
                    /*FALLTHRU*/ case 3 : // extra

                    if( ch == '\n' ) {
                        state = 0;
                        break;
                    }
                    break;
                default :
                    break;
            }
        }
        // Read the MIME trailer
        if( ret == 0 && !( _read() == '\r' && _read() == '\n' )) {
            throw new IOException( "Unexpected trailer" );
        }
        return ret;
    }

    /**
     * With bsize at 0 or below, the buffer is dropped only once drained, so bytes already buffered
     * are still returned first.
     */
    ByteBuffer getByteBuffer() {
        if( bsize > 0 ) {
            if( bb == null ) {
                bb = new ByteBuffer( new byte[bsize], 0, 0 );
            }
        } else if( bb != null && bb.getRemaining() == 0 ) {
            bb = null;
        }
        return bb;
    }

    public int available() throws IOException {
        return 0;
    }

    int _read() throws IOException {
        if( getByteBuffer() == null ) {
            return in.read();
        }
        // Masking keeps a 0xFF byte as 255, so only end of stream gives -1.
        return _read( oneByte, 0, 1 ) < 0 ? -1 : ( 0xFF & oneByte[0] );
    }

    int _read( byte b[] ) throws IOException {
        if( getByteBuffer() == null ) {
            return in.read( b );
        }
        return _read( b, 0, b.length );
    }

    /**
     * Returns at most what is buffered and refills only when the buffer is empty, so short reads
     * are normal.
     */
    int _read( byte b[], int off, int len ) throws IOException {
        if( getByteBuffer() == null ) {
            return in.read( b, off, len );
        }
        int rem = bb.getRemaining();
        if( rem == 0 ) {
            bb.reset();
            if(( rem = bb.read( in )) < 0 ) {
                return -1;
            }
        }
        if( len > rem )
            len = rem;
        bb.decodeBytes( b, off, len );
        return len;
    }

    public int read() throws IOException {
        return read( oneByte, 0, 1 ) < 0 ? -1 : ( 0xFF & oneByte[0] );
    }

    public int read( byte b[] ) throws IOException {
        return read( b, 0, b.length );
    }

    public int read( byte b[], int off, int len ) throws IOException {
        // request must be set before the end of the body is reached, because completion is
        // reported here.
        if( remaining == 0 && ( !isChunked || ( remaining = readChunkSize()) == 0 )) {
            isChunked = false; // an ended chunked body stays ended
            request.requestComplete();
            return -1;
        }

        if( remaining != -1 && ( len & 0xffffffffL ) > remaining ) {
            len = ( int ) ( remaining & 0xffffffffL );
        }

        len = _read( b, off, len );
        // total grows only while the body is bounded or chunked; it tells readChunkSize whether a
        // chunk came before.
        if( len > 0 && remaining != -1 ) {
            remaining -= ( len & 0xffffffffL );
            total += ( len & 0xffffffffL );
        }
        if( len < 0 ) {
            request.requestComplete();
        }

        return len;
    }

    public long skip( long n ) throws IOException {
        // With remaining -1 or a chunked body nothing caps n; close then reads up to
        // Integer.MAX_VALUE bytes or until the end of the body or stream.
        if( remaining != -1 && !isChunked && n > remaining ) {
            n = remaining;
        }
        long ret = n;
        while( n > 0 ) {
            // Skipping goes through read so that chunk parsing and remaining stay consistent.
            int rn = ( int ) Math.min( 512L, n );
            if( skipBuffer == null ) {
                skipBuffer = new byte[512];
            }
            if(( rn = read( skipBuffer, 0, rn )) < 0 )
                break;
            n -= rn;
        }
        return ret - n;
    }

    public void close() throws IOException {
        LogStream log = LogStream.getInstance();
        if( LogStream.level >= 4 ) {
            log.println( "remaining=" + remaining + ",total=" + total + ",bsize=" + bsize + ",isChunked=" + isChunked + ",request=" + request );
        }
        /* In request state ST_CLOSE the connection is dropped instead of
         * reading what is left of the body.
         */
        if( request != null && request.state == HttpRequest.ST_CLOSE ) {
            request.getPeer().disconnect();
        } else {
            // Discard whatever is left of the body.
            skip( REMAINING );
        }
    }

    /**
     * Bytes map straight to chars. Any CR is dropped, not only one before LF. Null is returned at
     * end of stream, even after a partial line.
     */
    String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int b;
        while(( b = _read()) >= 0 ) {
            char ch = ( char ) ( b & 0xFF );
            if( ch == '\n' ) {
                return sb.toString();
            }
            if( ch != '\r' ) {
                sb.append( ch );
            }
        }
        return null;
    }
}
