// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The content of one realm file, shared by all Realm instances on it: the live objects in memory,
 * saved as JSON ({"model class name": [{"field": value, ...}, ...]}) on every commit. The file is
 * read again when it was changed by anything other than this store's own last write.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<String, RealmStore>();

    private final File file;
    // Model classes already turned into objects, by class name
    private final Map<String, List<RealmObject>> objects = new HashMap<String, List<RealmObject>>();
    // Rows of model classes not asked for yet, kept as read so a save writes them back
    private final Map<String, JSONArray> unread = new HashMap<String, JSONArray>();
    // One entry per open transaction, the thread that began it
    private final List<Thread> writers = new ArrayList<Thread>();
    private long stampTime;
    private long stampLength = -2;

    private RealmStore(File file) {
        this.file = file;
    }

    static RealmStore forFile(File file) {
        synchronized (STORES) {
            RealmStore store = STORES.get(file.getPath());
            if (store == null) {
                store = new RealmStore(file);
                STORES.put(file.getPath(), store);
            }
            return store;
        }
    }

    synchronized void open(boolean deleteIfBroken) {
        sync(deleteIfBroken);
        if (!file.exists()) {
            save();
        }
    }

    synchronized List<RealmObject> snapshot(Class<?> clazz, boolean deleteIfBroken) {
        sync(deleteIfBroken);
        return new ArrayList<RealmObject>(list(clazz));
    }

    synchronized void beginWrite(boolean deleteIfBroken) {
        sync(deleteIfBroken);
        writers.add(Thread.currentThread());
    }

    /**
     * Commit writes the file; a cancel makes the next access read the file again.
     */
    synchronized void endWrite(boolean commit) {
        writers.remove(Thread.currentThread());
        if (commit) {
            save();
        } else {
            stampLength = -2;
        }
    }

    synchronized <E extends RealmObject> E create(Class<E> clazz, Object key) {
        Field keyField = null;
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                keyField = f;
            }
        }
        if (keyField == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey field");
        }
        Object value = convert(key, keyField.getType());
        List<RealmObject> list = list(clazz);
        for (RealmObject o : list) {
            if (Objects.equals(get(o, keyField), value)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
        }
        E object = clazz.cast(newObject(clazz));
        try {
            keyField.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        object.realmStore = this;
        list.add(object);
        return object;
    }

    synchronized void delete(RealmObject object) {
        if (!writers.contains(Thread.currentThread())) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        List<RealmObject> list = objects.get(object.getClass().getName());
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i) == object) {
                list.remove(i);
                return;
            }
        }
        throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
    }

    void copyTo(File destination, boolean deleteIfBroken) {
        synchronized (this) {
            sync(deleteIfBroken);
            try {
                if (file.exists()) {
                    Files.copy(file.toPath(), destination.toPath());
                } else {
                    Files.write(destination.toPath(), "{}".getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE_NEW);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write a copy to " + destination + ": " + e, e);
            }
        }
        RealmStore target;
        synchronized (STORES) {
            target = STORES.get(destination.getPath());
        }
        if (target != null && target != this) {
            target.markChanged();
        }
    }

    private synchronized void markChanged() {
        stampLength = -2;
    }

    // Reads the file again unless it is still the one this store last read or wrote.
    private void sync(boolean deleteIfBroken) {
        if (stampLength == file.length() && stampTime == (file.exists() ? file.lastModified() : -1)) {
            return;
        }
        objects.clear();
        unread.clear();
        try {
            String text = file.exists()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            if (!text.isEmpty()) {
                JSONObject root = new JSONObject(text);
                for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                    String name = names.next();
                    unread.put(name, root.getJSONArray(name));
                }
            }
        } catch (Exception e) {
            unread.clear();
            if (!deleteIfBroken) {
                throw new IllegalStateException("Cannot read the realm file " + file + ": " + e, e);
            }
            // The deleteRealmIfMigrationNeeded option applies here to any file that cannot be read
            // as JSON; in Realm that option clears the file only when the schema needs a
            // migration.
            file.delete();
        }
        stamp();
    }

    private void stamp() {
        stampTime = file.exists() ? file.lastModified() : -1;
        stampLength = file.length();
    }

    /**
     * Every commit rewrites the whole file as JSON text, whereas real Realm keeps its own binary
     * file format, so a file written by either cannot be opened by the other.
     */
    private void save() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<String, JSONArray> e : unread.entrySet()) {
                root.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, List<RealmObject>> e : objects.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject o : e.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(o.getClass())) {
                        Object value = f.get(o);
                        row.put(f.getName(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
                root.put(e.getKey(), rows);
            }
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the realm file " + file + ": " + e, e);
        }
        stamp();
    }

    // The live list of a class, built from the file's rows the first time it is asked for.
    private List<RealmObject> list(Class<?> clazz) {
        List<RealmObject> list = objects.get(clazz.getName());
        if (list != null) {
            return list;
        }
        list = new ArrayList<RealmObject>();
        JSONArray rows = unread.get(clazz.getName());
        try {
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RealmObject object = newObject(clazz);
                for (Field f : fields(clazz)) {
                    Object value = row.has(f.getName()) ? convert(row.get(f.getName()), f.getType()) : null;
                    if (value != null) {
                        f.set(object, value);
                    }
                }
                object.realmStore = this;
                list.add(object);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + clazz.getSimpleName() + " from " + file + ": " + e, e);
        }
        unread.remove(clazz.getName());
        objects.put(clazz.getName(), list);
        return list;
    }

    private static RealmObject newObject(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName() + ": " + e, e);
        }
    }

    // The persisted fields: the model's own non-static, non-transient fields.
    static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            int modifiers = f.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()
                    || f.isAnnotationPresent(Ignore.class)) {
                continue;
            }
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static <E> List<E> sorted(List<E> items, Class<?> clazz, String fieldName) {
        final Field f = field(clazz, fieldName);
        List<E> copy = new ArrayList<E>(items);
        Collections.sort(copy, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) get(a, f);
                Comparable y = (Comparable) get(b, f);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.compareTo(y);
            }
        });
        return copy;
    }

    private static Object get(Object object, Field f) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // A stored or given value as the field's type.
    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        return type == String.class ? value.toString() : value;
    }
}
