package ralroto.dcerpc.msrpc;

import static org.junit.Assert.*;

import org.junit.Test;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.smb.SID;
import jcifs.util.Hexdump;

import ralroto.dcerpc.UnicodeString;

public class NetlogonNdrTest {

    // response stubs as the Samba DC sent them (alice's logon, the domain trusts)
    static final String SAMLOGON = "28000200CFB4EA9D74E42EEE00000000030000002C0002000000000000000000FFFFFFFFFFFFFF7FFFFFFFFFFFFFFF7FFEB9B452FA8EDD01FE791E7DC38FDD01FFFFFFFFFFFFFF7F0A000A003000020000000000340002000000000038000200000000003C000200000000004000020000000000440002000000000050040000010200000200000048000200000000002B301664CA97B963D74ADE7A969D6D2A060008004C0002000E00100050000200540002002B301664CA97B9631002000000000000000000000000000000000000000000000000000000000000000000000000000005000000000000000500000061006C006900630065000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000020000000102000007000000510400000700000004000000000000000300000044004300310000000800000000000000070000004500580041004D0050004C004500000004000000010400000000000515000000709E7A6C4ABE2ED5BA540E960100000000000000";
    static final String TRUSTS = "010000000400020001000000080002000C0002001D00000000000000020000000000000010000200BF1ED25CA976224DBF31A3DF7131CDB40800000000000000080000004500580041004D0050004C00450000000D000000000000000D0000006500780061006D0070006C0065002E0074006500730074000000000004000000010400000000000515000000709E7A6C4ABE2ED5BA540E9600000000";

    public static NdrBuffer stub( String hex ) {
        byte[] b = new byte[hex.length() / 2];
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return new NdrBuffer( b, 0 );
    }

    @Test
    public void samLogonValidationLevel3() throws Exception {
        netlogon.NetrSamInfo2 info = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon rpc = new MsrpcNetrLogonSamLogon( "dc1", "WS1", new NetrAuthenticatorX( new byte[8], 0 ),
                        "EXAMPLE", "alice", new byte[8], new byte[24], new byte[24], 3, info );
        rpc.decode_out( stub( SAMLOGON ));
        assertEquals( 0, rpc.retval );
        assertEquals( "CFB4EA9D74E42EEE", Hexdump.toHexString( rpc.return_authenticator.cred, 0, 16 ));
        assertEquals( "alice", new UnicodeString( info.account_name, false ).toString() );
        assertEquals( "EXAMPLE", new UnicodeString( info.domain, false ).toString() );
        assertEquals( 1104, info.rid );
        assertEquals( 0x210, info.acct_flags );
        assertEquals( 2, info.groups.count );
        assertEquals( 513, info.groups.rids[0].rid );
        assertEquals( 1105, info.groups.rids[1].rid );
        assertEquals( "S-1-5-21-1819975280-3576610378-2517521594", new SID( info.logon_domain, 3, null, null, false ).toString() );
        assertEquals( "2B301664CA97B963D74ADE7A969D6D2A", Hexdump.toHexString( info.key.key, 0, 32 ));
        assertEquals( 0, info.sid_count );
    }

    @Test
    public void samLogonFailureHasNoValidation() throws Exception {
        MsrpcNetrLogonSamLogon rpc = new MsrpcNetrLogonSamLogon( "dc1", "WS1", new NetrAuthenticatorX( new byte[8], 0 ),
                        "EXAMPLE", "alice", new byte[8], new byte[24], new byte[24], 3, new netlogon.NetrSamInfo2() );
        rpc.decode_out( stub( "28000200A7A430F75687AC29000000000300000000000000010000006A0000C0" ));
        assertEquals( 0xC000006A, rpc.retval );
    }

    @Test
    public void domainTrusts() throws Exception {
        MsrpcNetrDsEnumerateDomainTrusts rpc = new MsrpcNetrDsEnumerateDomainTrusts( "dc1", 0x3F );
        rpc.decode_out( stub( TRUSTS ));
        assertEquals( 0, rpc.retval );
        assertEquals( 1, rpc.domains.domain_count );
        netlogon.NetrDomainTrust d = rpc.domains.domains[0];
        assertEquals( "EXAMPLE", d.netbios_domain_name );
        assertEquals( "example.test", d.dns_domain_name );
        assertEquals( 0x1d, d.flags );
        assertEquals( 2, d.trust_type );
        assertEquals( "S-1-5-21-1819975280-3576610378-2517521594", new SID( d.domain_sid, 3, null, null, false ).toString() );
        assertEquals( "5CD21EBF-76A9-4D22-BF31-A3DF7131CDB4", new jcifs.dcerpc.UUID( d.domain_guid ).toString() );
    }
}
