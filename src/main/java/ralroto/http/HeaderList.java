package ralroto.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.util.Base64;

import ralroto.util.RFC822;

/**
 * Ordered list of Header entries in arrival order, duplicates kept. An entry with a null key stays
 * in the list but is skipped by key lookups and by write.
 */
class HeaderList extends ArrayList {

    class Header {
        String key;
        byte[] val;

        Header( String key, byte[] val ) {
            this.key = key;
            this.val = val;
        }
        Header( String key, String val ) {
            this( key, toAsciiBytes( val ));
        }

        public String toString() {
            return (key == null ? "" : key + ": ") + toAsciiString( val );
        }
    }

    static byte[] toAsciiBytes( String str ) {
        try {
            return str == null ? new byte[0] : str.getBytes( "US-ASCII" );
        } catch( UnsupportedEncodingException uee ) {
            return null;
        }
    }

    static String toAsciiString( byte[] bytes, int off, int len ) {
        try {
            return new String( bytes, off, len, "US-ASCII" );
        } catch( UnsupportedEncodingException uee ) {
            return null;
        }
    }

    static String toAsciiString( byte[] bytes ) {
        return toAsciiString( bytes, 0, bytes.length );
    }


    void append( String key, String val ) {
        add( new Header( key, val ));
    }
    void append( String key, byte[] val ) {
        add( new Header( key, val ));
    }

    /**
     * Only the first header matching case-insensitively is replaced; later duplicates keep their
     * old values.
     */
    void set( String key, String val ) {
        Header header = getHeader( key );
        if( header == null )
            add( new Header( key, val ));
        else
            header.val = toAsciiBytes( val );
    }

    Header getHeader( String name ) {
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( name ))
                return header;
        }
        return null;
    }

    /**
     * A len of -1 asks for a whole-value match, accepted only when lengths are equal. Otherwise
     * only the first len bytes are compared, e.g. len 5 with "NTLM " matches any value starting
     * "NTLM ".
     */
    Header getHeader( String key, byte[] val, int len, boolean ignoreCase ) {
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                // len is reassigned here and keeps that value for the headers checked after this
                // one.
                if( len == -1 && header.val.length == val.length ) {
                    len = header.val.length;
                }
                if( len != -1 && len <= header.val.length &&
                    toAsciiString( header.val, 0, len ).regionMatches( ignoreCase, 0, toAsciiString( val, 0, len ), 0, len )) {
                    return header;
                }
            }
        }
        return null;
    }
    Header getHeader( String key, String val, int vlen, boolean ignoreCase ) {
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                if( vlen == -1 && header.val.length == val.length()) {
                    vlen = header.val.length;
                }
                if( vlen != -1 && vlen <= header.val.length &&
                    toAsciiString( header.val, 0, vlen ).regionMatches( ignoreCase, 0, val, 0, vlen )) {
                    return header;
                }
            }
        }
        return null;
    }

    byte[] getHeaderBytes( String name ) {
        Header header = getHeader( name );
        if( header != null ) {
            return header.val;
        }
        return null;
    }
    /**
     * Skips the prefix and any spaces after it, then decodes the rest. Returns null with no
     * matching header, and an empty array when nothing follows the prefix and spaces.
     */
    byte[] getHeaderBytesBase64( String name, String prefix, boolean ignoreCase ) {
        int off = prefix == null ? 0 : prefix.length();
        Header header = prefix == null ? getHeader( name ) : getHeader( name, prefix, off, ignoreCase );
        if( header != null ) {
            for( ; header.val.length>off && header.val[off]==' '; off++ )
                ;
            if( header.val.length > off ) {
                return Base64.decode( toAsciiString( header.val, off, header.val.length-off ));
            } else {
                return new byte[0];
            }
        }
        return null;
    }
    String getHeaderString( String name ) {
        Header header = getHeader( name );
        if( header != null ) {
            return toAsciiString( header.val );
        }
        return null;
    }
    String getHeaderString( String key, String val, int len, boolean ignoreCase ) {
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                String sval = toAsciiString( header.val );
                if( len == -1 && sval.length() == val.length()) {
                    len = sval.length();
                }
                // regionMatches returns false when len runs past either string, so a short value
                // simply fails to match.
                if( len != -1 && sval.regionMatches( ignoreCase, 0, val, 0, len )) {
                    return sval;
                }
            }
        }
        return null;
    }
    String getHeaderString( String key, String val, boolean ignoreCase ) {
        return getHeaderString( key, val, -1, ignoreCase );
    }
    /**
     * An out-of-range n throws IndexOutOfBoundsException; the null check only covers a stored
     * null.
     */
    String getHeaderString( int n ) {
        Header header = (Header) get( n );
        if( header != null ) {
            return toAsciiString( header.val );
        }
        return null;
    }
    String getHeaderKeyString( int n ) {
        Header header = (Header) get( n );
        if( header != null ) {
            return header.key;
        }
        return null;
    }

    /**
     * Keys are grouped by exact case, so "Accept" and "accept" get separate lists. Values stay in
     * list order.
     */
    Map getHeaderMap() {
        Map map = new HashMap();
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            ArrayList list = (ArrayList) map.get( header.key );
            if( list == null ) {
                map.put( header.key, list = new ArrayList( 1 ));
            }
            list.add( toAsciiString( header.val ));
        }
        return Collections.unmodifiableMap( map );
    }


    /**
     * Writes each header as "key: value" plus CRLF. The blank line that ends the header block is
     * not written here.
     */
    void write( HttpOutputStream out ) throws IOException {
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( header.key == null )
                continue;
            out.write( header.key.getBytes( "US-ASCII" ));
            out.write( ':' );
            out.write( ' ' );
            out.write( header.val );
            out.write( '\r' );
            out.write( '\n' );
        }
    }

    /**
     * Stops at the first empty line or at end of stream; each parsed line is appended, so repeated
     * keys are kept.
     */
    void read( HttpInputStream in ) throws IOException {
        String line;
        while(( line = in.readLine()) != null && !line.equals( "" )) {
            byte[][] header = RFC822.parseHeader( line );
            append( new String( header[0], "US-ASCII" ), header[1] );
        }
    }

    /**
     * The copy shares the Header objects, so set on either list changes the value seen by both.
     */
    public Object clone() {
        HeaderList copy = new HeaderList();
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            copy.add( iter.next() );
        }
        return copy;
    }

    /** Returns all the headers in a comma delimited string.
     */
    public String toString() {
        // An empty list yields null, not an empty string.
        String ret = null;
        for( Iterator iter = iterator(); iter.hasNext(); ) {
            Header header = (Header) iter.next();
            if( ret == null ) {
                ret = "";
            } else {
                ret += ", ";
            }
            ret += header.toString();
        }
        return ret;
    }
}
