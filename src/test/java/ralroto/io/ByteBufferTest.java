package ralroto.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteBufferTest {

    @Test
    public void indexIsRelativeToStartAndDerivedCursorsShareGrowth() throws Exception {
        ByteBuffer bb = new ByteBuffer( new byte[4], 0, 0 );
        bb.setIndex( 2 );
        bb.setStart();
        assertEquals( 0, bb.getIndex());
        bb.encodeUint16le( 0x0102 );
        ByteBuffer payload = bb.derive( 6 );
        payload.encodeUint32le( 0x0a0b0c0d );
        bb.encodeUint32le( 0x11223344 );
        assertEquals( 10, bb.getLength());
        byte[] buf = bb.getBuffer();
        assertEquals( 0x02, buf[2] );
        assertEquals( 0x0d, buf[8] );
        assertEquals( 0x44, buf[4] );

        ByteBuffer rd = bb.derive( 0 );
        assertEquals( 0x0102, rd.decodeUint16le());
        assertEquals( 0x11223344, rd.decodeUint32le());
        assertEquals( 4, rd.getRemaining());
        rd.advance( 4 );
        try {
            rd.decodeUint8();
            fail();
        } catch( EncodingException ee ) {
        }
        bb.reset();
        assertEquals( 0, bb.getLength());
        assertEquals( 2, bb.getStart());
    }
}
