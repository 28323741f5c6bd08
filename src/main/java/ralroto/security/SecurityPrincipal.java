package ralroto.security;

/**
 * An account name given as "DOMAIN\\user", "user@domain" or a plain "user".
 */
public class SecurityPrincipal {

    String username;
    String domain = null;

    public SecurityPrincipal( String name ) {
        int i = name.indexOf( '\\' );
        if( i >= 0 ) {
            domain = name.substring( 0, i );
            username = name.substring( i + 1 );
        } else if(( i = name.lastIndexOf( '@' )) >= 0 ) {
            username = name.substring( 0, i );
            domain = name.substring( i + 1 );
        } else {
            username = name;
        }
    }

    public String getUsername() {
        return username;
    }
    /**
     * The NetBIOS or DNS domain name given with the user, or null.
     */
    public String getDomain() {
        return domain;
    }
}
