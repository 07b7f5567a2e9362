package cache;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small disk cache: each key's value is kept as Gson JSON in a file of its own under the app's
 * cache directory. init must run first; MyApplication calls it.
 */
public abstract class CacheStore {
    private static final Gson gson = new Gson();
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static File directory;

    public static void init(Context context) {
        directory = new File(context.getCacheDir(), "cache_store");
        directory.mkdirs();
    }

    public static boolean contains(String key) {
        return new File(directory, key).exists();
    }

    /**
     * Throws when the key was never stored, so callers can tell a missing entry from an empty one.
     */
    public static <T> T get(String key, Type type) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(directory, key)), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }

    public static void put(String key, Object value) throws IOException {
        write(key, gson.toJson(value));
    }

    /**
     * The value is turned into JSON at once, so later changes to it are not stored; the file is
     * written on a background thread.
     */
    public static void putAsync(String key, Object value, CacheCallback callback) {
        String json = gson.toJson(value);
        writer.execute(() -> {
            try {
                write(key, json);
                callback.onSuccess();
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    // Written to a temporary file first, so a reader never sees half a value.
    private static synchronized void write(String key, String json) throws IOException {
        File temporary = new File(directory, key + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            out.write(json);
        }
        if (!temporary.renameTo(new File(directory, key))) {
            throw new IOException("Cannot store " + key);
        }
    }
}
