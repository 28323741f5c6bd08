package ralroto.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A map whose entries expire expiration seconds after they were last put or got. A daemon timer
 * named name looks for expired entries every period seconds. dispose is called for each entry
 * that expires or is removed.
 */
public class CacheMap<K, V> {

    class Entry {
        V val;
        long expires;
    }

    final HashMap<K, Entry> map = new HashMap<K, Entry>();
    final long expiration;
    final Timer timer;

    public CacheMap( String name, long expiration, long period ) {
        this.expiration = expiration * 1000L;
        timer = new Timer( name, true );
        timer.schedule( new TimerTask() {
            public void run() {
                expire();
            }
        }, period * 1000L, period * 1000L );
    }

    protected void dispose( V val ) {
    }

    synchronized void expire() {
        long now = System.currentTimeMillis();
        for( Iterator<Map.Entry<K, Entry>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
            Entry e = iter.next().getValue();
            if( e.expires <= now ) {
                iter.remove();
                dispose( e.val );
            }
        }
    }

    public synchronized V get( Object key ) {
        Entry e = map.get( key );
        if( e == null ) return null;
        e.expires = System.currentTimeMillis() + expiration;
        return e.val;
    }

    public synchronized V put( K key, V val ) {
        Entry e = new Entry();
        e.val = val;
        e.expires = System.currentTimeMillis() + expiration;
        e = map.put( key, e );
        return e == null ? null : e.val;
    }

    public synchronized V remove( Object key ) {
        Entry e = map.remove( key );
        if( e == null ) return null;
        dispose( e.val );
        return e.val;
    }
}
