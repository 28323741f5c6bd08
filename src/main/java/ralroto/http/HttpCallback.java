package ralroto.http;

import java.io.IOException;

/**
 * Told when the response body of a request has been read to its end.
 */
interface HttpCallback {

  void requestComplete( HttpPeer peer, HttpRequest request ) throws IOException;
}
