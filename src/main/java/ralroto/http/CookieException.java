package ralroto.http;

/**
 * A Set-Cookie value that cannot be parsed, or a Cookie header that cannot be built.
 */
public class CookieException extends Exception {

  public CookieException( String message ) {
    super( message );
  }
}
