/*
 * Manages one pooled HTTP or HTTPS connection to a protocol, host and port, and drives requests
 * over it. acquireInstance finds or creates a peer keyed by its own property map and marks it in
 * use. releaseInstance either keeps the peer pooled with its socket open or disconnects it.
 * sendrecv calls send and then recv in a loop, answering NTLM 401 challenges and 301/302 redirects
 * by resetting the request and resending on the same or a new socket. connect opens the socket and
 * streams lazily, and the cookies and close flag that recv learns carry over to later sends on the
 * same peer.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import jcifs.util.Base64;

import ralroto.dns.Dns;
import ralroto.io.ByteBuffer;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;

class HttpPeer extends Properties {

  /**
   * The constructor passes this key list, with the caller's map, to getFilteredProperties; that
   * result plus the URL entries from setURL make up the peer's properties.
   */
  static final String HTTP_PEER_KEYS[] = {
    "domain.dns.name",
    "http.redirect.limit",
    "dns.servers",
    "dns.records.path",
    "dns.cache.ttl",
    "dns.site",
    "dns.jndifactory.classname",
    "service.acctname",
    "service.password",
    "http.tls.sslsocketfactory.classname",
    "ntlmssp.flags"
  };

  /**
   * Bit flags for send: IS_CHUNKED sets Transfer-Encoding: chunked on the first block, and IS_LAST
   * marks the final block; without IS_CHUNKED, IS_LAST also sets Content-Length from the body.
   */
  static final int FLAGS_NO_WAIT = 0x0001;
  static final int FLAGS_IS_CHUNKED = 0x0002;
  static final int FLAGS_IS_LAST = 0x0004;

  /**
   * dispose disconnects any HttpPeer value handed to it and ignores other values.
   */
  static class HttpPeerPool<K, V> extends CacheMap<K, V> {
    public HttpPeerPool( long expiration, long period ) {
      super( "HttpPeerPool", expiration, period );
    }
    @Override
    protected void dispose( V val ) {
      if( val instanceof HttpPeer ) {
        HttpPeer peer = (HttpPeer)val;
        peer.disconnect();
      }
    }
  }

  /**
   * Shared by all threads, and every access below is made under synchronized(peers); the two
   * numbers are the expiration and period passed to CacheMap.
   */
  static HttpPeerPool<Map, HttpPeer> peers = new HttpPeerPool<Map, HttpPeer>( 300, 60 );

  /**
   * A fresh peer is built as the lookup key. If no equal peer is pooled, the fresh one is pooled
   * and returned. If an idle equal peer exists, it is reused with its open socket. If the equal
   * peer is busy, the fresh one is returned unpooled, so releaseInstance later disconnects it
   * instead of keeping it.
   */
  static HttpPeer acquireInstance( Map properties, URL url ) throws HttpException {
    HttpPeer peer;
    synchronized( peers ) {
      HttpPeer newPeer = new HttpPeer( properties, url );
      HttpPeer existingPeer = peers.get( newPeer );
      if( existingPeer == null ) {
        peers.put( newPeer, newPeer );
      } else if( ! existingPeer.isAcquired ) {
        newPeer = existingPeer;
      }
      // Clears the stream wrappers and close flag left by the previous user; an open socket stays
      // open.
      newPeer.reset();
      newPeer.isAcquired = true;
      peer = newPeer;
    }
    return peer;
  }

  /**
   * When disco is false, a pooled peer with a live socket is kept for reuse and returned early. A
   * pooled peer being disconnected, or without a socket, is removed. A peer that is not the pooled
   * instance for its key is always disconnected.
   */
  static void releaseInstance( HttpPeer peer, boolean disco ) {
    synchronized( peers ) {
      peer.isAcquired = false;
      // Identity, not equality: an unpooled peer equal to the pooled one must not evict it.
      if( peers.get( peer ) == peer ) {
        if( disco || peer.socket == null ) {
          peers.remove( peer );
        } else {
          return;
        }
      }
      peer.disconnect();
    }
  }

  /**
   * Changed only under the pool lock, so an acquired peer is not handed out a second time.
   */
  boolean isAcquired = false;
  Socket socket = null;
  OutputStream outputStream = null;
  InputStream inputStream = null;
  HttpOutputStream httpOutputStream = null;
  HttpInputStream httpInputStream = null;
  CookieList cookieList = null;
  /**
   * Set by recv from the response; makes send refuse to start another request on this connection.
   */
  boolean connectionClose = false;
  // Kept out of the map: the peer is its own pool key and must still equal a fresh peer.
  String ipaddress = null;
  LogStream log;

  /**
   * The HttpException thrown here only wraps a failure to build the URL for the level-4 log line.
   */
  HttpPeer( Map properties, URL url ) throws HttpException {
    super( getFilteredProperties( properties, HTTP_PEER_KEYS ) );
    setURL( url );
    log = LogStream.getInstance();
    if( LogStream.level >= 4 ) {
      try {
        log.println( "HttpPeer(" + getURL( null ) + ")" );
      } catch( MalformedURLException mue ) {
        throw new HttpException( 0, mue.getMessage(), mue );
      }
    }

  }

  /**
   * Stores the target as strings under http.proto, http.host and http.port. A URL without a port
   * (getPort returns -1) gets 443 for https and 80 otherwise.
   */
  void setURL( URL url ) {
    String proto = url.getProtocol().toLowerCase();
    String host = url.getHost().toLowerCase();
    int port = url.getPort();
    if( port < 1 )
      port = proto.equals( "https" ) ? 443 : 80;
    put( "http.proto", proto );
    put( "http.host", host );
    put( "http.port", "" + port );
  }

  URL getURL( String path ) throws MalformedURLException {
    String proto = ((String)get( "http.proto" )).toLowerCase();
    String host = ((String)get( "http.host" )).toLowerCase();
    int port = Integer.parseInt( (String)get( "http.port" ) );
    String urlstr = proto + "://" + host;
    if( (proto.equals( "http" ) && port != 80) || (proto.equals( "https" ) && port != 443) )
      urlstr += ":" + port;
    if( path != null ) {
      path = path.trim();
      if( path.length() == 0 )
        path = null;
    }
    if( path != null )
      urlstr += (path.charAt( 0 ) == '/' ? "" : "/") + path;
    else urlstr += "/";
    return new URL( urlstr );
  }

  /**
   * Opens a socket only when none is open. The host is resolved to A records through Dns, and each
   * address is tried once in turn, starting from the one that last connected. The first success
   * keeps its streams; when attempts fail, the last exception is logged and thrown.
   */
  void connect() throws IOException {

    if( socket != null ) {
      return;
    }

    String proto = ((String)get( "http.proto" )).toLowerCase();
    String host = ((String)get( "http.host" )).toLowerCase();
    int port = Integer.parseInt( (String)get( "http.port" ) );
    String ipaddress = this.ipaddress;
    Dns dns = Dns.getInstance( this );
    Dns.DnsRecordA dr[] = (Dns.DnsRecordA[])dns.getRecordsByName( host, "A" );

    IOException ioe = null;

    int si = 0;
    // Finds the index of the remembered address; if it is no longer among the records, si ends at
    // dr.length and the modulo below starts from record 0. The field is cleared first so it stays
    // null unless an attempt succeeds.
    if( ipaddress != null ) {
      this.ipaddress = null;
      for( si = 0; si < dr.length && !ipaddress.equals( dr[si].address ); si++ )
        ;
    }

    for( int di = 0; di < dr.length; di++ ) {

      // Example: with 3 records and si 2, the addresses are tried in the order 2, 0, 1.
      ipaddress = dr[(si + di) % dr.length].address;
      try {

        if( proto.equals( "http" ) ) {
          socket = new Socket( ipaddress, port );
        } else if( proto.equals( "https" ) ) {
          SSLSocketFactory ssf = null;
          // A custom factory class must offer a static no-argument getDefault. Its reflection
          // errors are wrapped below as IOException, and the next address is tried; a null result
          // falls back to the platform default.
          String htsc = (String)getProperty( "http.tls.sslsocketfactory.classname", null );
          if( htsc != null ) {
            if( LogStream.level >= 4 )
              log.println( "HttpPeer: Using custom SSLSocketFactory: " + htsc );
            Method m = Class.forName( htsc ).getDeclaredMethod( "getDefault" );
            ssf = (SSLSocketFactory)m.invoke( null );
          }
          if( ssf == null ) {
            ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
          }
          socket = ssf.createSocket( ipaddress, port );
        } else {
          throw new IOException( "Protocol not supported: " + proto );
        }

        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        // The new streams make any wrappers built on an earlier socket stale.
        reset();
        this.ipaddress = ipaddress;
        return;

      } catch( IOException connectIoe ) {
        ioe = connectIoe;
      } catch( Exception e ) {
        ioe = new IOException( e.getMessage() );
        ioe.initCause( e );
      }

    }

    if( LogStream.level >= 1 ) {
      ioe.printStackTrace( log );
    }
    throw ioe;
  }

  int getLocalPort() {
    // Returns -1 when not connected.
    return socket == null ? -1 : socket.getLocalPort();
  }

  void reset() {
    httpOutputStream = null;
    httpInputStream = null;
    connectionClose = false;
  }

  /**
   * Closes the streams and socket, ignoring close errors, and always ends with socket null so the
   * next stream request reconnects. The peer stays in the pool; releaseInstance decides that.
   */
  void disconnect() {
    if( socket == null ) {
      return;
    }
    try {
      if( outputStream != null ) {
        outputStream.close();
      }
      if( inputStream != null ) {
        inputStream.close();
      }
    } catch( IOException ioe ) {
      // ignore
    } finally {
      outputStream = null;
      inputStream = null;
      try {
        socket.close();
      } catch( IOException ioe ) {
        // ignore
      } finally {
        socket = null;
        remove( "http.host.address" );
        reset();
      }
    }
  }

  /**
   * Connects on demand and wraps the raw stream once, returning the same wrapper until reset or
   * disconnect clears it.
   */
  HttpOutputStream getHttpOutputStream() throws IOException {
    if( socket == null ) {
      connect();
    }
    if( httpOutputStream == null ) {
      httpOutputStream = new HttpOutputStream( outputStream );
    }
    return httpOutputStream;
  }

  /**
   * Same lazy connect and caching as getHttpOutputStream, for the response side.
   */
  HttpInputStream getHttpInputStream() throws IOException {
    if( socket == null ) {
      connect();
    }
    if( httpInputStream == null ) {
      httpInputStream = new HttpInputStream( inputStream );
    }
    return httpInputStream;
  }

  /**
   * Writes one block of a request. In ST_START or ST_RESENDING it adds the default and peer
   * headers, writes the request line, headers and body, then moves to ST_SENT if FLAGS_IS_LAST is
   * set and to ST_SENDING otherwise. Later calls in ST_SENDING write only body bytes to the raw
   * stream, and the last of them moves to ST_STREAMED, which tells sendrecv the body cannot be
   * replayed.
   */
  void send( HttpRequest req, ByteBuffer body, int flags ) throws IOException {
    if( socket == null ) {
      connect();
    }
    if( req.state < HttpRequest.ST_SENDING ) {
      if( connectionClose ) {
        throw new IOException( "Connect is set to close" );
      }
      HeaderList headerList = req.getHeaderList();
      if( headerList.getHeader( "User-Agent" ) == null ) {
        headerList.set( "User-Agent", "Java/" + System.getProperty( "java.version" ) + " Ralroto/1.1" );
      }
      String host = (String)get( "http.host" );
      int port = Integer.parseInt( (String)get( "http.port" ) );
      // The port is left out only when it is 80, so https on port 443 sends "host:443".
      headerList.set( "Host", host + (port == 80 ? "" : ":" + port) );
      if( headerList.getHeader( "Connection" ) == null ) {
        headerList.append( "Connection", "keep-alive" );
      }
      if( cookieList != null ) {
        try {
          // The cookies come from the Set-Cookie headers that recv collected on this peer, so they
          // follow the connection, not the request.
          String cookie = cookieList.getCookieHeader( req.getUri(), CookieList.EXCLUDES_REQUEST );
          if( cookie != null ) {
            headerList.append( "Cookie", cookie );
          }
        } catch( CookieException ce ) {
          throw new HttpException( 0, "Failed to build Cookie header", ce );
        }
      }
      if( body != null ) {
        if( (flags & HttpPeer.FLAGS_IS_CHUNKED) == HttpPeer.FLAGS_IS_CHUNKED ) {
          headerList.set( "Transfer-Encoding", "chunked" );
        } else if( (flags & HttpPeer.FLAGS_IS_LAST) == HttpPeer.FLAGS_IS_LAST ) {
          headerList.set( "Content-Length", "" + body.getLength() );
        }
      }
      HttpOutputStream out = new HttpOutputStream( outputStream );
      req.write( out );
      if( body != null ) {
        body.write( out, body.getIndex(), false );
      }
      out.close();
      req.state = (flags & HttpPeer.FLAGS_IS_LAST) == 0 ? HttpRequest.ST_SENDING : HttpRequest.ST_SENT;
    } else if( req.state < HttpRequest.ST_SENT ) {
      if( body != null ) {
        body.write( outputStream, body.getIndex(), false );
      }
      req.state = (flags & HttpPeer.FLAGS_IS_LAST) == 0 ? HttpRequest.ST_SENDING : HttpRequest.ST_STREAMED;
    }
    outputStream.flush();
  }

  void recv( HttpRequest req ) throws IOException {
    // Does nothing until the body is finished (state above ST_SENDING), so a send without
    // FLAGS_IS_LAST leaves status at -1.
    if( socket != null && req.state > HttpRequest.ST_SENDING ) {
      HttpInputStream in = getHttpInputStream();
      req.state = HttpRequest.ST_RECEIVING;
      req.read( in );
      Iterator iter = req.getHeaderList().iterator();
      while( iter.hasNext() ) {
        HeaderList.Header header = (HeaderList.Header)iter.next();
        if( header.key != null && header.key.equalsIgnoreCase( "Set-Cookie" ) ) {
          try {
            if( cookieList == null ) {
              cookieList = new CookieList();
            }
            cookieList.addAll( HeaderList.toAsciiString( header.val ) );
          } catch( CookieException ce ) {
            throw new HttpException( 0, "Failed to parse Set-Cookie header", ce );
          }
        }
      }
      // A close response makes the next send on this peer throw. An HTTP/1.0 server closes
      // unless it says keep-alive.
      connectionClose = req.getHeaderList().getHeaderString( "Connection", "close", true ) != null ||
          req.version.equals( "HTTP/1.0" ) && req.getHeaderList().getHeaderString( "Connection", "keep-alive", true ) == null;
      req.state = connectionClose ? HttpRequest.ST_CLOSE : HttpRequest.ST_RECEIVED;
    }
  }

  /**
   * Loops send then recv until no retry is needed. A 401 with an NTLM challenge runs another
   * handshake step; the fourth such 401 throws. A 301 or 302 with a Location header is followed up
   * to http.redirect.limit times (5 by default; 0 turns redirects off). Either retry is refused
   * once the body was streamed in more than one block.
   */
  void sendrecv( HttpRequest req, ByteBuffer content, int flags ) throws IOException {
    SecurityProvider provider = null;
    boolean again = false;
    int nlimit = 3;
    int rlimit = 5;
    String hrl = (String)get( "http.redirect.limit" );
    if( hrl != null ) {
      rlimit = Integer.parseInt( hrl );
    }
    boolean followRedirects = rlimit > 0;
    boolean isStreamed = false;
    do {
      again = false;
      send( req, content, flags );
      if( LogStream.level >= 4 ) {
        log.println( "HttpPeer: state=" + HttpRequest.stateNames[req.state] );
      }
      isStreamed = req.state == HttpRequest.ST_STREAMED;
      recv( req );
      if( LogStream.level >= 4 ) {
        log.println( "HttpPeer: state=" + HttpRequest.stateNames[req.state] + " status=" + req.status );
      }
      if( req.status == 401 ) {
        if( isStreamed ) {
          throw new HttpRetryException( req.status, req.statusMessage + ": Cannot automatically handle " + req.status + " after streaming more than one block" );
        }
        if( nlimit-- == 0 ) {
          throw new HttpException( req.status, "Too many requests in NTLMSSP handshake" );
        }
        String mech = "NTLM";
        byte token[] = req.getHeaderList().getHeaderBytesBase64( "WWW-Authenticate", mech, true );
        // Precedence reads this as (token == null) || (empty && provider != null). No NTLM
        // challenge, or an empty one after the handshake began, ends the loop because again is
        // false, and the 401 is then thrown below. An empty challenge with no provider yet starts
        // the handshake.
        if( token == null || token.length == 0 && provider != null ) {
          continue;
        }
        if( token.length != 0 && req.getHeaderList().getHeaderString( "Connection", "close", true ) != null )
          throw new IOException( "NTLM requires keep-alive" );
        if( provider == null ) {
          // Default NTLMSSP flags are applied only when the caller gave none, and are set before
          // the provider is created with this peer.
          if( !containsKey( "ntlmssp.flags" ) ) {
            try {
              setProperty( "ntlmssp.flags", "0xa0088207" );
            } catch( SecurityProviderException spe ) {
              throw new IOException( "Failed to set ntlmssp.flags: " + spe.getMessage() );
            }
          }
          provider = new NtlmSecurityProvider( this );
        }
        try {
          token = provider.initSecContext( token, 0, token.length );
        } catch( SecurityProviderException spe ) {
          throw new HttpException( req.status, req.statusMessage, spe );
        }
        req.state = HttpRequest.ST_RESENDING;
        // The rest of the 401 body is read and discarded so the next response starts at a fresh
        // status line on the kept-alive socket.
        req.getInputStream().skip( Integer.MAX_VALUE ); // fast-forward
        // req.reset restores the headers captured at the first write, so the Authorization header
        // appended below replaces the previous round's instead of piling up.
        req.reset();
        reset();
        if( token.length > 0 ) {
          req.getHeaderList().append( "Authorization", mech + ' ' + Base64.encode( token ) );
        }
        again = true;
      } else if( followRedirects && (req.status == 301 || req.status == 302) ) {
        if( isStreamed ) {
          throw new HttpRetryException( req.status, req.statusMessage + ": Cannot automatically handle " + req.status + " after streaming more than one block" );
        }
        if( rlimit-- == 0 ) {
          throw new HttpException( req.status, "Too many redirects" );
        }
        // Handle redirects
        String location = req.getHeaderList().getHeaderString( "Location" );
        if( location != null ) {
          if( LogStream.level >= 4 ) {
            log.println( "HttpPeer: " + req.status + " redirect to " + location );
          }
          // The old URL is built from the stored target and the request path, so a relative
          // Location resolves against it.
          URL ourl = getURL( req.getUri() );
          URL nurl = new URL( ourl, location );
          // Same scheme and authority keeps the socket, unless the response closes it, and drains
          // the body. Otherwise the socket is closed and setURL below makes send connect to the
          // new host.
          if( ourl.getAuthority().equals( nurl.getAuthority() ) && ourl.getProtocol().equals( nurl.getProtocol() ) && req.state != HttpRequest.ST_CLOSE ) {
            // same host and protocol
            // discard the response stream
            req.state = HttpRequest.ST_RESENDING;
            req.getInputStream().close();
          } else {
            // different host or protocol
            disconnect();
          }
          // The path, query and fragment of the new URL become the request URI, while the scheme
          // and host go to setURL.
          String path, query, ref, uri;
          path = nurl.getPath();
          query = nurl.getQuery();
          ref = nurl.getRef();
          uri = path;
          if( query != null ) {
            uri += "?" + query;
          }
          if( ref != null ) {
            uri += "#" + ref;
          }
          setURL( nurl );
          req.reset();
          req.setUri( uri );
          reset();
          // A redirect gives the new target 2 more NTLM 401 rounds before the handshake limit
          // throws.
          nlimit = 2;
          again = true;
        }
      }
    } while( again );
    // 200 and 201 pass, as does -1 when recv read nothing; any code above 201, including a 3xx
    // that is not followed, is thrown.
    if( req.status > 201 ) {
      throw new HttpException( req.status, req.statusMessage );
    }
  }
}
