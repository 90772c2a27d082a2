/*
 * Keeps a hash map whose String keys are lower-cased on put, putAll, get, containsKey and remove,
 * so "Referer" and "referer" name one entry; keys of other types, including null, pass through
 * unchanged.
 */
package app.eldabex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// String keys are stored and looked up in lower case.
public class CaseInsensitiveMap<K, V> extends HashMap
{
    @Override
    public Object get(Object key)
    {
        if (key instanceof String) {
            String s = (String) key;
            key = s.toLowerCase();
        }
        return super.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        if (key instanceof String) {
            key = ((String) key).toLowerCase();
        }
        return super.containsKey(key);
    }

    @Override
    public Object remove(Object key)
    {
        if (key instanceof String) {
            key = ((String) key).toLowerCase();
        }
        return super.remove(key);
    }

    @Override
    public Object put(Object key, Object v)
    {
        // Both insert and lookup lower-case with the default locale, so a key finds its entry
        // under either spelling.
        return super.put((K) (key instanceof String ? ((String) key).toLowerCase() : key), (V) v);
    }

    @Override
    public void putAll(Map m)
    {
        // Each entry goes through put so its key is folded; source keys that differ only in case
        // collapse, e.g. {"A"=1, "a"=2} leaves one "a" holding whichever value iterates last.
        Iterator i = m.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }
}
