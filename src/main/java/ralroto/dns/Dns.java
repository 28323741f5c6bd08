package ralroto.dns;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import ralroto.security.Properties;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;

/**
 * Name look-ups. An IP literal is its own A record. Otherwise the records of dns.records.path
 * answer first: a file of lines "name TYPE data..." (e.g. "www.example.com A 127.0.0.1"; '#'
 * starts a comment). Then the servers of dns.servers ("127.0.0.1" or "127.0.0.1:5353", separated
 * by commas or spaces) through JNDI's DNS provider (or the factory in dns.jndifactory.classname),
 * and with no servers the system resolver. Answers are kept dns.cache.ttl seconds (default 60).
 */
public class Dns {

    public static class DnsRecord {
        public String name;
    }
    public static class DnsRecordA extends DnsRecord {
        public String address;
    }
    public static class DnsRecordSRV extends DnsRecord {
        public int priority, weight, port;
        public String target;
    }

    static final String DNS_KEYS[] = {
        "dns.servers",
        "dns.records.path",
        "dns.cache.ttl",
        "dns.site",
        "dns.jndifactory.classname"
    };

    /**
     * One instance for each distinct set of DNS_KEYS values, so their caches last across calls.
     */
    static final HashMap instances = new HashMap();

    Map properties;
    HashMap records = new HashMap();
    CacheMap<String, DnsRecord[]> cache = null;
    LogStream log = LogStream.getInstance();

    public static Dns getInstance( Map properties ) throws IOException {
        Map key = Properties.getFilteredProperties( properties, DNS_KEYS );
        synchronized( instances ) {
            Dns dns = (Dns)instances.get( key );
            if( dns == null ) {
                dns = new Dns( key );
                instances.put( key, dns );
            }
            return dns;
        }
    }

    Dns( Map properties ) throws IOException {
        this.properties = properties;
        String path = (String)properties.get( "dns.records.path" );
        if( path != null ) {
            BufferedReader in = new BufferedReader( new FileReader( path ) );
            try {
                String line;
                while( (line = in.readLine()) != null ) {
                    String f[] = line.replaceAll( "#.*", "" ).trim().split( "\\s+" );
                    if( f.length < 3 )
                        continue;
                    String rkey = canon( f[0] ) + ' ' + f[1].toUpperCase();
                    List list = (List)records.get( rkey );
                    if( list == null )
                        records.put( rkey, list = new ArrayList() );
                    String data[] = new String[f.length - 2];
                    System.arraycopy( f, 2, data, 0, data.length );
                    list.add( data );
                }
            } finally {
                in.close();
            }
        }
        String ttl = (String)properties.get( "dns.cache.ttl" );
        long seconds = ttl == null ? 60 : Long.parseLong( ttl );
        if( seconds > 0 )
            cache = new CacheMap<String, DnsRecord[]>( "DnsCache", seconds, seconds );
    }

    static String canon( String name ) {
        name = name.toLowerCase();
        return name.endsWith( "." ) ? name.substring( 0, name.length() - 1 ) : name;
    }

    /**
     * The array's runtime type is that of the records of type, e.g. DnsRecordA[] for "A".
     * Throws UnknownHostException when there is none.
     */
    public DnsRecord[] getRecordsByName( String name, String type ) throws IOException {
        type = type.toUpperCase();
        String rkey = canon( name ) + ' ' + type;
        DnsRecord ret[] = cache == null ? null : cache.get( rkey );
        if( ret != null )
            return ret;

        List data = null;
        if( type.equals( "A" ) && (name.matches( "[0-9.]+" ) || name.indexOf( ':' ) >= 0) ) {
            data = new ArrayList();
            data.add( new String[] { name } );
        } else if( records.containsKey( rkey ) ) {
            data = (List)records.get( rkey );
        } else if( properties.get( "dns.servers" ) != null || !type.equals( "A" ) ) {
            data = query( name, type );
        } else {
            InetAddress addrs[] = InetAddress.getAllByName( name );
            data = new ArrayList();
            for( int ai = 0; ai < addrs.length; ai++ )
                data.add( new String[] { addrs[ai].getHostAddress() } );
        }
        if( data.size() == 0 )
            throw new UnknownHostException( name + " has no " + type + " record" );

        ret = newRecords( type, data.size() );
        for( int ri = 0; ri < ret.length; ri++ ) {
            String d[] = (String[])data.get( ri );
            ret[ri] = newRecord( type, d );
            ret[ri].name = name;
        }
        if( LogStream.level >= 4 )
            log.println( "Dns: " + name + " " + type + ": " + ret.length + " record(s)" );
        if( cache != null )
            cache.put( rkey, ret );
        return ret;
    }

    public DnsRecord getRecordByName( String name, String type ) throws IOException {
        return getRecordsByName( name, type )[0];
    }

    DnsRecord[] newRecords( String type, int n ) throws IOException {
        if( type.equals( "A" ) )
            return new DnsRecordA[n];
        if( type.equals( "SRV" ) )
            return new DnsRecordSRV[n];
        throw new IOException( "Unsupported DNS record type: " + type );
    }

    DnsRecord newRecord( String type, String data[] ) throws IOException {
        if( type.equals( "SRV" ) ) {
            // "priority weight port target", as JNDI and the records file give it
            DnsRecordSRV rs = new DnsRecordSRV();
            rs.priority = Integer.parseInt( data[0] );
            rs.weight = Integer.parseInt( data[1] );
            rs.port = Integer.parseInt( data[2] );
            rs.target = canon( data[3] );
            return rs;
        }
        DnsRecordA ra = new DnsRecordA();
        ra.address = data[0];
        return ra;
    }

    /**
     * Asks the servers of dns.servers, or with none those of the system, through JNDI.
     */
    List query( String name, String type ) throws IOException {
        String servers = (String)properties.get( "dns.servers" );
        String url = "dns:";
        if( servers != null ) {
            url = "";
            String s[] = servers.trim().split( "[,\\s]+" );
            for( int si = 0; si < s.length; si++ )
                url += (si > 0 ? " " : "") + (s[si].startsWith( "dns:" ) ? s[si] : "dns://" + s[si]);
        }
        String factory = (String)properties.get( "dns.jndifactory.classname" );
        Hashtable env = new Hashtable();
        env.put( Context.INITIAL_CONTEXT_FACTORY, factory != null ? factory : "com.sun.jndi.dns.DnsContextFactory" );
        env.put( Context.PROVIDER_URL, url );
        List ret = new ArrayList();
        try {
            DirContext ctx = new InitialDirContext( env );
            try {
                Attribute attr = ctx.getAttributes( name, new String[] { type } ).get( type );
                if( attr != null ) {
                    for( NamingEnumeration e = attr.getAll(); e.hasMore(); )
                        ret.add( e.next().toString().trim().split( "\\s+" ) );
                }
            } finally {
                ctx.close();
            }
        } catch( NamingException ne ) {
            UnknownHostException uhe = new UnknownHostException( name + ": " + ne.getMessage() );
            uhe.initCause( ne );
            throw uhe;
        }
        return ret;
    }
}
