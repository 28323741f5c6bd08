package ralroto.util;

import java.io.UnsupportedEncodingException;

/**
 * RFC 822 message header lines.
 */
public class RFC822 {

    /**
     * Splits "Name: value" at the first colon into { name, value } with the white space around
     * the value dropped. A line without a colon is a name with an empty value.
     */
    public static byte[][] parseHeader( String line ) throws UnsupportedEncodingException {
        int ci = line.indexOf( ':' );
        String name = ci < 0 ? line : line.substring( 0, ci );
        String value = ci < 0 ? "" : line.substring( ci + 1 ).trim();
        return new byte[][] { name.trim().getBytes( "US-ASCII" ), value.getBytes( "US-ASCII" ) };
    }
}
