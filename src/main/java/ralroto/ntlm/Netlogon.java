/*
 * Validates NTLM logons against a domain controller through its Netlogon RPC interface, and looks
 * up which domains that controller trusts. connect finds a controller from the
 * "authority.dns.names" list and binds a DCERPC handle. It can then run the challenge exchange
 * that sets the session key and the rolling client credential, and rebind with secure-channel
 * protection. validate and validate0 build an authenticator from that credential, send
 * NetrLogonSamLogon, check the returned authenticator and copy the account data into an
 * NtlmAccount. getDomainTrust and getDomainTrusts keep a timed map of trusted domains, keyed by
 * upper-case names and by "~" for the primary domain. disconnect clears the handle, session key
 * and secure-channel state, and an idle thread guarded by IDLE_LOCK calls it after a period
 * without calls.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.Config;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.util.DES;
import jcifs.util.Encdec;
import jcifs.util.HMACT64;
import jcifs.util.Hexdump;

import ralroto.License;
import ralroto.dcerpc.DcerpcBinding;
import ralroto.dcerpc.DcerpcException;
import ralroto.dcerpc.DcerpcHandle;
import ralroto.dcerpc.SecureChannelDcerpcSecurityProvider;
import ralroto.dcerpc.UnicodeString;
import ralroto.dcerpc.msrpc.MsrpcNetrDsEnumerateDomainTrusts;
import ralroto.dcerpc.msrpc.MsrpcNetrLogonSamLogon;
import ralroto.dcerpc.msrpc.MsrpcNetrServerAuthenticate2;
import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.NetrAuthenticatorX;
import ralroto.dcerpc.msrpc.netlogon;
import ralroto.dcerpc.msrpc.samr;
import ralroto.dns.Dns;
import ralroto.security.Domain;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;
import ralroto.util.Csv;
import ralroto.util.LogStream;
import ralroto.util.SID;
import ralroto.util.UUID;

/**
 * Holds one controller connection together with the credential chain and trust cache tied to it;
 * the properties given to the constructor supply account names, passwords and tuning values.
 */
class Netlogon extends Properties {

    /**
     * Four zero bytes hashed ahead of the two challenges when the session key is derived.
     */
    static final byte[] ZEROS = {0x00, 0x00, 0x00, 0x00};

    // 5 minutes
    static final long DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION = 5L * 60L * 1000L;

    /**
     * Shared by all instances; only used to draw the 8-byte client challenge.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null means not bound; connect, disconnect and the idle thread all test or clear this field.
     */
    DcerpcHandle handle = null;
    /**
     * Name of the last controller bound; connect uses it to pick where to start in the name list,
     * and validate clears it to force a start from the first name.
     */
    String server_name = null;
    /**
     * Resolved address of the bound controller; the secure-channel stage of connect rebinds to
     * this same address.
     */
    String server_ip = null;

    /**
     * Set only after the server credential has been verified; stays null until the challenge
     * exchange in connect completes.
     */
    byte[] sessionKey;
    /**
     * Rolled forward on each logon by validate0, which adds the timestamp and later 1, so it
     * changes state across calls.
     */
    byte[] client_credential;
    byte[] server_credential;

    int userLimit = 0;

    /**
     * Map from upper-case NetBIOS or DNS name, or "~" for the primary domain, to an NtlmDomain;
     * getDomainTrusts returns it as is until trustsCacheExpiration.
     */
    Map trustsCache = null;
    /**
     * Absolute time in epoch milliseconds after which the cached trust map is refreshed.
     */
    long trustsCacheExpiration = 0L;

    /**
     * True once the handle has been replaced by one using SecureChannelDcerpcSecurityProvider;
     * disconnect resets it.
     */
    boolean isSecureChannel = false;
    /**
     * Set by disconnect(true) so the next connect starts with the controller after the one that
     * failed.
     */
    boolean discoInError = false;

    LogStream log;

