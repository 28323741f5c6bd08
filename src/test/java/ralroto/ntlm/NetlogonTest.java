package ralroto.ntlm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbException;

import ralroto.security.SecurityProviderException;
import ralroto.util.SID;

/**
 * Against the domain controller that stubs/dc.sh starts.
 */
public class NetlogonTest {

    static HashMap settings() {
        HashMap p = new HashMap();
        p.put( "domain.dns.name", "example.test" );
        p.put( "dns.servers", "127.0.0.1" );
        p.put( "service.acctname", "WS1$" );
        p.put( "service.password", "WS1-Machine-Pass1!" );
        p.put( "localhost.netbios.name", "WS1" );
        return p;
    }

    @Test
    public void secureChannelAndDomainTrusts() throws Exception {
        HashMap p = settings();
        p.put( "domain.trust.cache.values", "OTHER:other.test:0x20" );
        Netlogon nl = new Netlogon( "test", p );
        nl.connect( true, true );
        assertTrue( nl.isSecureChannel );
        assertEquals( "dc1.example.test", nl.getProperty( "authority.dns.name" ));
        NtlmDomain d = (NtlmDomain)nl.getDomainTrust( "EXAMPLE", 3 );
        assertSame( d, nl.getDomainTrust( "example.test", 3 ));
        assertEquals( "example.test", d.get( "domain.dns.name" ));
        assertEquals( "0x0000001D", d.get( "domain.flags" ));
        assertTrue( d.get( "objectSid" ).toString().startsWith( "S-1-5-21-" ));
        assertEquals( "0x00000020", nl.getDomainTrust( "other.test", 3 ).get( "domain.flags" ));
        assertNull( nl.getDomainTrust( "NOSUCH", 3 ));
        Map trusts = nl.trustsCache;
        nl.getDomainTrust( "EXAMPLE", 3 );
        assertSame( trusts, nl.trustsCache );
        nl.disconnect( false );
        assertNull( nl.handle );
    }

    @Test
    public void siteNamedPipeAndWrongPassword() throws Exception {
        HashMap p = settings();
        p.put( "dns.site", "Default-First-Site-Name" );
        p.put( "msrpc.useNamedPipe", "true" );
        Netlogon nl = new Netlogon( "pipe", p );
        nl.connect( true, true );
        assertEquals( "dc1.example.test", nl.server_name );
        nl.disconnect( false );

        p = settings();
        p.put( "dns.site", "NoSuchSite" );
        p.put( "service.password", "wrong" );
        nl = new Netlogon( "wrong", p );
        try {
            nl.connect( true, false );
            fail();
        } catch( SmbException se ) {
            assertEquals( NtStatus.NT_STATUS_ACCESS_DENIED, se.getNtStatus());
        }
        assertEquals( "0x00000003", nl.get( "dns.server.capabilities" ));
        nl.disconnect( true );
    }

    @Test
    public void reconnectsToNextDcAfterError() throws Exception {
        File f = File.createTempFile( "dns", ".txt" );
        f.deleteOnExit();
        FileWriter w = new FileWriter( f );
        w.write( "_ldap._tcp.dc._msdcs.example.test SRV 0 100 389 dc1.example.test\n" +
                "_ldap._tcp.dc._msdcs.example.test SRV 0 100 389 dc2.example.test\n" +
                "dc1.example.test A 127.0.0.2\ndc2.example.test A 127.0.0.1\n" );
        w.close();
        HashMap p = settings();
        p.put( "dns.records.path", f.getPath() );
        Netlogon nl = new Netlogon( "two", p );
        nl.connect( true, false );
        assertEquals( "dc1.example.test", nl.server_name );
        nl.disconnect( true );
        nl.connect( true, false );
        assertEquals( "dc2.example.test", nl.server_name );
        nl.disconnect( false );
    }
}
