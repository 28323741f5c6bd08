package ralroto.dns;

import java.io.IOException;
import java.util.Map;

/**
 * Placeholder until the HTTP issue fills it: name look-ups through the configured DNS.
 */
public class Dns {

    public static class DnsRecord {
        public String name;
    }
    public static class DnsRecordA extends DnsRecord {
        public String address;
    }

    public static Dns getInstance( Map properties ) {
        return new Dns();
    }

    public DnsRecord[] getRecordsByName( String name, String type ) throws IOException {
        throw new IOException( "DNS look-ups are not implemented yet" );
    }

    public DnsRecord getRecordByName( String name, String type ) throws IOException {
        return getRecordsByName( name, type )[0];
    }
}
