package ralroto.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request on a pooled keep-alive connection. The properties (HttpPeer.HTTP_PEER_KEYS:
 * http.redirect.limit, dns.*, service.acctname and service.password for NTLM,
 * http.tls.sslsocketfactory.classname, ...) configure the connection. A response status above
 * 201 makes getInputStream throw an HttpException; getResponseCode and the header methods still
 * give the response. The connection goes back to the pool once the body is read to its end or
 * the input stream is closed.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements HttpCallback {

  Map properties;
  HttpPeer peer = null;
  HttpRequest req = null;
  HttpOutputStream out = null;
  InputStream in = null;

  public HttpURLConnection( URL url, Map properties ) {
    super( url );
    this.properties = properties == null ? new HashMap() : properties;
  }

  public void connect() throws IOException {
    if( connected ) {
      return;
    }
    Map headers = getRequestProperties();
    HttpRequest req = new HttpRequest( method, url.getFile() );
    for( Iterator iter = headers.keySet().iterator(); iter.hasNext(); ) {
      String key = (String)iter.next();
      for( Iterator vi = ((List)headers.get( key )).iterator(); vi.hasNext(); ) {
        req.getHeaderList().append( key, (String)vi.next() );
      }
    }
    peer = HttpPeer.acquireInstance( properties, url );
    req.setPeer( peer );
    req.setRequestCompleteCallback( this );
    this.req = req;
    connected = true;
  }

  /**
   * The body is sent when the stream is closed, or in chunks with setChunkedStreamingMode.
   */
  public OutputStream getOutputStream() throws IOException {
    if( !connected && method.equals( "GET" ) ) {
      method = "POST";
    }
    connect();
    if( out == null ) {
      out = (HttpOutputStream)req.getOutputStream();
      if( chunkLength > 0 ) {
        out.chunkMax = chunkLength;
        out.setChunked( true );
      }
    }
    return out;
  }

  /**
   * Sends the request, with the body written so far or none, unless the response is in.
   */
  void exchange() throws IOException {
    connect();
    if( req.state < HttpRequest.ST_RECEIVED ) {
      if( out != null ) {
        out.close();
      } else {
        peer.sendrecv( req, null, HttpPeer.FLAGS_IS_LAST );
      }
    }
  }

  public int getResponseCode() throws IOException {
    try {
      exchange();
    } catch( IOException ioe ) {
      if( req == null || req.status < 0 || !(ioe instanceof HttpException) ) {
        release( true );
        throw ioe;
      }
    }
    if( req.status > 201 ) {
      // Nothing reads an error body, so its connection is dropped.
      release( true );
    }
    responseMessage = req.statusMessage;
    return responseCode = req.status;
  }

  public InputStream getInputStream() throws IOException {
    if( getResponseCode() > 201 ) {
      throw new HttpException( req.status, req.status + " " + req.statusMessage + ": " + url );
    }
    if( in == null ) {
      in = new FilterInputStream( req.getInputStream() ) {
        public void close() throws IOException {
          super.close();
          release( false );
        }
      };
    }
    return in;
  }

  HeaderList getHeaderList() {
    try {
      getResponseCode();
      return req.getHeaderList();
    } catch( IOException ioe ) {
      return new HeaderList();
    }
  }

  public String getHeaderField( String name ) {
    return getHeaderList().getHeaderString( name );
  }

  public String getHeaderField( int n ) {
    HeaderList headers = getHeaderList();
    return n < headers.size() ? headers.getHeaderString( n ) : null;
  }

  public String getHeaderFieldKey( int n ) {
    HeaderList headers = getHeaderList();
    return n < headers.size() ? headers.getHeaderKeyString( n ) : null;
  }

  public Map getHeaderFields() {
    return getHeaderList().getHeaderMap();
  }

  /**
   * Releases the connection once the body is read; it is closed, not kept, when the response
   * closes it (HttpRequest.ST_CLOSE).
   */
  public void requestComplete( HttpPeer peer, HttpRequest req ) {
    // A response that HttpPeer drains before it sends the request again is not the end.
    if( req.state != HttpRequest.ST_RESENDING ) {
      release( false );
    }
  }

  void release( boolean disco ) {
    if( peer != null ) {
      HttpPeer.releaseInstance( peer, disco || req.state != HttpRequest.ST_RECEIVED );
      peer = null;
    }
  }

  public void disconnect() {
    if( req != null ) {
      release( true );
    }
  }

  public boolean usingProxy() {
    return false;
  }
}
