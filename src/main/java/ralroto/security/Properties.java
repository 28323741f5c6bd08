/*
 * A HashMap of named settings with typed getters, a binary encoding of nested values, and
 * encrypted storage of string values. Lookups go through getProperty, whose NO_PROPERTY default
 * tells an absent key apart from one mapped to null. encodeObject and decodeObject write and read
 * trees of nulls, byte arrays, strings, SIDs and maps as type-length records. Encrypted values are
 * sealed with a random AES key that is made once per process and kept only in a static field, so
 * they can be read back only within the same running process.
 */
package ralroto.security;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.util.Base64;
import jcifs.util.Hexdump;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.util.SID;

public class Properties extends HashMap {

    public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES " +
        "THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    /**
     * Used as the CBC IV for every encryption and decryption, so the IV is the same on each call.
     */
    private static final byte[] ZEROS = new byte[16];
    private static final byte[] SECRET_KEY = new byte[16];

    /**
     * Sentinels compared by identity: NO_PROPERTY marks an absent key, and DUPLICATE_REFERENCE
     * marks a map value that is the same object as its key.
     */
    protected static final Object NO_PROPERTY = new Object();
    protected static final Object DUPLICATE_REFERENCE = new Object();

    /**
     * Copies only the listed keys that the map contains, keeping entries mapped to null; keys it
     * lacks are left out.
     */
    public static Map getFilteredProperties( Map properties, String[] keys ) {
        HashMap ret = new HashMap();
        for( int ki = 0; ki < keys.length; ki++ ) {
            String key = keys[ki];
            if( properties.containsKey( key )) ret.put( key, properties.get( key ));
        }
        return ret;
    }
    public static HashMap getFilteredProperties( Properties in, String[] keys ) throws SecurityProviderException {
        HashMap ret = new HashMap();
        for( int ki = 0; ki < keys.length; ki++ ) {
            // Reads through getProperty, and the sentinel default separates absent keys from keys
            // mapped to null.
            Object val = in.getProperty( keys[ki], NO_PROPERTY );
            if( val != NO_PROPERTY ) ret.put( keys[ki], val );
        }
        return ret;
    }

    public Properties() {}
    public Properties( Map properties, String[] keys ) throws SecurityProviderException {
        // With null keys, all entries are copied. Otherwise the instanceof check picks the
        // Properties overload, because Java chooses an overload by static type.
        super( keys == null
                ? properties
                    : properties instanceof Properties
                        ? getFilteredProperties( (Properties)properties, keys )
                        : getFilteredProperties( properties, keys ));
    }
    public Properties( Map properties ) {
        super( properties );
    }

    protected void encodeObject( ByteBuffer bb, Object obj ) throws EncodingException {
        int type = -1, len = -1;
        byte[] data = null;
        // Each value is written as a 16-bit type, a 16-bit length and the data. Null (type 0) and
        // the duplicate marker (type 5) carry no data.
        if( obj == null ) {
            type = 0x0000;
            len = -1;
        } else if( obj instanceof byte[] ) {
            type = 0x0001;
            data = (byte[])obj;
            len = data.length;
        } else if( obj instanceof String ) {
            type = 0x0002;
            try {
                data = ((String)obj).getBytes( "UTF-8" );
                len = data.length;
            } catch( UnsupportedEncodingException uee ) {}
        } else if( obj instanceof SID ) {
            type = 0x0003;
            data = SID.toByteArray( (SID)obj );
            len = data.length;
        } else if( obj instanceof HashMap ) {
            HashMap hmap = (HashMap)obj;
            bb.encodeUint16le( 0x0004 );
            bb.encodeUint16le( hmap.size() );
            for( Iterator iter = hmap.keySet().iterator(); iter.hasNext(); ) {
                Object key = iter.next();
                Object val = hmap.get( key );
                // A value that is the same object as its key is written as type 5. So {k=k}
                // holding one String object writes the string once, and decoding maps the key back
                // to itself.
                if( key == val ) val = DUPLICATE_REFERENCE;
                encodeObject( bb, key );
                encodeObject( bb, val );
            }
            return;
        } else if( obj == DUPLICATE_REFERENCE ) {
            type = 0x0005;
            len = -1;
        } else {
            throw new EncodingException( "Unsupported object type: " + obj.getClass() );
        }
        bb.encodeUint16le( type );
        bb.encodeUint16le( len );
        if( len > 0 ) bb.encodeBytes( data, 0, len );
    }
    protected Object decodeObject( ByteBuffer bb ) throws EncodingException {
        int type = bb.decodeUint16le();
        int len = bb.decodeUint16le();
        if( type == -1 || type == 0x0000 ) {
            return null;
        } else if( type == 0x0001 || type == 0x0002 || type == 0x0003 ) {
            byte[] ret = new byte[len];
            bb.decodeBytes( ret, 0, len );
            if( type == 0x0002 ) {
                try {
                    return new String( ret, "UTF-8" );
                } catch( UnsupportedEncodingException uee ) { }
            } else if( type == 0x0003 ) {
                return new SID( ret, 0 );
            }
            return ret;
        } else if( type == 0x0004 ) {
            HashMap hmap = new HashMap();
            for( int i = 0; i < len; i++ ) {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                if( val == DUPLICATE_REFERENCE ) val = key;
                hmap.put( key, val );
            }
            return hmap;
        } else if( type == 0x0005 ) {
            return DUPLICATE_REFERENCE;
        }
        throw new EncodingException( "Unknown object type: 0x" + Hexdump.toHexString( type, 4 ) );
    }

