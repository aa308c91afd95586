// Stand-in for Realm's schema (see Realm.java in this folder): classes are found by simple name,
// as Realm names its tables.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmSchema {
    private final Map<String, List<Map<String, Object>>> rows;

    RealmSchema(Map<String, List<Map<String, Object>>> rows) {
        this.rows = rows;
    }

    public RealmObjectSchema get(String className) {
        for (Map.Entry<String, List<Map<String, Object>>> e : rows.entrySet()) {
            if (e.getKey().endsWith("." + className)) return new RealmObjectSchema(e.getValue());
        }
        // Realm returns null for an unknown class; this gives an empty schema.
        return new RealmObjectSchema(new ArrayList<>());
    }
}