    /**
     * Derives the 16-byte session key: an MD5 digest of four zero bytes, the 8-byte client
     * challenge and the 8-byte server challenge is fed to HMACT64 keyed with the NT password hash.
     * Both challenges must be at least 8 bytes long.
     */
    static byte[] computeSessionKey(byte[] nTOWFv1, byte[] clientChallenge, byte[] serverChallenge) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(ZEROS, 0, 4);
            md5.update(clientChallenge, 0, 8);
            md5.update(serverChallenge, 0, 8);
            HMACT64 hmac = new HMACT64(nTOWFv1);
            hmac.update(md5.digest());
            return hmac.digest();
        } catch (GeneralSecurityException gse) {
            LogStream log = LogStream.getInstance();
            if (LogStream.level > 0) {
                gse.printStackTrace(log);
            }
            // MD5 is a digest that every Java platform must provide, so this failure is turned
            // into an unchecked exception rather than a checked one.
            throw new RuntimeException("MD5", gse);
        }
    }

    /**
     * Builds an 8-byte credential by double DES. Bytes 0–6 of the session key form the first key
     * and bytes 7–13 the second, and the input is encrypted with the first and the result with the
     * second. The session key needs at least 14 bytes and the input at least 8.
     */
    static byte[] computeNetlogonCredential(byte[] input, byte[] sessionKey) {
        byte[] k1 = new byte[7];
        byte[] k2 = new byte[7];
        System.arraycopy(sessionKey, 0, k1, 0, 7);
        System.arraycopy(sessionKey, 7, k2, 0, 7);
        DES des1 = new DES(k1);
        DES des2 = new DES(k2);
        byte[] output1 = new byte[8];
        byte[] output2 = new byte[8];
        des1.encrypt(input, output1);
        des2.encrypt(output1, output2);
        return output2;
    }

    /**
     * Fills in the NetBIOS name, DNS name or flags of a domain that came back without them,
     * copying from an entry that was seeded from "domain.trust.cache.values". The cache is
     * searched first by the upper-case NetBIOS name, then by the upper-case DNS name. For example,
     * a trust reported with only a DNS name gains its NetBIOS name this way.
     */
    static void mergeNtlmDomainFromCache( NtlmDomain nd, HashMap cache )
                                    throws SecurityProviderException {
        String nname = (String) nd.getProperty( "domain.netbios.name", null );
        String dname = (String) nd.getProperty( "domain.dns.name", null );
        long flags = nd.getPropertyAsLong( "domain.flags", 0L );

        // Nothing to fill when both names are present and the flags are non-zero.
        if( nname != null && dname != null && flags > 0L ) {
            return;
        }

        NtlmDomain cd = null;
        String n = (String) nd.get( "domain.netbios.name" );
        if( n != null ) {
            n = n.toUpperCase();
            cd = (NtlmDomain) cache.get( n );
        }
        if( cd == null ) {
            n = (String) nd.get( "domain.dns.name" );
            if( n != null ) {
                n = n.toUpperCase();
                cd = (NtlmDomain) cache.get( n );
            }
        }
        // No matching cached entry, so the domain is left as reported.
        if( cd == null ) {
            return;
        }

        if( nname == null ) {
            nd.put( "domain.netbios.name", cd.get( "domain.netbios.name" ));
        }
        if( dname == null ) {
            nd.put( "domain.dns.name", cd.get( "domain.dns.name" ));
        }
        if( flags == 0L ) {
            // Falls back to zero flags written in the same "0x" plus 8 hex digit form used
            // elsewhere.
            nd.put( "domain.flags", cd.getProperty( "domain.flags", "0x00000000" ));
        }
    }

    // provide nonstandard pooling mechanism
    static final long IDLE_TIMEOUT_DEFAULT = 20000L;
    /**
     * The upper bound for idleTimeout; validate0 also uses it while an RPC is in progress so the
     * thread cannot fire mid-call.
     */
    static final long IDLE_TIMEOUT_MAX = 3600000L; // 1hr
    /**
     * After the idle thread disconnects it waits this long again, and exits if no new handle has
     * appeared by then.
     */
    static final long IDLE_TIMEOUT_THREAD_EXIT = 300000L; // 5min
    /**
     * Replaced by the "msrpc.tcp.idleTimeout" value when validate0 starts the thread.
     */
    long idleTimeout = IDLE_TIMEOUT_THREAD_EXIT;
    /**
     * Background thread that closes the handle after a quiet period. It waits on IDLE_LOCK until
     * idleTimeExpired, disconnects if a handle is open, then waits another five minutes. It exits
     * when the deadline passes with no handle, or when interrupted.
     */
    class RalrotoIdleTimeoutThread extends Thread {
        /**
         * Absolute deadline in epoch milliseconds; validate0 sets it under IDLE_LOCK right after
         * start, before run can take the lock, so the thread never sees the initial 0.
         */
        long idleTimeExpired = 0L;

        /**
         * The caller must hold IDLE_LOCK, since notify requires it; both callers do. The deadline
         * becomes now + timeout.
         */
        void setTimeout( long timeout ) {
            long ctime = System.currentTimeMillis();
            // if new timeout is less than prev, notify thread we've decremented it
            if( ctime + timeout < idleTimeExpired ) {
                // Wakes the waiting thread so it re-reads the nearer deadline instead of sleeping
                // out the old, longer wait.
                IDLE_LOCK.notify();
            }
            idleTimeExpired = ctime + timeout;
            LogStream log = LogStream.getInstance();
            if (LogStream.level >= 4) {
                log.println("NETLOGON: idleTimeout set to " + timeout);
            }
        }

        public void run() {
            long ctime;

            synchronized( IDLE_LOCK ) {
                for( ;; ) {
                    ctime = System.currentTimeMillis();
                    // With a default of 20000 ms and no calls, the deadline passes 20 s after the
                    // last RPC, the handle is closed, and the deadline moves 300000 ms ahead.
                    if( ctime >= idleTimeExpired ) {
                        if (handle != null) {
                            if (LogStream.level >= 4) {
                                log.println("NETLOGON: idleTimeout thread calling disconnect");
                            }
                            // so we don't pile up a bunch of threads exiting/recreating
                            idleTimeExpired = ctime + IDLE_TIMEOUT_THREAD_EXIT;
                            disconnect( false );
                        } else {
                            if (LogStream.level >= 4) {
                                log.println("NETLOGON: idleTimeout thread exiting");
                            }
                            break;
                        }
                    } else {
                        try {
                            // wait releases IDLE_LOCK, so validate0 can change the deadline
                            // meanwhile; on waking, the loop re-reads the time and the deadline.
                            IDLE_LOCK.wait( idleTimeExpired - ctime );
                        } catch( InterruptedException ie ) {
                            // An interrupt ends the thread; the lock is still held here, as
                            // setTimeout needs.
                            setTimeout( IDLE_TIMEOUT_THREAD_EXIT );
                            break;
                        }
                    }
                }
                // Cleared under the lock so the next validate0 sees null and starts a fresh
                // thread.
                idleThread = null;
            }
        }
    }
    RalrotoIdleTimeoutThread idleThread = null;
    /**
     * Guards idleThread and idleTimeExpired, and is the monitor that the idle thread waits on.
     */
    final Object IDLE_LOCK = new Object();

    /**
     * Registers the "netlogon" interface syntax with DcerpcBinding so later handles can bind to
     * it; nlname is only logged.
     */
    Netlogon( String nlname, Map properties ) {
        super( properties );

        DcerpcBinding.addInterface( "netlogon", netlogon.getSyntax() );

        log = LogStream.getInstance();
        if (LogStream.level >= 4) {
            log.println("NETLOGON: " + nlname);
        }
    }

    /**
     * Stored properties win. Three names have computed fallbacks. "authority.dns.name" connects
     * without a session and returns the controller chosen. "authority.dns.names" asks a temporary
     * NtlmSecurityProvider, which is always disposed. "dns.server.capabilities" has a default.
     */
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        if( containsKey( name )) {
            return get( name );
        }

        if( name.equals( "authority.dns.name" )) {
            try {
                connect( false, false );
                return server_name;
            } catch( IOException ioe ) {
                throw new SecurityProviderException( 0, ioe.getMessage(), ioe );
            }
        } else if( name.equals( "authority.dns.names" )) {
            NtlmSecurityProvider nsp = new NtlmSecurityProvider( this );
            try {
                return nsp.getProperty( name, def );
            } finally {
                nsp.dispose();
            }
        } else if( name.equals( "dns.server.capabilities" )) {
            // Defaults to "0x00000007", which has bit 4 set, so a failed lookup or bind in connect
            // is first retried without the DNS site.
            return "0x" + Hexdump.toHexString( 7L, 8 );
        }
        return def;
    }

    /**
     * Runs up to three stages, each skipped if already done: bind a handle, authenticate a
     * session, and switch to a secure channel. The order matters. The session stage sends over the
     * bound handle, and the secure-channel stage needs sessionKey and the server_ip found in the
     * first stage.
     */
    void connect( boolean useSession, boolean useSecureChannel ) throws IOException, SecurityProviderException {
        if( handle == null ) {
            String hostname = (String) getProperty( "localhost.netbios.name" );
            String acctname = (String) getProperty( "service.acctname" );
            String password = (String) getProperty( "service.password" );
            NtlmPasswordAuthentication serviceAuth = new NtlmPasswordAuthentication( null, acctname, password );

            DcerpcHandle _handle = null;
            String name = null;

            // Repeats only when a no-site retry was chosen; bit 4 is cleared before repeating, so
            // a second failure of the same kind is rethrown instead of looping again.
            for( ;; ) {
                boolean retryNoSites = false;

                String names[] = null;
                try {
                    names = (String[]) getProperty( "authority.dns.names" );
                } catch( SecurityProviderException spe ) {
                    /* if the site capability is set, retry the SRV lookup
                     * with no sites specified in context.
                     */
                    long dcaps = getPropertyAsLong( "dns.server.capabilities", 0L );
                    // Without the site capability bit there is nothing else to try, so the lookup
                    // failure goes to the caller.
                    if(( dcaps & 4L ) != 4L ) {
                        throw spe;
                    }
                    if (LogStream.level >= 2) {
                        if (LogStream.level >= 3) {
                            spe.printStackTrace( log );
                        }
                        log.println("NETLOGON: Failed to retrieve names, retrying SRV lookup with no dns.site");
                    }
                    retryNoSites = true;
                }

                if( names != null ) {
                    // Sets the start index. For names [a, b, c] with server_name "b", si is 1, or
                    // 2 after an error disconnect, so c, a, b are tried. If server_name is not in
                    // the list, ni is 3 and si is 3 or 4, and the modulo below starts at a or b.
                    int si = 0;
                    if( server_name != null ) { // start from the previously used server
                        int ni;
                        for( ni = 0; ni < names.length; ni++ ) {
                            if( names[ni].equalsIgnoreCase( server_name )) {
                                break;
                            }
                        }
                        si = ni;
                        if( discoInError ) { // choose next DC on retry after disconnected in error
                            si = ni + 1;
                            if( si == names.length ) {
                                si = 0;
                            }
                        }
                        // Cleared so server_name is set again only after a successful bind.
                        server_name = null;
                    }

                    Dns dns = Dns.getInstance( this );
                    int ni;
                    for( ni = 0; ni < names.length; ni++ ) {
                        try {
                            // The modulo wraps the rotation, so every name is tried once, starting
                            // at si.
                            name = names[( ni + si ) % names.length];
                            Dns.DnsRecordA dra = (Dns.DnsRecordA) dns.getRecordByName( name, "A" );
                            server_ip = dra.address;

                            String endpoint = "ncacn_ip_tcp:" + server_ip + "[netlogon]";
                            // The named-pipe endpoint goes through jcifs, so its logging is sent
                            // to this log at a level 3 lower.
                            if( getPropertyAsBoolean( "msrpc.useNamedPipe", false )) {
                                endpoint = "ncacn_np:" + server_ip + "[\\PIPE\\NETLOGON]";
                                if (LogStream.level >= 4) {
                                    if (LogStream.level >= 6) {
                                        Config.store( log, "JCIFS PROPERTIES" );
                                    }
                                    jcifs.util.LogStream.setInstance( log );
                                    jcifs.util.LogStream.setLevel( LogStream.level - 3 );
                                }
                            }
                            if (LogStream.level >= 4) {
                                log.println("NETLOGON: Connecting DCERPC handle to " + endpoint + " with identity " + serviceAuth );
                            }

                            _handle = DcerpcHandle.getHandle( this, endpoint, serviceAuth );
                            _handle.bind();
                            // The first successful bind ends the search, leaving name on that
                            // controller.
                            break;
                        } catch( IOException ioe ) {
                            // Earlier failures just move to the next name; only when the last name
                            // fails is it decided whether to rethrow or retry without the site.
                            if( ni + 1 == names.length ) { // last name
                                long dcaps = getPropertyAsLong( "dns.server.capabilities", 0L );
                                if(( dcaps & 4L ) != 4L ) {
                                    throw ioe;
                                }
                                retryNoSites = true;
                            }
                            if (LogStream.level >= 2) {
                                if (LogStream.level >= 3) {
                                    ioe.printStackTrace( log );
                                }
                                if( retryNoSites ) {
                                    log.println("NETLOGON: Failed to connect with any servers, retrying SRV lookup with no dns.site");
                                }
                            }
                        }
                    }
                }

                // Clears bit 4, for example 0x00000007 becomes 0x00000003. The cached name list is
                // removed so the next pass looks the names up again without the site.
                if( retryNoSites ) {
                    long dcaps = getPropertyAsLong( "dns.server.capabilities", 0L );
                    // bitwise turn off DNS_SITE capability
                    setProperty( "dns.server.capabilities", "0x" + Hexdump.toHexString( dcaps & ~4L, 8 ));
                    server_name = null;
                    remove( "authority.dns.names" );
                } else {
                    // Publishes the handle and name only after the loop, so a failed search leaves
                    // the previous state untouched.
                    handle = _handle;
                    server_name = name;
                    discoInError = false;
                    if (LogStream.level >= 3) {
                        log.println("NETLOGON: Bind successful");
                    }
                    break;
                }
            }
        }

        // Runs the challenge exchange only when no session key exists; disconnect clears it, so
        // every new handle gets a fresh one.
        if( useSession && sessionKey == null ) {
            String acctname = (String) getProperty( "service.acctname" );
            String hostname = (String) getProperty( "localhost.netbios.name" );

            byte client_challenge[] = new byte[8];
            RANDOM.nextBytes( client_challenge );

            MsrpcNetrServerReqChallenge rpc1 = new MsrpcNetrServerReqChallenge( server_name, hostname, client_challenge );
            handle.sendrecv( rpc1 );
            // A non-zero status from the server is raised as an SmbException carrying that code.
            if( rpc1.retval != 0 ) {
                throw new SmbException( rpc1.retval, false );
            }

            String password = (String) getProperty( "service.password" );
            byte nTOWFv1[] =  NtlmPasswordAuthentication.nTOWFv1( password );

            // Both sides derive the same key from the account password and the two challenges. The
            // client credential is sent, and the server credential is what the server must return.
            byte _sessionKey[] = computeSessionKey( nTOWFv1, client_challenge, rpc1.server_challenge );
            client_credential = computeNetlogonCredential( client_challenge, _sessionKey );
            server_credential = computeNetlogonCredential( rpc1.server_challenge, _sessionKey );

            // Only the user-name part of "service.acctname" is sent as the account name.
            MsrpcNetrServerAuthenticate2 rpc2 = new MsrpcNetrServerAuthenticate2( server_name, new SecurityPrincipal( acctname ).getUsername(), hostname, client_credential, 0x600FFFFF );

            handle.sendrecv( rpc2 );
            if( rpc2.retval != 0 ) {
                throw new SmbException( rpc2.retval, false );
            }
            // A matching server credential proves the server derived the same key; on a mismatch
            // sessionKey stays null, so the next connect repeats the exchange.
            if( !Arrays.equals( server_credential, rpc2.server_credential )) {
                throw new SecurityProviderException( 0, "NetrServerAuthenticate2 server_credential check failed" );
            }

            sessionKey = _sessionKey;
            if (LogStream.level >= 4) {
                log.println("NETLOGON: Session authenticated");
            }
        }

        // Opens a second handle to the same address, protected by
        // SecureChannelDcerpcSecurityProvider using the session key and the primary domain's
        // names. It expects the session stage to have set sessionKey, as validate0 ensures by
        // requesting both.
        if( useSecureChannel && isSecureChannel == false ) {
            String endpoint = "ncacn_ip_tcp:" + server_ip + "[netlogon]";
            if( getPropertyAsBoolean( "msrpc.useNamedPipe", false )) {
                endpoint = "ncacn_np:" + server_ip + "[\\PIPE\\NETLOGON]";
            }
            String hostname = (String) getProperty( "localhost.netbios.name" );
            String acctname = (String) getProperty( "service.acctname" );
            String password = (String) getProperty( "service.password" );
            NtlmPasswordAuthentication serviceAuth = new NtlmPasswordAuthentication( null, acctname, password );
            DcerpcHandle _handle = DcerpcHandle.getHandle( this, endpoint, serviceAuth );

            // Reads the primary ("~") entry of the trust map; the current, still unprotected
            // handle is open, so getDomainTrusts leaves it connected.
            NtlmDomain _domain = (NtlmDomain) getDomainTrust( "~", 3 );
            if( _domain == null ) {
                throw new SecurityProviderException( 0,
                                "Failed to determine NetBIOS domain name" );
            }

            HashMap _properties = new HashMap();
            _properties.put( "sessionKey", sessionKey );
            _properties.put( "domain.netbios.name", _domain.getProperty( "domain.netbios.name" ));
            _properties.put( "localhost.netbios.name", hostname );
            _properties.put( "domain.dns.name", _domain.getProperty( "domain.dns.name" ));

            _handle.setDcerpcSecurityProvider( new SecureChannelDcerpcSecurityProvider( _properties ));
            _handle.bind();

            // The old handle is closed only after the protected one has bound; a failed close is
            // just logged. The credential chain carries over because it belongs to the session,
            // not the handle.
            try {
                handle.close();
            } catch( IOException ioe ) {
                if (LogStream.level >= 2) {
                    ioe.printStackTrace( log );
                }
            }

            handle = _handle;
            isSecureChannel = true;
            if (LogStream.level >= 4) {
                log.println("NETLOGON: Secure Channel encryption installed");
            }
        }
    }

    /**
     * Nulls the fields before closing, so a concurrent caller sees no handle. Clearing sessionKey
     * and isSecureChannel makes the next connect redo every stage, and inError makes it move to
     * the next controller. If no handle is open nothing changes, not even discoInError.
     */
    void disconnect( boolean inError ) {
        if( handle != null ) {
            if (LogStream.level >= 4) {
                log.println("NETLOGON: disconnect");
            }
            DcerpcHandle tmp = handle;
            handle = null;
            sessionKey = null;
            isSecureChannel = false;
            discoInError = inError;
            try {
                tmp.close();
            } catch( IOException ioe ) {
            }
        }
    }

    /**
     * Builds a trust map from static "domain.trust.cache.values", then overlays what the
     * controller reports. The static format is comma-separated entries "netbios:dns[:0xflags]".
     * For example "DOM:dom.local:0x8" yields one NtlmDomain with flags "0x00000008", stored under
     * "DOM" and "DOM.LOCAL". Static entries are never stored under "~".
     */
    Map getDomainTrusts0( int flags ) throws IOException, SecurityProviderException {
        HashMap ret = new HashMap();

        String values = (String) getProperty( "domain.trust.cache.values", null );
        if( values != null ) {
            String r[] = Csv.parseRow( values, ',', 1 );
            for( int ri = 0; ri < r.length; ri++ ) {
                String e[] = Csv.parseRow( r[ri], ':', 1 );
                if( e.length < 2 ) {
                    throw new SecurityProviderException( 0, "domain.trust.cache.values elements must contain at least <domain.netbios.name>:<domain.dns.name>" );
                }
                NtlmDomain d = new NtlmDomain();
                d.put( "domain.netbios.name", e[0] );
                d.put( "domain.dns.name", e[1] );
                if( e.length > 2 ) {
                    if( e[2].startsWith( "0x" ) == false ) {
                        throw new SecurityProviderException( 0, "domain.flags value must start with 0x" );
                    }
                    // The flags text after "0x" is parsed as hexadecimal; a bad digit raises
                    // NumberFormatException.
                    long f = Long.parseLong( e[2].substring( 2 ), 16 );
                    d.put( "domain.flags", "0x" + Hexdump.toHexString( f, 8 ));
                }
                ret.put( e[0].toUpperCase(), d ); // netbios.name
                ret.put( e[1].toUpperCase(), d ); // dns.name
            }
            if (LogStream.level >= 4) {
                log.println("NETLOGON: Initialized domain trusts cache with values: " + ret);
            }
        }

        // Only SecurityProviderException is caught below; IOExceptions from connecting or the RPC
        // go to getDomainTrusts even when static values exist.
        try {
            connect( false, false );

            MsrpcNetrDsEnumerateDomainTrusts rpc = new MsrpcNetrDsEnumerateDomainTrusts( server_name, flags );
            handle.sendrecv( rpc );
            if( rpc.retval != 0 ) {
                throw new SmbException( rpc.retval, false );
            }

            netlogon.NetrTrustedDomainArray domains = rpc.domains;
            for( int di = 0; di < domains.domain_count; di++ ) {
                NtlmDomain d = new NtlmDomain();
                netlogon.NetrDomainTrust domain = domains.domains[di];

                if( domain.trust_type == 3 ) {
                    /* For this trust type the name reported in
                     * netbios_domain_name is used as the DNS name.
                     */
                    d.put( "domain.dns.name", domain.netbios_domain_name );
                } else {
                    d.put( "domain.netbios.name", domain.netbios_domain_name );
                    d.put( "domain.dns.name", domain.dns_domain_name );
                }
                d.put( "domain.flags", "0x" + Hexdump.toHexString( domain.flags, 8 ));
                d.put( "domain.trust.type", "" + domain.trust_type );
                d.put( "domain.trust.attributes", "0x" + Hexdump.toHexString( domain.trust_attributes, 8 ));
                if( domain.domain_sid != null ) {
                    // Skipped when the domain reports no SID.
                    d.put( "objectSid", new SID( domain.domain_sid, 3, domain.netbios_domain_name, null, false ));
                }
                d.put( "objectGUID", new UUID( domain.domain_guid ));

                // Must run before the names are read back, so the keys below include names filled
                // in from the static entries.
                mergeNtlmDomainFromCache( d, ret );

                // The merged values are written back into the RPC structure so the flag test and
                // keys below use them.
                domain.netbios_domain_name = (String) d.getProperty( "domain.netbios.name", null );
                domain.dns_domain_name = (String) d.getProperty( "domain.dns.name", null );
                // Masks to the low 32 bits because the flags field is an int.
                domain.flags = (int) ( d.getPropertyAsLong( "domain.flags", 0L ) & 0xFFFFFFFFL );

                // An entry with flag bit 8 is stored under "~"; getDomainTrust treats that as the
                // primary domain.
                if(( domain.flags & 8 ) == 8 ) {
                    ret.put( "~", d );
                }
                // Upper-case keys make lookups case-insensitive; a reported domain replaces a
                // static entry stored under the same name.
                if( domain.dns_domain_name != null ) {
                    ret.put( domain.dns_domain_name.toUpperCase(), d );
                }
                if( domain.netbios_domain_name != null ) {
                    ret.put( domain.netbios_domain_name.toUpperCase(), d );
                }
            }
        } catch( SecurityProviderException spe ) {
            // With no static entries there is nothing to fall back on, so the failure is rethrown;
            // otherwise the static map is returned.
            if( ret.size() == 0 ) {
                throw spe;
            } else {
                if (LogStream.level >= 2) {
                    if (LogStream.level >= 3) {
                        spe.printStackTrace( log );
                    } else {
                        log.println("NETLOGON: " + spe.getMessage());
                    }
                    log.println("NETLOGON: Failed to retrieve domain trust info, proceeding with domain.trust.cache.values only ...");
                }
            }
        }

        return ret;
    }

    /**
     * Returns the cached map until it expires, whatever flags are passed. Otherwise it makes up to
     * two attempts, disconnecting after each failure. It caches a successful result for
     * "domain.trust.cache.expiration" ms, or 5 minutes by default. If every attempt fails, a stale
     * cache is returned before the error is thrown.
     */
    Map getDomainTrusts( int flags ) throws IOException, SecurityProviderException {
        if( trustsCache != null ) {
            long currentMillis = System.currentTimeMillis();
            if( trustsCacheExpiration > currentMillis ) {
                if (LogStream.level >= 5) {
                    log.println( "NETLOGON: domain trusts cache info refresh in "
                                    + ( trustsCacheExpiration - currentMillis )
                                    + "ms" );
                }
                return trustsCache;
            }
        }

        // A lookup that had to open its own connection closes it on return; a caller that was
        // already connected keeps it, unless an error disconnected it.
        boolean discoOnReturn = handle == null;
        if (LogStream.level >= 3) {
            log.println( "getDomainTrusts: Retrieving list of domains" );
        }

        IOException e = null;
        int retry;
        try {
            retry = 2;
            // The post-decrement runs the body twice: 2 passes as 1, then 1 passes as 0.
            while( retry-- > 0 ) {
                try {
                    Map ret = getDomainTrusts0( flags );
                    if (LogStream.level >= 4) {
                        log.println("getDomainTrusts: List of domains retrieved successfully: " + ret);
                    }
                    trustsCache = ret;
                    trustsCacheExpiration = System.currentTimeMillis() +
                                     getPropertyAsLong( "domain.trust.cache.expiration",
                                                     DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION );
                    return ret;
                } catch( IOException ioe ) {
                    if (LogStream.level >= 1) {
                        String msg = ioe.getMessage();
                        // A closed pipe is expected after idle disconnects, so it is logged
                        // briefly rather than with a stack trace.
                        if (msg != null && msg.equals("DCERPC pipe is no longer open")) {
                            if (LogStream.level >= 4) {
                                log.println("getDomainTrusts: " + ioe.getMessage());
                            }
                        } else {
                            ioe.printStackTrace( log );
                        }
                    }
                    e = ioe;
                    if( e instanceof DcerpcException || e instanceof NdrException ) {
                        // DCERPC and NDR errors end the loop after this pass instead of retrying.
                        retry = 0;
                    }
                    disconnect( true ); // always disconnect after an error
                }
            }

            if( trustsCache != null ) {
                if (LogStream.level >= 2) {
                    e.printStackTrace( log );
                    log.println("getDomainTrusts: Failed to retrieve domain trust information - using cached data");
                }
                return trustsCache;
            }

            // e is non-null here, since the loop only ends without returning after a catch.
            throw e;
        } finally {
            if( discoOnReturn ) {
                disconnect( false );
            }
        }
    }

    /**
     * Looks up a domain by upper-case name. If it is missing and the primary entry lacks flag bit
     * 4, it asks the domain marked with bit 4, which the log calls the forest root. A separate
     * Netlogon is made for that root and its trusts are merged into the cache. It returns null
     * when the domain is still not found.
     */
    Domain getDomainTrust( String name, int _flags ) throws IOException, SecurityProviderException {
        Map trusts;
        Domain ret;

        trusts = getDomainTrusts( _flags );
        ret = (Domain) trusts.get( name.toUpperCase() );

        if( ret == null ) {
            NtlmDomain domain = (NtlmDomain) trusts.get( "~" );
            if( domain == null ) {
                throw new SecurityProviderException( 0, "Failed to retrieve primary domain trust info" );
            }
            long flags = domain.getPropertyAsLong( "domain.flags", 0L );
            // The primary entry has bit 4, so its own list is already the root's and there is no
            // one else to ask.
            if(( flags & 4L ) != 0 ) {
                if (LogStream.level >= 4) {
                    log.println("getDomainTrust: Domain not found (in forest root data): " + name);
                }
            } else {
                // Ask domain forest root about domain
                String rootDnsName = null;

                // If several entries have bit 4, the last one met in iteration wins.
                Iterator iter = trusts.keySet().iterator();
                while( iter.hasNext() ) {
                    String key = (String) iter.next();
                    domain = (NtlmDomain) trusts.get( key );
                    flags = domain.getPropertyAsLong( "domain.flags", 0L );
                    if(( flags & 4L ) != 0 ) {
                        rootDnsName = (String) domain.getProperty( "domain.dns.name", null );
                    }
                }

                if( rootDnsName == null ) {
                    if (LogStream.level >= 4) {
                        log.println("getDomainTrust: No forest root found in Computer account domain trusts");
                    }
                } else {
                    if (LogStream.level >= 4) {
                        log.println("getDomainTrust: Domain '" + name + "' not found, querying DC in forest root domain '" + rootDnsName + "'");
                    }
                    // The new instance gets only the NETLOGON_KEYS properties, plus "bindstr" set
                    // to the root's DNS name.
                    Map _properties = Properties.getFilteredProperties( this, NtlmSecurityProvider.NETLOGON_KEYS );
                    _properties.put("bindstr", rootDnsName);

                    // The temporary instance has its own cache and handle; since its handle starts
                    // null, its getDomainTrusts disconnects before returning.
                    Netlogon nl = new Netlogon( rootDnsName, _properties );
                    trusts = nl.getDomainTrusts( 3 );

                    if( trusts != null ) {
                        // This instance's entries overwrite the root's under the same key, so "~"
                        // still names the local primary domain. The merged map keeps the original
                        // expiration time.
                        trusts.putAll( trustsCache );
                        trustsCache = trusts;
                    }

                    ret = (Domain) trustsCache.get( name.toUpperCase() );
                }
            }
        }

        if (LogStream.level >= 3 && ret == null) {
            log.println("getDomainTrust: Failed to retrieve trust info for domain: " + name + " flags=0x" + Hexdump.toHexString( _flags, 8 ));
        }

        return ret;
    }

    /**
     * One logon attempt; validate adds the retries. It connects with a session, sends
     * NetrLogonSamLogon with a fresh authenticator, and checks the returned one. It maps the
     * status code, then decrypts the user session key and fills acct.
     */
    void validate0( NtlmResponse resp, byte challenge[], byte userSessionKey[], NtlmAccount acct )
                                    throws IOException, SecurityProviderException {
        // The timeout is raised before connecting and for the duration of the RPC, so the idle
        // thread cannot close the handle between connect and the end of the call.
        synchronized( IDLE_LOCK ) {
            if( idleThread != null ) { // set temporarily high, won't time out during RPC
                idleThread.setTimeout( IDLE_TIMEOUT_MAX );
            }
        }
        connect( true, getPropertyAsBoolean( "netlogon.useSecureChannel", true ));

        // The authenticator adds the current time in seconds to the low 32 bits of the credential,
        // which wrap on overflow, and encrypts the result. For example, a stored value of 0x10 and
        // a timestamp of 1000 give 0x10 + 1000 before DES.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);
        Encdec.enc_uint32le( Encdec.dec_uint32le( client_credential, 0 ) + timestamp, client_credential, 0 );
        byte cred[] = computeNetlogonCredential( client_credential, sessionKey );

        netlogon.NetrSamInfo2 samInfo2 = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon rpc1 = new MsrpcNetrLogonSamLogon( server_name, (String) getProperty( "localhost.netbios.name" ), new NetrAuthenticatorX( cred, timestamp ), resp.domain, resp.username, challenge, resp.ntResponse, resp.lmResponse, 3, samInfo2 );

        handle.sendrecv( rpc1 );
        // The idle thread is created lazily after the first completed call.
        // "msrpc.tcp.idleTimeout" (default 20000 ms) above one hour or negative becomes one hour,
        // and 0 starts no thread.
        synchronized( IDLE_LOCK ) {
            // chances are this is first sendrecv, so initialize timeout stuff
            if( idleThread == null ) {
                idleTimeout = getPropertyAsLong( "msrpc.tcp.idleTimeout", IDLE_TIMEOUT_DEFAULT );
                if( idleTimeout > IDLE_TIMEOUT_MAX || idleTimeout < 0L ) {
                    idleTimeout = IDLE_TIMEOUT_MAX;
                }
                if( idleTimeout > 0L ) {
                    idleThread = new RalrotoIdleTimeoutThread();
                    idleThread.start();
                }
            }
            // Restores the normal quiet period now that the RPC is over.
            if( idleThread != null ) { // sendrecv was last op, set next timeout normal
                idleThread.setTimeout( idleTimeout );
            }
        }

        // The server must return the credential plus 1 encrypted with the session key, and the
        // stored credential keeps that value for the next call. The check comes before the status,
        // so failed logons also verify the chain, and a mismatch raises code 3, which validate
        // retries.
        Encdec.enc_uint32le( Encdec.dec_uint32le( client_credential, 0 ) + 1, client_credential, 0 );
        cred = computeNetlogonCredential( client_credential, sessionKey );
        if( Arrays.equals( cred, rpc1.return_authenticator.cred ) == false ) {
            throw new SecurityProviderException( 3, "NetrLogonSamLogon return authenticator check failed" );
        }

        // Unknown account maps to code 1. Wrong password and the restriction statuses below map to
        // code 2, which validate neither logs nor retries. Any other non-zero status becomes an
        // SmbException.
        switch( rpc1.retval ) {
            case 0:
                break;
            case 0xC0000064: // STATUS_NO_SUCH_USER
                throw new SecurityProviderException( 1, "The account is not found: " + resp.domain + "\\" + resp.username );
            case 0xC000006A: // STATUS_WRONG_PASSWORD
                throw new SecurityProviderException( 2, "The supplied credentials are invalid: " + resp.domain + "\\" + resp.username );
            case 0xC000006F: // STATUS_INVALID_LOGON_HOURS
            case 0xC0000071: // STATUS_PASSWORD_EXPIRED
            case 0xC0000072: // STATUS_ACCOUNT_DISABLED
            case 0xC0000234: // STATUS_ACCOUNT_LOCKED_OUT
                SmbException se = new SmbException( rpc1.retval, false );
                throw new SecurityProviderException( 2, se.getMessage() + ": " + resp.domain + "\\" + resp.username );
            default:
                throw new SmbException( rpc1.retval, false );
        }

        try {
            // Any failure here is rethrown as an IOException, so validate treats it like a
            // transport error and may retry.
            License.check( resp.domain + "\\" + resp.username, 0 );
        } catch( Exception e ) {
            e.printStackTrace( log );
            IOException ioe = new IOException( e.getMessage() );
            ioe.initCause( e );
            throw ioe;
        }

        // RC4 with the session key decrypts the 16 encrypted bytes into the caller's buffer, which
        // must hold at least 16 bytes.
        System.arraycopy( samInfo2.key.key, 0, userSessionKey, 0, 16 );
        try {
            Cipher rc4 = Cipher.getInstance( "RC4" );
            rc4.init( Cipher.DECRYPT_MODE, new SecretKeySpec( sessionKey, "RC4" ));
            rc4.update( samInfo2.key.key, 0, 16, userSessionKey, 0 );
        } catch( GeneralSecurityException gse ) {
            throw new SecurityProviderException( 0, "Failed to decrypt userSessionKey key", gse );
        }

        if( acct != null ) {
            String domainName = new UnicodeString( samInfo2.domain, false ).toString();
            // Resolving the logon domain through the trust map supplies its DNS name; when that
            // fails, only the upper-case NetBIOS name is set.
            NtlmDomain acctDomain = (NtlmDomain) getDomainTrust( domainName, 3 );
            if( acctDomain != null ) {
                acct.put( "domain.dns.name", acctDomain.get( "domain.dns.name" ));
                acct.put( "domain.netbios.name", acctDomain.get( "domain.netbios.name" ));
            } else {
                if (LogStream.level >= 3) {
                    log.println("Failed to retrieve account domain, not setting domain.dns.name in NtlmAccount");
                }
                acct.put( "domain.netbios.name", domainName.toUpperCase() );
            }
            // Group RIDs are made into full SIDs by appending them to this domain SID, while extra
            // SIDs are taken whole; the map sends each SID to itself.
            SID domainSid = new SID( samInfo2.logon_domain, 3, domainName, null, false );

            samr.SamrRidWithAttributeArray sids = samInfo2.groups;
            HashMap groups = new HashMap();
            for( int si = 0; si < sids.count; si++ ) {
                SID sid = new SID( domainSid, sids.rids[si].rid );
                groups.put( sid, sid );
            }
            for( int si = 0; si < samInfo2.sid_count; si++ ) {
                SID sid = new SID( samInfo2.extra_sids[si].sid, 0, null, null, false );
                groups.put( sid, sid );
            }
            if (LogStream.level >= 4) {
                log.println("NETLOGON: NetrSamInfo2 groups count: " + groups.size());
            }
            acct.put( "tokenGroups", groups );

            acct.put( "sAMAccountName", new UnicodeString( samInfo2.account_name, false ).toString() );
            // The user's SID is the domain SID followed by the returned RID.
            acct.put( "objectSid", new SID( domainSid, samInfo2.rid ));
            acct.put( "userAccountControl", "0x" + Hexdump.toHexString( samInfo2.acct_flags, 8 ) );
            // Optional strings are copied only when the server returned a buffer for them.
            if( samInfo2.full_name != null && samInfo2.full_name.buffer != null ) {
                acct.put( "displayName", new UnicodeString( samInfo2.full_name, false ).toString() );
            }

            if( samInfo2.home_directory != null && samInfo2.home_directory.buffer != null ) {
                acct.put( "homeDirectory", new UnicodeString( samInfo2.home_directory, false ).toString() );
            }
            if( samInfo2.home_drive != null && samInfo2.home_drive.buffer != null ) {
                acct.put( "homeDrive", new UnicodeString( samInfo2.home_drive, false ).toString() );
            }
        }
    }

    /**
     * Works out the challenge the server should check, then calls validate0 up to twice. Only a
     * return-authenticator mismatch (code 3) or an IOException leads to a second try, each after
     * an error disconnect. The last error is rethrown.
     */
    void validate( NtlmResponse resp, byte userSessionKey[], NtlmAccount acct ) throws IOException, SecurityProviderException {
        Exception e = null;
        int retry = 2;

        byte challenge[] = resp.challenge;

        // NTLM2 session security (its negotiate flag with a 24-byte NT response) validates against
        // MD5(sessionNonce), a 16-byte value, rather than the raw server challenge.
        if(( resp.flags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 &&
                    resp.ntResponse.length == 24 ) {
            try {
                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                md5.update( resp.sessionNonce );
                challenge = md5.digest(); // 16 bytes
            } catch( GeneralSecurityException gse ) {
                throw new SecurityProviderException( 0, "Failed to compute NTLM2 serverChallenge", gse );
            }
        }

        while( retry-- > 0 ) {
            try {
                validate0( resp, challenge, userSessionKey, acct );

                // fixup session key
                if(( resp.flags & NtlmConstants.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY ) != 0 &&
                        resp.ntResponse.length == 24 ) {
                    HMACT64 hmac = new HMACT64( userSessionKey );
                    hmac.update( resp.sessionNonce );
                    System.arraycopy( hmac.digest(), 0, userSessionKey, 0, userSessionKey.length );
                }

                return;
            } catch( SecurityProviderException spe ) {
                // Codes 1 and 2 are ordinary logon refusals, so they are not logged.
                if( spe.getCode() != 1 &&
                                spe.getCode() != 2 ) {
                    if (LogStream.level >= 1) {
                        spe.printStackTrace( log );
                    }
                }
                // Any code other than 3 goes straight to the caller, without the disconnect below.
                if( spe.getCode() != 3 ) {
                    throw spe;
                }
                e = spe;
            } catch( IOException ioe ) {
                // A busy pipe clears server_name, so the reconnect starts from the first name
                // rather than just after this controller.
                if( "All pipe instances are busy.".equals( ioe.getMessage() ))  {
                    server_name = null;
                }
                if (LogStream.level >= 1) {
                    if( "DCERPC pipe is no longer open".equals( ioe.getMessage() ) ||
                            "All pipe instances are busy.".equals( ioe.getMessage() )) {
                        if (LogStream.level >= 4) {
                            log.println( "NETLOGON: " + ioe.getMessage() );
                        }
                    } else {
                        ioe.printStackTrace( log );
                    }
                }
                e = ioe;
                // DCERPC and NDR errors are not retried.
                if( e instanceof DcerpcException || e instanceof NdrException ) {
                    retry = 0;
                }
            }
            // Forces the next attempt to reconnect, re-authenticate with a new session key and
            // move to the next controller.
            disconnect( true );
        }

        // e holds the last failure, since the loop only ends here after a catch.
        if( e instanceof SecurityProviderException ) {
            throw (SecurityProviderException) e;
        } else {
            throw (IOException) e;
        }
    }
}
