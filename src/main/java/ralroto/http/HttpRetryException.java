package ralroto.http;

/**
 * Thrown when a <code>401</code> or redirect response cannot be handled
 * automatically because the request body has already been streamed.
 */
public class HttpRetryException extends HttpException {

  /**
   * code is the HTTP status that could not be retried.
   */
  HttpRetryException( int code, String message ) {
    super( code, message );
  }

}
