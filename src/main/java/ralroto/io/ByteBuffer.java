/*
 * A cursor over a byte array for encoding and decoding little-endian fields. Indexes are relative
 * to the start; the end of valid data is shared by every cursor derived from this one, and so is
 * the array, which grows as values are encoded past its end.
 */
package ralroto.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteBuffer {

    static class Data {
        byte[] buf;
        int end;
    }

    Data data;
    int origin, start, index;

    public ByteBuffer( byte[] buf, int start, int length ) {
        data = new Data();
        data.buf = buf;
        data.end = start + length;
        this.origin = this.start = start;
    }
    ByteBuffer( Data data, int start, int index ) {
        this.data = data;
        this.origin = this.start = start;
        this.index = index;
    }

    /**
     * A second cursor on the same bytes with the same start, at index.
     */
    public ByteBuffer derive( int index ) {
        return new ByteBuffer( data, start, index );
    }

    public byte[] getBuffer() {
        return data.buf;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex( int index ) {
        this.index = index;
    }
    public void advance( int n ) {
        index += n;
    }
    public int getStart() {
        return start;
    }
    /**
     * The current position becomes the start, and reset returns to it.
     */
    public void setStart() {
        origin = start = start + index;
        index = 0;
        if( data.end < start ) data.end = start;
    }
    public int getLength() {
        return data.end - start;
    }
    public int getRemaining() {
        return data.end - start - index;
    }
    /**
     * Returns to the start last set by setStart, with no data.
     */
    public void reset() {
        start = origin;
        index = 0;
        data.end = start;
    }
    /**
     * Moves the start by n and keeps the end, so the index moves by -n. With move, the bytes from
     * the start to the end move by n instead and the start stays.
     */
    public void shift( int n, boolean move ) {
        if( move ) {
            ensure( data.end + n - start );
            System.arraycopy( data.buf, start, data.buf, start + n, data.end - start );
            data.end += n;
        } else {
            start += n;
            index -= n;
        }
    }

    void ensure( int n ) {
        int need = start + index + n;
        if( need > data.buf.length ) {
            byte[] buf = new byte[Math.max( need, data.buf.length * 2 )];
            System.arraycopy( data.buf, 0, buf, 0, data.end );
            data.buf = buf;
        }
    }
    void encoded( int n ) {
        index += n;
        if( start + index > data.end ) data.end = start + index;
    }
    int decoding( int n ) throws EncodingException {
        if( n < 0 || start + index + n > data.end ) {
            throw new EncodingException( "Buffer underflow: index=" + index + ",n=" + n + ",length=" + getLength() );
        }
        int i = start + index;
        index += n;
        return i;
    }

    public void encodeUint8( int val ) {
        ensure( 1 );
        data.buf[start + index] = (byte)val;
        encoded( 1 );
    }
    public void encodeUint16le( int val ) {
        ensure( 2 );
        data.buf[start + index] = (byte)val;
        data.buf[start + index + 1] = (byte)(val >> 8);
        encoded( 2 );
    }
    public void encodeUint32le( int val ) {
        encodeUint16le( val );
        encodeUint16le( val >> 16 );
    }
    public void encodeBytes( byte[] src, int off, int len ) {
        ensure( len );
        System.arraycopy( src, off, data.buf, start + index, len );
        encoded( len );
    }

    public int decodeUint8() throws EncodingException {
        return data.buf[decoding( 1 )] & 0xFF;
    }
    public int decodeUint16le() throws EncodingException {
        int i = decoding( 2 );
        return (data.buf[i] & 0xFF) | ((data.buf[i + 1] & 0xFF) << 8);
    }
    public int decodeUint32le() throws EncodingException {
        return decodeUint16le() | (decodeUint16le() << 16);
    }
    public void decodeBytes( byte[] dst, int off, int len ) throws EncodingException {
        System.arraycopy( data.buf, decoding( len ), dst, off, len );
    }

    /**
     * Appends what the stream gives in one read at the end of the data; returns that count, or -1
     * at end of stream.
     */
    public int read( InputStream in ) throws IOException {
        int n = in.read( data.buf, data.end, data.buf.length - data.end );
        if( n > 0 ) data.end += n;
        return n;
    }
    /**
     * Writes len bytes from the start, flushing the stream when asked.
     */
    public void write( OutputStream out, int len, boolean flush ) throws IOException {
        out.write( data.buf, start, len );
        if( flush ) out.flush();
    }
}