    public void setProperty( String name, Object obj ) throws SecurityProviderException {
        put( name, obj );
    }
    public Object getProperty( String name, Object def ) throws SecurityProviderException {
        if( containsKey( name )) {
            return get( name );
        } else {
            return def;
        }
    }
    /**
     * Unlike the two-argument form, this throws when the key is absent, but it still returns null
     * for a key mapped to null.
     */
    public Object getProperty( String name ) throws SecurityProviderException {
        Object ret = getProperty( name, NO_PROPERTY );
        if( ret != NO_PROPERTY ) return ret;
        throw new SecurityProviderException( 0, "Property not set or constructed: " + name );
    }

    public long getPropertyAsLong( String name, long def ) throws SecurityProviderException {
        Object ret = getProperty( name, NO_PROPERTY );
        if( ret != NO_PROPERTY ) {
            // The value must be a String. A "0x" prefix selects hex, so "0x1F" and "31" both give
            // 31, and parse errors are rethrown as SecurityProviderException.
            String p = (String)ret;
            if( p == null ) throw new SecurityProviderException( 0, "Cannot parse null as numeric value: " + name );
            try {
                if( p.startsWith( "0x" )) {
                    return Long.parseLong( p.substring( 2 ), 16 );
                } else {
                    return Long.parseLong( p );
                }
            } catch( NumberFormatException nfe ) {
                throw new SecurityProviderException( 0, nfe.getMessage(), nfe );
            }
        }
        return def;
    }

    public boolean getPropertyAsBoolean( String name, boolean def ) throws SecurityProviderException {
        Object ret = getProperty( name, NO_PROPERTY );
        if( ret != NO_PROPERTY ) {
            String p = (String)ret;
            // Only "true" or "yes" in any case, or exactly "1", count as true. A null or any other
            // string gives false, and def applies only to absent keys.
            return "true".equalsIgnoreCase( p ) || "1".equals( p ) || "yes".equalsIgnoreCase( p );
        }
        return def;
    }

    public void setEncryptedProperty( String name, String value, Object salt ) throws SecurityProviderException {
        // The salt's hash code is spread over 8 bytes, each taken as the low byte before a 4-bit
        // shift, so 0x12345678 gives 78 67 56 45 34 23 12 01. The plaintext is these bytes
        // followed by the UTF-8 value.
        if( salt == null ) salt = name;
        int saltcode = salt.hashCode();
        byte[] saltbytes = new byte[8];
        for( int si = 0; si < saltbytes.length; si++ ) {
            saltbytes[si] = (byte)(saltcode & 0xff);
            saltcode >>= 4;
        }
        try {
            byte[] vbytes = value.getBytes( "UTF-8" );
            byte[] src = new byte[saltbytes.length + vbytes.length];
            System.arraycopy( saltbytes, 0, src, 0, saltbytes.length );
            System.arraycopy( vbytes, 0, src, saltbytes.length, vbytes.length );
            Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            IvParameterSpec iv = new IvParameterSpec( ZEROS );
            // the process-wide key is generated lazily on first use
            synchronized( SECRET_KEY ) {
                // Redraws until the first byte is nonzero, because a zero first byte is what marks
                // the key as not yet generated. The lock makes concurrent first calls share one
                // key.
                while( SECRET_KEY[0] == 0 ) {
                    SecureRandom random = new SecureRandom();
                    random.nextBytes( SECRET_KEY );
                }
            }
            c.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( SECRET_KEY, "AES" ), iv );
            byte[] e1 = c.doFinal( src, 0, src.length );
            // The stored form is the 8 salt bytes in clear followed by the ciphertext,
            // Base64-encoded under name + ".encrypted". For "abc", the 11 plaintext bytes pad to
            // 16, giving 24 bytes and 32 Base64 characters.
            byte[] enc = new byte[8 + e1.length];
            System.arraycopy( src, 0, enc, 0, 8 );
            System.arraycopy( e1, 0, enc, 8, e1.length );
            setProperty( name + ".encrypted", Base64.encode( enc ));
        } catch( Exception e ) {
            throw new SecurityProviderException( 0, "Failed to encrypt property: " + name, e );
        }
    }
    public Object getEncryptedProperty( String name, Object def ) throws SecurityProviderException {
        // Reads the entry written under name + ".encrypted"; if it is absent, def is returned.
        Object encrypted = getProperty( name + ".encrypted", NO_PROPERTY );
        if( encrypted == NO_PROPERTY ) return def;
        try {
            byte[] enc = Base64.decode( (String)encrypted );
            Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            IvParameterSpec iv = new IvParameterSpec( ZEROS );
            synchronized( SECRET_KEY ) {
                while( SECRET_KEY[0] == 0 ) {
                    SecureRandom random = new SecureRandom();
                    random.nextBytes( SECRET_KEY );
                }
            }
            c.init( Cipher.DECRYPT_MODE, new SecretKeySpec( SECRET_KEY, "AES" ), iv );
            // Skips the 8 clear salt bytes, decrypts the rest, then drops the 8 decrypted salt
            // bytes so only the UTF-8 value is left.
            byte[] src = c.doFinal( enc, 8, enc.length - 8 );
            return new String( src, 8, src.length - 8, "UTF-8" );
        } catch( Exception e ) {
            throw new SecurityProviderException( 0, "Failed to decrypt property: " + name, e );
        }
    }
}
