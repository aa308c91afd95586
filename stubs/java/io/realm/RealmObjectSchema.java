// Stand-in for Realm's per-class schema (see Realm.java in this folder): a new field gets its
// default value (0 for numbers, null otherwise) in every stored row.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final List<Map<String, Object>> rows;

    RealmObjectSchema(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        Object value = null;
        if (fieldType == int.class) value = 0;
        else if (fieldType == long.class) value = 0L;
        else if (fieldType == double.class) value = 0.0;
        // An existing value is kept; Realm throws IllegalArgumentException if the field exists.
        for (Map<String, Object> row : rows) row.putIfAbsent(fieldName, value);
        return this;
    }
}
