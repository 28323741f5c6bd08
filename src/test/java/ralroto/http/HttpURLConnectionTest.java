package ralroto.http;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests against a small keep-alive HTTP/1.1 server on 127.0.0.1 that answers with what it got.
 * "/NNN..." answers status NNN with the rest of the path as Location; a path with "chunk" is
 * answered chunked; "/cookie" sets k=v; a path ending "close" gets an HTTP/1.0 answer and the
 * connection closed. Bodies of other statuses are padded past the client's read buffer.
 */
public class HttpURLConnectionTest {

    static final AtomicInteger accepts = new AtomicInteger();
    static InetAddress lo;
    static int port, port2, tlsPort;

    @BeforeClass
    public static void start() throws Exception {
        lo = InetAddress.getByName( "127.0.0.1" );
        port = serve( new ServerSocket( 0, 50, lo ));
        port2 = serve( new ServerSocket( 0, 50, lo ));
        File ks = File.createTempFile( "tls", ".p12" );
        ks.delete();
        new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "a", "-keyalg", "RSA",
                "-dname", "CN=localhost" ).start().waitFor();
        ks.deleteOnExit();
        KeyStore k = KeyStore.getInstance( "PKCS12" );
        k.load( new FileInputStream( ks ), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm());
        kmf.init( k, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance( "TLS" );
        ctx.init( kmf.getKeyManagers(), null, null );
        tlsPort = serve( ctx.getServerSocketFactory().createServerSocket( 0, 50, lo ));
    }

    static int serve( ServerSocket ss ) {
        Thread t = new Thread(() -> {
            try {
                for( ;; ) {
                    Socket s = ss.accept();
                    accepts.incrementAndGet();
                    new Thread(() -> handle( s )).start();
                }
            } catch( IOException ioe ) {
            }
        });
        t.setDaemon( true );
        t.start();
        return ss.getLocalPort();
    }

