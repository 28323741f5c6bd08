package ralroto.security;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ralroto.io.ByteBuffer;
import ralroto.util.SID;

public class PropertiesTest {

    @Test
    public void typedSettings() throws Exception {
        Properties p = new Properties();
        p.setProperty( "n", "31" );
        p.setProperty( "h", "0x1F" );
        p.setProperty( "b", "Yes" );
        p.setProperty( "null", null );
        assertEquals( "31", p.getProperty( "n" ));
        assertEquals( "def", p.getProperty( "absent", "def" ));
        assertNull( p.getProperty( "null", "def" ));
        assertNull( p.getProperty( "null" ));
        try {
            p.getProperty( "absent" );
            fail();
        } catch( SecurityProviderException spe ) {
        }
        assertEquals( 31L, p.getPropertyAsLong( "n", 0L ));
        assertEquals( 31L, p.getPropertyAsLong( "h", 0L ));
        assertEquals( 7L, p.getPropertyAsLong( "absent", 7L ));
        p.setProperty( "x", "abc" );
        try {
            p.getPropertyAsLong( "x", 0L );
            fail();
        } catch( SecurityProviderException spe ) {
        }
        assertTrue( p.getPropertyAsBoolean( "b", false ));
        assertFalse( p.getPropertyAsBoolean( "null", true ));
        assertTrue( p.getPropertyAsBoolean( "absent", true ));

        String[] keys = { "n", "null", "absent" };
        Map m = Properties.getFilteredProperties( (Map)new HashMap( p ), keys );
        assertEquals( m, Properties.getFilteredProperties( p, keys ));
        assertEquals( 2, m.size());
        assertTrue( m.containsKey( "null" ));

        p.setEncryptedProperty( "service.password", "s3cret", null );
        assertFalse( "s3cret".equals( p.get( "service.password.encrypted" )));
        assertEquals( "s3cret", p.getEncryptedProperty( "service.password", null ));
        assertEquals( "none", p.getEncryptedProperty( "other", "none" ));
    }

    @Test
    public void encodeDecodeObject() throws Exception {
        Properties p = new Properties();
        HashMap nested = new HashMap();
        nested.put( "k", null );
        nested.put( "bytes", new byte[] { 1, 2, 3 } );
        nested.put( "sid", new SID( new byte[] { 1, 2, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0 }, 0 ));
        String self = "self";
        nested.put( self, self );
        HashMap map = new HashMap();
        map.put( "str", "value \u00e9" );
        map.put( "nested", nested );
        ByteBuffer bb = new ByteBuffer( new byte[8], 0, 0 );
        p.encodeObject( bb, map );
        HashMap back = (HashMap)p.decodeObject( new ByteBuffer( bb.getBuffer(), 0, bb.getLength() ));
        assertEquals( "value \u00e9", back.get( "str" ));
        HashMap n2 = (HashMap)back.get( "nested" );
        assertTrue( n2.containsKey( "k" ) && n2.get( "k" ) == null );
        assertArrayEquals( new byte[] { 1, 2, 3 }, (byte[])n2.get( "bytes" ));
        assertEquals( nested.get( "sid" ), n2.get( "sid" ));
        assertEquals( "self", n2.get( "self" ));
    }
}
