package ralroto.util;

import java.util.ArrayList;

/**
 * Rows of fields split by a separator character. A field may be put in double quotes, in which
 * the separator is plain text and "" stands for one quote.
 */
public class Csv {

    /**
     * With CSV_TRIM in flags, white space around each unquoted field is dropped.
     */
    public static final int CSV_TRIM = 0x01;

    public static String[] parseRow( String row, char sep, int flags ) {
        ArrayList fields = new ArrayList();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false, wasQuoted = false;
        for( int i = 0; i <= row.length(); i++ ) {
            char ch = i < row.length() ? row.charAt( i ) : sep;
            if( quoted ) {
                if( ch == '"' && i + 1 < row.length() && row.charAt( i + 1 ) == '"' ) {
                    sb.append( ch );
                    i++;
                } else if( ch == '"' ) {
                    quoted = false;
                } else {
                    sb.append( ch );
                }
            } else if( ch == '"' ) {
                quoted = wasQuoted = true;
                sb.setLength( 0 );
            } else if( ch == sep || i == row.length() ) {
                String f = sb.toString();
                fields.add( !wasQuoted && (flags & CSV_TRIM) != 0 ? f.trim() : f );
                sb.setLength( 0 );
                wasQuoted = false;
            } else if( !wasQuoted ) {
                sb.append( ch );
            }
        }
        return (String[])fields.toArray( new String[fields.size()] );
    }
}
