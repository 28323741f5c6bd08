package ralroto.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ChunkedStreamTest {

    @Test
    public void chunksRoundTrip() throws Exception {
        byte[] data = new byte[5000];
        for( int i = 0; i < data.length; i++ ) data[i] = (byte)i;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        HttpOutputStream out = new HttpOutputStream( bos );
        out.setChunked( true );
        out.write( data );
        out.close();
        byte[] wire = bos.toByteArray();
        assertEquals( "FFF\r\n", new String( wire, 0, 5, "US-ASCII" ));
        String tail = new String( wire, 5 + 4095, wire.length - 5 - 4095, "US-ASCII" ).substring( 0, 9 );
        assertEquals( "\r\n389\r\n", tail.substring( 0, 7 ));
        assertTrue( new String( wire, "ISO-8859-1" ).endsWith( "\r\n0\r\n\r\n" ));

        HttpInputStream in = new HttpInputStream( new ByteArrayInputStream( wire ));
        in.request = new HttpRequest( "GET", "/" );
        in.setChunked( true );
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[700];
        int n;
        while(( n = in.read( b )) > 0 ) got.write( b, 0, n );
        assertArrayEquals( data, got.toByteArray());
    }

    @Test
    public void cookiePaths() throws Exception {
        CookieList cl = new CookieList();
        cl.addAll( "a=1; Path=/app; Expires=Wed, 09 Jun 2100 10:18:14 GMT, b=2" );
        cl.addAll( "c=3; Path=/app/; Max-Age=60" );
        assertEquals( "a=1; b=2; c=3", cl.getCookieHeader( "/app/x?q=1", CookieList.EXCLUDES_REQUEST ));
        assertEquals( "a=1; b=2", cl.getCookieHeader( "/app", CookieList.EXCLUDES_REQUEST ));
        assertEquals( "b=2", cl.getCookieHeader( "/apple", CookieList.EXCLUDES_REQUEST ));
        cl.addAll( "a=; Path=/app; Max-Age=0" );
        assertEquals( "b=2; $Path=/", cl.getCookieHeader( "/app", 0 ));
        try {
            cl.addAll( "novalue" );
            fail();
        } catch( CookieException ce ) {
        }
    }
}
