package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.rpc;

/**
 * The MS-NRPC (netlogon) interface: its syntax, the structures Netlogon reads, and NDR helpers
 * for the calls. Embedded pointers are written and read in the order NDR defers them: all
 * fixed parts of a structure first, then the data they point to.
 */
public class netlogon {

    public static String getSyntax() {
        return "12345678-1234-abcd-ef00-01234567cffb:1.0";
    }

    public static class NetrUserSessionKey {
        public byte[] key = new byte[16];
    }

    public static class NetrSidAttr {
        public rpc.sid_t sid;
        public int attributes;
    }

    /**
     * NETLOGON_VALIDATION_SAM_INFO2 (validation level 3).
     */
    public static class NetrSamInfo2 {
        public rpc.unicode_string account_name, full_name, home_directory, home_drive, domain;
        public int rid, acct_flags, sid_count;
        public samr.SamrRidWithAttributeArray groups;
        public NetrUserSessionKey key = new NetrUserSessionKey();
        public rpc.sid_t logon_domain;
        public NetrSidAttr[] extra_sids;

        void decode( NdrBuffer b ) throws NdrException {
            b.align( 4 );
            b.advance( 48 ); // six OLD_LARGE_INTEGER times
            rpc.unicode_string s[] = new rpc.unicode_string[8];
            for( int i = 0; i < 6; i++ ) {
                s[i] = decodeStringHeader( b );
            }
            b.dec_ndr_short(); // logon count
            b.dec_ndr_short(); // bad password count
            rid = b.dec_ndr_long();
            b.dec_ndr_long(); // primary group
            int group_count = b.dec_ndr_long();
            int groups_ptr = b.dec_ndr_long();
            b.dec_ndr_long(); // user flags
            b.readOctetArray( key.key, 0, 16 );
            s[6] = decodeStringHeader( b );
            s[7] = decodeStringHeader( b );
            int sid_ptr = b.dec_ndr_long();
            int expansion[] = new int[10]; // LMKey[2], UserAccountControl, ...
            for( int i = 0; i < 10; i++ ) {
                expansion[i] = b.dec_ndr_long();
            }
            acct_flags = expansion[2];
            sid_count = b.dec_ndr_long();
            int extra_ptr = b.dec_ndr_long();

            for( int i = 0; i < 6; i++ ) {
                decodeStringBuffer( b, s[i] );
            }
            groups = new samr.SamrRidWithAttributeArray();
            groups.rids = new samr.SamrRidWithAttribute[groups_ptr == 0 ? 0 : group_count];
            groups.count = groups.rids.length;
            if( groups_ptr != 0 ) {
                checkCount( b.dec_ndr_long(), group_count );
                for( int i = 0; i < group_count; i++ ) {
                    groups.rids[i] = new samr.SamrRidWithAttribute();
                    groups.rids[i].rid = b.dec_ndr_long();
                    groups.rids[i].attributes = b.dec_ndr_long();
                }
            }
            decodeStringBuffer( b, s[6] );
            decodeStringBuffer( b, s[7] );
            if( sid_ptr != 0 ) {
                logon_domain = new rpc.sid_t();
                logon_domain.decode( b );
            }
            if( extra_ptr == 0 ) {
                sid_count = 0;
            }
            extra_sids = new NetrSidAttr[sid_count];
            if( extra_ptr != 0 ) {
                checkCount( b.dec_ndr_long(), sid_count );
                int ptrs[] = new int[sid_count];
                for( int i = 0; i < sid_count; i++ ) {
                    extra_sids[i] = new NetrSidAttr();
                    ptrs[i] = b.dec_ndr_long();
                    extra_sids[i].attributes = b.dec_ndr_long();
                }
                for( int i = 0; i < sid_count; i++ ) {
                    if( ptrs[i] != 0 ) {
                        extra_sids[i].sid = new rpc.sid_t();
                        extra_sids[i].sid.decode( b );
                    }
                }
            }
            account_name = s[0];
            full_name = s[1];
            home_directory = s[4];
            home_drive = s[5];
            domain = s[7];
        }
    }

    /**
     * DS_DOMAIN_TRUSTSW.
     */
    public static class NetrDomainTrust {
        public String netbios_domain_name, dns_domain_name;
        public int flags, parent_index, trust_type, trust_attributes;
        public rpc.sid_t domain_sid;
        public rpc.uuid_t domain_guid;
    }

