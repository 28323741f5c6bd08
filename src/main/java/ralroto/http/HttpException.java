package ralroto.http;

import java.io.IOException;

/**
 * An HTTP request that failed; code is the response status, or 0 when there was none.
 */
public class HttpException extends IOException {

  int code;

  public HttpException( int code, String message ) {
    super( message );
    this.code = code;
  }

  public HttpException( int code, String message, Throwable cause ) {
    super( message, cause );
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
