// Stand-in for Realm's object store (io.realm). Realm's own library is served, but its native part
// is built for Android devices only and cannot load under Robolectric. This small store keeps the
// objects in memory, one store per app files dir, and writes their public fields to
// <files dir>/default.realm on every commit; an older stored schema version runs the migration.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, Realm> STORES = new HashMap<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final File file;
    /** Objects by class name, in insertion order. */
    final Map<String, List<RealmObject>> objects = new LinkedHashMap<>();

    private Realm(File file) {
        this.file = file;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * One shared instance per files dir for every thread, with no close count, unlike Realm, which
     * gives reference-counted instances per thread that must be closed.
     */
    public static synchronized Realm getDefaultInstance() {
        File file = new File(filesDir, "default.realm");
        Realm realm = STORES.get(file.getAbsolutePath());
        if (realm == null) {
            realm = new Realm(file);
            realm.load();
            STORES.put(file.getAbsolutePath(), realm);
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Does nothing in this stub, unlike Realm, which opens a write transaction; objects change in
     * memory at once, and only commitTransaction writes them out.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        save();
    }

    /**
     * Stores and returns the same object with no transaction check, unlike Realm, which throws
     * outside a write transaction and returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        objects.computeIfAbsent(object.getClass().getName(), k -> new ArrayList<>()).add(object);
        return object;
    }

    public void deleteAll() {
        objects.clear();
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> out = new ArrayList<>();
        for (Field f : clazz.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) out.add(f);
        }
        return out;
    }

    private void save() {
        Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, List<RealmObject>> e : objects.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (RealmObject o : e.getValue()) {
                    Map<String, Object> row = new HashMap<>();
                    for (Field f : fields(o.getClass())) row.put(f.getName(), f.get(o));
                    list.add(row);
                }
                rows.put(e.getKey(), list);
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeLong(defaultConfiguration.schemaVersion);
                out.writeObject(rows);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            long version = in.readLong();
            Map<String, List<Map<String, Object>>> rows = (Map<String, List<Map<String, Object>>>) in.readObject();
            if (version < defaultConfiguration.schemaVersion && defaultConfiguration.migration != null) {
                defaultConfiguration.migration.migrate(new DynamicRealm(rows), version, defaultConfiguration.schemaVersion);
            }
            for (Map.Entry<String, List<Map<String, Object>>> e : rows.entrySet()) {
                Class<?> clazz = Class.forName(e.getKey());
                List<RealmObject> list = new ArrayList<>();
                for (Map<String, Object> row : e.getValue()) {
                    RealmObject o = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    for (Field f : fields(clazz)) {
                        if (row.get(f.getName()) != null) f.set(o, row.get(f.getName()));
                    }
                    list.add(o);
                }
                objects.put(e.getKey(), list);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
