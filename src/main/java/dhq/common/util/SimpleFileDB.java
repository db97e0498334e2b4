package dhq.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Small key/value store kept in one file of the app's files folder. Each read loads the file and
 * each write saves it, so the activity and the services (also in another process) share the values.
 */
public class SimpleFileDB {

    private static final String FILE_NAME = "app_config.properties";
    private static final Object lock = new Object();
    private final File file;

    public SimpleFileDB(Context context) {
        file = new File(context.getApplicationContext() != null ? context.getApplicationContext().getFilesDir() : context.getFilesDir(), FILE_NAME);
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = load().getProperty(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        synchronized (lock) {
            Properties props = load();
            props.setProperty(key, String.valueOf(value));
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                props.store(out, null);
            } catch (IOException e) {
                Log.e("SimpleFileDB", "save failed: " + e.getMessage());
                return;
            }
            tmp.renameTo(file);
        }
    }

    private Properties load() {
        Properties props = new Properties();
        synchronized (lock) {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    Log.e("SimpleFileDB", "load failed: " + e.getMessage());
                }
            }
        }
        return props;
    }
}
