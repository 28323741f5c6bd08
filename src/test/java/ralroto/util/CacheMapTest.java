package ralroto.util;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class CacheMapTest {

    @Test
    public void expiryAndRemoveDispose() throws Exception {
        final ArrayList disposed = new ArrayList();
        CacheMap<String, String> cm = new CacheMap<String, String>( "test", 1, 1 ) {
            protected void dispose( String val ) {
                synchronized( disposed ) {
                    disposed.add( val );
                }
            }
        };
        cm.put( "a", "A" );
        cm.put( "b", "B" );
        assertEquals( "B", cm.remove( "b" ));
        assertEquals( "A", cm.get( "a" ));
        Thread.sleep( 2500 );
        assertNull( cm.get( "a" ));
        synchronized( disposed ) {
            assertEquals( 2, disposed.size());
            assertEquals( "B", disposed.get( 0 ));
            assertEquals( "A", disposed.get( 1 ));
        }
    }

    @Test
    public void csvQuotesAndTrim() {
        assertArrayEquals( new String[] { "A", "b:c", "" }, Csv.parseRow( " A :\"b:c\":", ':', Csv.CSV_TRIM ));
    }
}
