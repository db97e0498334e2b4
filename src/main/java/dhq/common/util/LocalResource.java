/*
 * Maps resource names to resource IDs through a lazily created shared instance. It reads the
 * public static fields of the classes it is given by reflection and stores them per class simple
 * name, such as "string" or "layout", with each field name mapped to an Integer ID or an int[]
 * set. The Get*ID methods look up a category first and then a name. Initlize must supply Resources
 * before GetString can resolve text.
 */
package dhq.common.util;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;

public class LocalResource {
    static LocalResource _instance;
    private HashMap<String, HashMap<String, Object>> resHashMap = new HashMap<>();
    private Resources _res = null;

    /**
     * The instance is created on the first call, and later calls return that same one.
     */
    public static LocalResource getInstance() {
        if (_instance == null) {
            _instance = new LocalResource();
        }
        return _instance;
    }

    public void Initlize(android.content.res.Resources res) {
        this._res = res;
    }

    public void SetupII(Class[] clses) {
        // Clearing first means each SetupII call replaces every category loaded before, unlike
        // Setup, which only adds or overwrites categories.
        resHashMap.clear();

        HashMap<String, Object> map;
        for (Class cls : clses) {
            map = new HashMap<>();
            Field[] fields = cls.getFields();

            for (Field field : fields) {
                try {
                    // get(null) reads the static value; array fields such as styleable sets are
                    // stored as int[], and every other value is parsed through toString into an
                    // Integer.
                    if (field.get(null).getClass().isArray()) {
                        map.put(field.getName(), (int[]) field.get(null));
                    } else {
                        map.put(field.getName(), Integer.parseInt(field.get(null).toString()));
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // A field that throws one of these caught exceptions is skipped and the rest
                    // of the class still loads.
                    e.printStackTrace();
                }
            }
            // The key is the simple name, so a nested class string is filed under "string", the
            // key the getters use.
            resHashMap.put(cls.getSimpleName(), map);
        }
    }

    public Integer GetStyleableID(String id) {
        // If the category was never loaded, get returns null and the chained call throws
        // NullPointerException; an unknown name in a loaded category returns null.
        return (Integer) resHashMap.get("styleable").get(id);
    }
    public int[] GetStyleableIDSet(String id) {
        return (int[]) resHashMap.get("styleable").get(id);
    }


    public Integer GetColorID(String id) {
        return (Integer) resHashMap.get("color").get(id);
    }

    public Integer GetLayoutID(String id) {
        return (Integer) resHashMap.get("layout").get(id);
    }

    public Integer GetStringID(String id) {
        return (Integer) resHashMap.get("string").get(id);
    }

    public Integer GetAttrID(String id) {
        return (Integer) resHashMap.get("attr").get(id);
    }

    public Integer GetDimenID(String id) {
        return (Integer) resHashMap.get("dimen").get(id);
    }

    public String GetString(String id) {
        String res = "";
        try {
            // Any failure, whether a missing category or name, a null _res, or an unknown ID, is
            // caught and gives "".
            res = _res.getString((Integer) resHashMap.get("string").get(id));
        } catch (Exception e) {
            res = "";
        }
        return res;
    }

    public Integer GetDrawableID(String id) {
        return (Integer) resHashMap.get("drawable").get(id);
    }

    public Integer GetMipmapID(String id) {
        return (Integer) resHashMap.get("mipmap").get(id);
    }

    public Integer GetIDID(String id) {
        return (Integer) resHashMap.get("id").get(id);
    }

    public Integer GetStyleID(String id) {
        return (Integer) resHashMap.get("style").get(id);
    }

    public Integer GetAnimationID(String id) {
        return (Integer) resHashMap.get("anim").get(id);
    }

    /**
     * Takes instances and reflects over their runtime classes; existing categories are kept, and a
     * class with the same simple name overwrites its entry.
     */
    public void Setup(Object[] clses) {
        HashMap<String, Object> map;
        Class cls = null;
        for (int i = 0; i < clses.length; i++) {
            Object o = clses[i];
            cls = o.getClass();
            map = new HashMap<>();
            Field[] fields = cls.getFields();

            for (int j = 0; j < fields.length; j++) {
                try {
                    if (fields[j].get(null).getClass().isArray()) {
                        map.put(fields[j].getName(), (int[]) fields[j].get(null));
                    } else {
                        map.put(fields[j].getName(), Integer.parseInt(fields[j].get(null).toString()));
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            resHashMap.put(cls.getSimpleName(), map);
        }
    }
}
