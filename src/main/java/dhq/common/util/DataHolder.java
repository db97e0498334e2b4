/*
 * Process-wide key-value store, created once through double-checked locking. Values are held only
 * through weak references, so getData returns null once the stored object has been garbage
 * collected or when the key was never set.
 */
package dhq.common.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DataHolder {
    private static volatile DataHolder instance;
    private Map dataList = new HashMap<>();
    public static String keyforAlbum_local = "localpath";

    public static DataHolder getInstance() {
        if (instance == null) {
            synchronized (DataHolder.class) {
                if (instance == null) {
                    instance = new DataHolder();
                }
            }
        }
        return instance;
    }

    public void setData(String key, Object data) {
        // A later call with the same key replaces the earlier reference.
        WeakReference<Object> weakData = new WeakReference<>(data);
        dataList.put(key,weakData);
    }

    public Object getData(String key) {
        WeakReference<Object> weakData = (WeakReference<Object>) dataList.get(key);
        return weakData != null ? weakData.get() : null;
    }
}