    /**
     * NETLOGON_TRUSTED_DOMAIN_ARRAY.
     */
    public static class NetrTrustedDomainArray {
        public int domain_count;
        public NetrDomainTrust[] domains;

        void decode( NdrBuffer b ) throws NdrException {
            domain_count = b.dec_ndr_long();
            int ptr = b.dec_ndr_long();
            domains = new NetrDomainTrust[ptr == 0 ? 0 : domain_count];
            if( ptr == 0 ) {
                domain_count = 0;
                return;
            }
            checkCount( b.dec_ndr_long(), domain_count );
            int ptrs[] = new int[domain_count * 3];
            for( int i = 0; i < domain_count; i++ ) {
                NetrDomainTrust d = domains[i] = new NetrDomainTrust();
                ptrs[3 * i] = b.dec_ndr_long();
                ptrs[3 * i + 1] = b.dec_ndr_long();
                d.flags = b.dec_ndr_long();
                d.parent_index = b.dec_ndr_long();
                d.trust_type = b.dec_ndr_long();
                d.trust_attributes = b.dec_ndr_long();
                ptrs[3 * i + 2] = b.dec_ndr_long();
                d.domain_guid = new rpc.uuid_t();
                d.domain_guid.decode( b );
            }
            for( int i = 0; i < domain_count; i++ ) {
                NetrDomainTrust d = domains[i];
                if( ptrs[3 * i] != 0 ) {
                    d.netbios_domain_name = b.dec_ndr_string();
                }
                if( ptrs[3 * i + 1] != 0 ) {
                    d.dns_domain_name = b.dec_ndr_string();
                }
                if( ptrs[3 * i + 2] != 0 ) {
                    d.domain_sid = new rpc.sid_t();
                    d.domain_sid.decode( b );
                }
            }
        }
    }

    static void checkCount( int n, int expected ) throws NdrException {
        if( n != expected || n < 0 || n > 0xFFFF ) {
            throw new NdrException( "invalid array size: " + n );
        }
    }

    /**
     * [unique, string] wchar_t* parameter.
     */
    static void encodeServerName( NdrBuffer b, String s ) {
        b.enc_ndr_referent( s, 1 );
        if( s != null ) {
            b.enc_ndr_string( s );
        }
    }

    /**
     * Fixed part of an RPC_UNICODE_STRING (chars) or a STRING (bytes): length, maximum length and
     * the buffer's referent.
     */
    static void encodeStringHeader( NdrBuffer b, Object s, int len ) {
        b.align( 4 );
        b.enc_ndr_short( len );
        b.enc_ndr_short( len );
        b.enc_ndr_referent( s, 1 );
    }

    /**
     * Deferred part: a conformant varying array of the string's UTF-16 chars or of bytes.
     */
    static void encodeStringBuffer( NdrBuffer b, Object s ) {
        if( s == null ) {
            return;
        }
        if( s instanceof String ) {
            String str = (String) s;
            b.enc_ndr_long( str.length() );
            b.enc_ndr_long( 0 );
            b.enc_ndr_long( str.length() );
            for( int i = 0; i < str.length(); i++ ) {
                b.enc_ndr_short( str.charAt( i ));
            }
        } else {
            byte[] a = (byte[]) s;
            b.enc_ndr_long( a.length );
            b.enc_ndr_long( 0 );
            b.enc_ndr_long( a.length );
            b.writeOctetArray( a, 0, a.length );
        }
    }

    static rpc.unicode_string decodeStringHeader( NdrBuffer b ) {
        rpc.unicode_string s = new rpc.unicode_string();
        b.align( 4 );
        s.length = (short) b.dec_ndr_short();
        s.maximum_length = (short) b.dec_ndr_short();
        if( b.dec_ndr_long() != 0 ) {
            s.buffer = new short[0]; // marks the pointer until the deferred data is read
        }
        return s;
    }

    static void decodeStringBuffer( NdrBuffer b, rpc.unicode_string s ) throws NdrException {
        if( s.buffer == null ) {
            return;
        }
        int max = b.dec_ndr_long();
        int off = b.dec_ndr_long();
        int n = b.dec_ndr_long();
        if( off != 0 || n < 0 || n > max || max > 0x8000 ) {
            throw new NdrException( "invalid string" );
        }
        s.buffer = new short[n];
        for( int i = 0; i < n; i++ ) {
            s.buffer[i] = (short) b.dec_ndr_short();
        }
    }
}