    static String line( InputStream in ) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while(( c = in.read()) != '\n' ) {
            if( c < 0 ) return null;
            if( c != '\r' ) sb.append(( char )c );
        }
        return sb.toString();
    }

    static void handle( Socket s ) {
        try {
            InputStream in = new BufferedInputStream( s.getInputStream());
            OutputStream out = s.getOutputStream();
            String l;
            while(( l = line( in )) != null ) {
                String path = l.split( " " )[1], text = l.split( " " )[0] + " " + path + " cookie=";
                Map<String, String> h = new HashMap<>();
                while( !( l = line( in )).isEmpty())
                    h.put( l.substring( 0, l.indexOf( ':' )).toLowerCase(), l.substring( l.indexOf( ':' ) + 1 ).trim());
                text += h.get( "cookie" ) + " body=";
                int n = h.containsKey( "content-length" ) ? Integer.parseInt( h.get( "content-length" )) : 0;
                boolean chunked = h.containsKey( "transfer-encoding" );
                do {
                    if( chunked ) n = Integer.parseInt( line( in ), 16 );
                    for( int i = 0; i < n; i++ ) text += ( char )in.read();
                    if( chunked ) line( in );
                } while( chunked && n > 0 );
                String head = path.matches( "/\\d\\d\\d.*" ) ? path.substring( 1, 4 ) + " X\r\nLocation: " + path.substring( 4 ) : "200 OK";
                if( path.equals( "/cookie" )) head += "\r\nSet-Cookie: k=v; Path=/";
                if( !head.startsWith( "200" )) text += String.format( "%1000s", "" );
                String body = path.contains( "chunk" ) ? "Transfer-Encoding: chunked\r\n\r\n3\r\n" + text.substring( 0, 3 ) + "\r\n"
                        + Integer.toHexString( text.length() - 3 ) + "\r\n" + text.substring( 3 ) + "\r\n0\r\n\r\n"
                        : "Content-Length: " + text.length() + "\r\n\r\n" + text;
                out.write(( "HTTP/1." + ( path.endsWith( "close" ) ? 0 : 1 ) + " " + head + "\r\n" + body ).getBytes( "ISO-8859-1" ));
                out.flush();
                if( path.endsWith( "close" )) break;
            }
            s.close();
        } catch( Exception e ) {
        }
    }

    static HttpURLConnection open( String url, String... kv ) throws IOException {
        Map p = new HashMap();
        for( int i = 0; i < kv.length; i += 2 ) p.put( kv[i], kv[i + 1] );
        return new HttpURLConnection( new URL( url ), p );
    }

    static String read( HttpURLConnection c ) throws IOException {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while(( ch = in.read()) >= 0 ) b.write( ch );
        in.close();
        return b.toString( "ISO-8859-1" );
    }

    static String post( String path, int chunk ) throws IOException {
        HttpURLConnection c = open( "http://127.0.0.1:" + port + path );
        if( chunk > 0 ) c.setChunkedStreamingMode( chunk );
        OutputStream out = c.getOutputStream();
        out.write( "hello".getBytes());
        out.close();
        return read( c );
    }

    @Test
    public void getsReuseOneSocketAndSendCookies() throws Exception {
        int a = accepts.get();
        assertEquals( "GET /cookie cookie=null body=", read( open( "http://localhost:" + port + "/cookie" )));
        HttpURLConnection c = open( "http://localhost:" + port + "/chunk?q" );
        assertEquals( "GET /chunk?q cookie=k=v body=", read( c ));
        assertEquals( "HTTP/1.1 200 OK", c.getHeaderField( 0 ));
        assertEquals( "chunked", c.getHeaderField( "Transfer-Encoding" ));
        assertEquals( "GET /chunk cookie=k=v body=", read( open( "http://localhost:" + port + "/chunk" )));
        assertEquals( 1, accepts.get() - a );
    }

    @Test
    public void postsFixedAndChunked() throws Exception {
        assertEquals( "POST /p cookie=null body=hello", post( "/p", 0 ));
        assertEquals( "POST /p cookie=null body=hello", post( "/p", 2 ));
        try {
            post( "/302/p", 2 );
            fail();
        } catch( HttpRetryException hre ) {
            assertEquals( 302, hre.getCode());
        }
    }

    @Test
    public void redirectsAndErrors() throws Exception {
        assertEquals( "GET /chunk cookie=null body=", read( open( "http://127.0.0.1:" + port + "/301/chunk" )));
        assertEquals( "GET /?close cookie=null body=", read( open( "http://127.0.0.1:" + port + "/301/?close" )));
        assertEquals( "GET /x cookie=null body=", read( open( "http://127.0.0.1:" + port + "/302http://127.0.0.1:" + port2 + "/x" )));
        HttpURLConnection c = open( "http://127.0.0.1:" + port + "/302/x", "http.redirect.limit", "0" );
        assertEquals( 302, c.getResponseCode());
        assertEquals( "/x", c.getHeaderField( "Location" ));
        c = open( "http://127.0.0.1:" + port + "/404" );
        assertEquals( 404, c.getResponseCode());
        try {
            c.getInputStream();
            fail();
        } catch( HttpException he ) {
            assertEquals( 404, he.getCode());
        }
    }

    @Test
    public void resolvesThroughRecordsFileToSecondAddress() throws Exception {
        File f = File.createTempFile( "dns", ".txt" );
        f.deleteOnExit();
        try( Writer w = new FileWriter( f )) {
            w.write( "two.test A 127.0.0.3\ntwo.test. A 127.0.0.1 # the one listening\n" );
        }
        assertEquals( "GET /x cookie=null body=", read( open( "http://two.test:" + port + "/x", "dns.records.path", f.getPath())));
    }

    public static class TrustAll implements X509TrustManager {
        public void checkClientTrusted( X509Certificate[] c, String a ) {}
        public void checkServerTrusted( X509Certificate[] c, String a ) {}
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
        public static SSLSocketFactory getDefault() throws Exception {
            SSLContext ctx = SSLContext.getInstance( "TLS" );
            ctx.init( null, new TrustManager[] { new TrustAll() }, null );
            return ctx.getSocketFactory();
        }
    }

    @Test
    public void httpsThroughNamedFactory() throws Exception {
        assertEquals( "GET /s cookie=null body=", read( open( "https://127.0.0.1:" + tlsPort + "/s",
                "http.tls.sslsocketfactory.classname", TrustAll.class.getName())));
    }
}
