// Stand-in for Realm's untyped view used by migrations (see Realm.java in this folder): it works on
// the stored rows before they become objects.
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Map<String, List<Map<String, Object>>> rows) {
        schema = new RealmSchema(rows);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
