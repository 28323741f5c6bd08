package ralroto.http;

import java.io.InputStream;
import java.net.URL;

/**
 * Example: fetches the URL given as argument and prints the status line, the headers and the
 * body. The system properties are the settings (e.g. -Dservice.acctname=... -Dservice.password=...
 * for NTLM, -Dhttp.redirect.limit=0).
 */
public class Fetch {

  public static void main( String[] args ) throws Exception {
    HttpURLConnection conn = new HttpURLConnection( new URL( args[0] ), System.getProperties() );
    int status = conn.getResponseCode();
    String value;
    for( int hi = 0; (value = conn.getHeaderField( hi )) != null; hi++ ) {
      String key = conn.getHeaderFieldKey( hi );
      System.out.println( key == null ? value : key + ": " + value );
    }
    System.out.println();
    if( status <= 201 ) {
      InputStream in = conn.getInputStream();
      byte[] buf = new byte[4096];
      int n;
      while( (n = in.read( buf )) > 0 ) {
        System.out.write( buf, 0, n );
      }
      in.close();
    }
    System.out.flush();
  }
}
