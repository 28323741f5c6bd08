package ralroto.dcerpc;

import java.util.HashMap;

/**
 * Interfaces by name ("netlogon" -> "uuid:major.minor") and a parsed endpoint string
 * "proto:server[endpoint]". The endpoint names the interface ("netlogon", "\PIPE\NETLOGON") or,
 * over TCP, is a port number, which then binds the one interface registered.
 */
public class DcerpcBinding {

    static final HashMap INTERFACES = new HashMap();

    String proto;
    String server;
    String endpoint;
    String syntax;

    public static void addInterface( String name, String syntax ) {
        synchronized( INTERFACES ) {
            INTERFACES.put( name, syntax );
        }
        jcifs.dcerpc.DcerpcBinding.addInterface( name, syntax ); // for JCIFS's named pipe binding
    }

    DcerpcBinding( String str ) throws DcerpcException {
        int c = str.indexOf( ':' );
        int b = str.indexOf( '[', c );
        int e = str.indexOf( ']', b );
        if( c < 1 || b < 0 || e < 0 ) {
            throw new DcerpcException( "Invalid binding: " + str );
        }
        proto = str.substring( 0, c );
        server = str.substring( c + 1, b );
        endpoint = str.substring( b + 1, e );
        String name = endpoint.toLowerCase();
        if( name.startsWith( "\\pipe\\" )) {
            name = name.substring( 6 );
        }
        synchronized( INTERFACES ) {
            syntax = (String) INTERFACES.get( name );
            if( syntax == null && INTERFACES.size() == 1 && getPort() > 0 ) {
                syntax = (String) INTERFACES.values().iterator().next();
            }
        }
        if( syntax == null ) {
            throw new DcerpcException( "Unknown interface in binding: " + str );
        }
    }

    DcerpcBinding( String proto, String server, String endpoint, String syntax ) {
        this.proto = proto;
        this.server = server;
        this.endpoint = endpoint;
        this.syntax = syntax;
    }

    /**
     * The port number the endpoint names, or 0.
     */
    int getPort() {
        try {
            return Integer.parseInt( endpoint );
        } catch( NumberFormatException nfe ) {
            return 0;
        }
    }

    public String toString() {
        return proto + ":" + server + "[" + endpoint + "]";
    }
}
