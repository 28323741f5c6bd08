package ralroto.dns;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.*;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DnsTest {

    /**
     * A DNS server on 127.0.0.1 that answers each query with the A record 127.0.0.9, counted.
     */
    @Test
    public void queriesServersThroughJndiAndCaches() throws Exception {
        DatagramSocket ds = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ));
        AtomicInteger queries = new AtomicInteger();
        Thread t = new Thread(() -> {
            try {
                for( ;; ) {
                    byte[] b = new byte[512];
                    DatagramPacket p = new DatagramPacket( b, b.length );
                    ds.receive( p );
                    queries.incrementAndGet();
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.write( b, 0, 2 );
                    o.write( new byte[] { (byte)0x81, (byte)0x80, 0, 1, 0, 1, 0, 0, 0, 0 } );
                    o.write( b, 12, p.getLength() - 12 );
                    o.write( new byte[] { (byte)0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 9 } );
                    ds.send( new DatagramPacket( o.toByteArray(), o.size(), p.getSocketAddress()));
                }
            } catch( Exception e ) {
            }
        });
        t.setDaemon( true );
        t.start();
        HashMap p = new HashMap();
        p.put( "dns.servers", "127.0.0.1:" + ds.getLocalPort());
        Dns dns = Dns.getInstance( p );
        Dns.DnsRecordA[] dr = (Dns.DnsRecordA[])dns.getRecordsByName( "host.test", "A" );
        assertEquals( "127.0.0.9", dr[0].address );
        assertEquals( "127.0.0.9", ((Dns.DnsRecordA)Dns.getInstance( p ).getRecordByName( "HOST.test", "A" )).address );
        assertEquals( 1, queries.get());
        ds.close();
    }
}
