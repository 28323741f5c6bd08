/*
 * Holds one HTTP exchange: the request line and headers to send, the status line and headers read
 * back, and a numeric state that HttpPeer moves forward. HttpPeer.send calls write and
 * HttpPeer.recv calls read. reset returns the object to ST_START with the headers captured on the
 * first write, so the same request can be resent after a 401 or a redirect. The stream getters
 * borrow the peer's cached wrappers and tag them with this request.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralroto.util.LogStream;

class HttpRequest {

  /**
   * States are compared with < and >, so their numeric order is the order of an exchange and must
   * be kept; stateNames is indexed by these values.
   */
  static final int ST_START = 0;
  static final int ST_RESENDING = 1;
  static final int ST_SENDING = 2;
  static final int ST_STREAMED = 3;
  static final int ST_SENT = 4;
  static final int ST_RECEIVING = 5;
  static final int ST_RECEIVED = 6;
  static final int ST_CLOSE = 7;

  static final String stateNames[] = {
    "ST_START",
    "ST_RESENDING",
    "ST_SENDING",
    "ST_STREAMED",
    "ST_SENT",
    "ST_RECEIVING",
    "ST_RECEIVED",
    "ST_CLOSE"
  };

  String version;
  String method;
  String uri;
  HeaderList headers = null;
  /**
   * Copy of the headers as first written, including those HttpPeer.send added; reset clones it so
   * each resend starts from that point.
   */
  HeaderList originalHeaders = null;
  HttpPeer peer = null;
  int status;
  String statusMessage;
  int state;
  HttpCallback requestCompleteCallback = null;

  HttpRequest( String method, String uri ) {
    this.method = method;
    setUri( uri );
    reset();
  }

  void setUri( String uri ) {
    if( uri != null ) {
      uri = uri.trim();
      if( uri.length() == 0 )
        uri = null;
    }
    this.uri = uri == null ? "/" : uri;
  }

  String getUri() {
    return uri;
  }

  void setPeer( HttpPeer peer ) {
    this.peer = peer;
  }

  HttpPeer getPeer() {
    return peer;
  }

  void setHeaderList( HeaderList headers ) {
    this.headers = headers;
  }

  HeaderList getHeaderList() {
    return headers;
  }

  /**
   * The version returns to HTTP/1.1 because read overwrites it with the server's version.
   */
  void reset() {
    version = "HTTP/1.1";
    if( originalHeaders != null ) {
      headers = (HeaderList)originalHeaders.clone();
    } else {
      headers = new HeaderList();
    }
    status = -1;
    statusMessage = null;
    state = ST_START;
  }

  void setRequestCompleteCallback( HttpCallback requestCompleteCallback ) {
    this.requestCompleteCallback = requestCompleteCallback;
  }

  void requestComplete() throws IOException {
    if( peer != null && requestCompleteCallback != null ) {
      requestCompleteCallback.requestComplete( peer, this );
    }
  }

  void write( HttpOutputStream out ) throws IOException {
    out.writeLine( method + ' ' + uri + ' ' + version );
    headers.write( out );
    if( originalHeaders == null ) {
      originalHeaders = (HeaderList)headers.clone();
    }
    out.writeLine( "" );
  }

  /**
   * Parses a status line such as "HTTP/1.1 200 OK": the first space, at 8, ends the version, the
   * next, at 12, ends status 200, and the rest, "OK", is the message. A line without a second
   * space after the code is rejected. The received headers replace the request's, and the status
   * line is kept as their first entry with a null key.
   */
  void read( HttpInputStream in ) throws IOException {
    String command = in.readLine();
    if( command == null ) {
      throw new IOException( "The input stream has closed" );
    }

    int vei = command.indexOf( ' ' );
    if( vei > 0 ) {
      this.version = command.substring( 0, vei++ );
      int sei = command.indexOf( ' ', vei );
      if( sei > vei ) {
        status = Integer.parseInt( command.substring( vei, sei++ ) );
        if( command.length() > sei ) {
          statusMessage = command.substring( sei );
        }

        headers = new HeaderList();
        headers.append( null, command ); // add the response/request line
        headers.read( in );
        return;
      }
    }

    LogStream log = LogStream.getInstance();
    if( LogStream.level >= 4 ) {
      log.println( "HttpRequest: command[" + command + "]" );
    }
    throw new HttpException( 0, "Invalid HTTP response" );
  }

  OutputStream getOutputStream() throws IOException {
    if( peer == null ) {
      throw new IOException( "HttpPeer must be set before OutputStream can be retrieved" );
    }
    HttpOutputStream out = peer.getHttpOutputStream();
    out.request = this;
    return out;
  }

  InputStream getInputStream() throws IOException {
    if( peer == null ) {
      throw new IOException( "HttpPeer must be set before InputStream can be retrieved" );
    }
    HttpInputStream in = peer.getHttpInputStream();
    in.request = this;
    // Content-Length takes precedence over chunked; with neither, the stream is returned without a
    // length or chunking set.
    String value = getHeaderList().getHeaderString( "Content-Length" );
    if( value != null ) {
      long contentLength = Long.parseLong( value );
      in.setRemaining( contentLength );
    } else if( getHeaderList().getHeaderString( "Transfer-Encoding", "chunked", true ) != null ) {
      in.setChunked( true );
    }
    return in;
  }

  @Override
  public String toString() {
    String ret = "";
    if( status > 0 ) {
      ret += version + ' ' + status;
      if( statusMessage != null ) {
        ret += ' ' + statusMessage;
      }
      ret += ' ';
    }
    ret += method + ' ' + uri + " [" + headers.toString() + "]";
    return ret;
  }
}
