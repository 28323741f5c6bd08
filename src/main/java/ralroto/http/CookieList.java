package ralroto.http;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The cookies that the responses of one host set, in the order they were first set.
 */
class CookieList extends ArrayList {

  /**
   * Builds the header of a request: name=value pairs only, without the $Path attributes.
   */
  static final int EXCLUDES_REQUEST = 0x01;

  static class Cookie {
    String name;
    String value;
    String path = "/";
  }

  /**
   * Adds each cookie of a Set-Cookie value, replacing one of the same name and path. Cookies are
   * split at commas, but not at the comma inside an Expires date. Max-Age 0 or less deletes.
   */
  void addAll( String setCookie ) throws CookieException {
    String[] parts = setCookie.split( "," );
    for( int pi = 0; pi < parts.length; pi++ ) {
      String part = parts[pi];
      while( part.toLowerCase().matches( ".*expires\\s*=\\s*\\w+" ) && pi + 1 < parts.length ) {
        part += "," + parts[++pi];
      }
      String[] attrs = part.split( ";" );
      int ei = attrs[0].indexOf( '=' );
      if( ei < 1 ) {
        throw new CookieException( "Invalid cookie: " + part );
      }
      Cookie cookie = new Cookie();
      cookie.name = attrs[0].substring( 0, ei ).trim();
      cookie.value = attrs[0].substring( ei + 1 ).trim();
      boolean delete = false;
      for( int ai = 1; ai < attrs.length; ai++ ) {
        String[] av = attrs[ai].split( "=", 2 );
        String an = av[0].trim();
        if( an.equalsIgnoreCase( "Path" ) && av.length == 2 ) {
          cookie.path = av[1].trim();
        } else if( an.equalsIgnoreCase( "Max-Age" ) && av.length == 2 ) {
          try {
            delete = Long.parseLong( av[1].trim() ) <= 0;
          } catch( NumberFormatException nfe ) {
            throw new CookieException( "Invalid Max-Age: " + part );
          }
        }
      }
      for( Iterator iter = iterator(); iter.hasNext(); ) {
        Cookie c = (Cookie)iter.next();
        if( c.name.equals( cookie.name ) && c.path.equals( cookie.path ) ) {
          iter.remove();
        }
      }
      if( !delete ) {
        add( cookie );
      }
    }
  }

  /**
   * The Cookie header for a request to uri: each cookie whose path is the uri's path, or a
   * directory above it. Returns null when none matches.
   */
  String getCookieHeader( String uri, int flags ) throws CookieException {
    String path = uri.split( "[?#]", 2 )[0];
    String ret = null;
    for( Iterator iter = iterator(); iter.hasNext(); ) {
      Cookie c = (Cookie)iter.next();
      if( path.startsWith( c.path ) && ( path.length() == c.path.length() ||
          c.path.endsWith( "/" ) || path.charAt( c.path.length() ) == '/' ) ) {
        String s = c.name + "=" + c.value;
        if( (flags & EXCLUDES_REQUEST) == 0 ) {
          s += "; $Path=" + c.path;
        }
        ret = ret == null ? s : ret + "; " + s;
      }
    }
    return ret;
  }
}
