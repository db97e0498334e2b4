/*
 * Keeps objects in a HashMap keyed by string for the life of the instance. Set replaces any
 * earlier value, and Get returns null both for a missing key and for a stored null.
 */
package dhq.common.util;

import java.util.HashMap;

public class MemoryCache {

    private HashMap<String,Object> hhCache = null;

    public MemoryCache() {
        hhCache = new HashMap<String,Object>();
    }

    public void Set(String key, Object value) {
        hhCache.put(key, value);
    }

    public Object Get(String key) {
        if(hhCache.containsKey(key))
        {
            return hhCache.get(key);
        }
        else
            return null;
    }
}
