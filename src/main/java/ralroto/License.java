package ralroto;

/**
 * The licence check that every accepted logon meets. This copy of the library holds no licence,
 * so every principal is refused.
 */
public class License {

    public static void check( String principal, int flags ) throws Exception {
        throw new Exception( "No licence is installed: access refused for " + principal );
    }
}
