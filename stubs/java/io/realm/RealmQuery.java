// Stand-in for Realm's query builder (see Realm.java in this folder): conditions are joined by AND
// until or() starts another group; fields are read by name.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        groups.get(groups.size() - 1).add(new Object[]{fieldName, value});
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> out = new RealmResults<>();
        List<RealmObject> stored = realm.objects.get(clazz.getName());
        if (stored == null) return out;
        try {
            for (RealmObject o : stored) {
                if (matches(o)) out.add(clazz.cast(o));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }

    private boolean matches(RealmObject o) throws ReflectiveOperationException {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] c : group) {
                // Fields are read with getField, so only public fields can be queried here, while
                // Realm queries any stored field of the class, private ones included.
                all &= Objects.equals(clazz.getField((String) c[0]).get(o), c[1]);
            }
            if (all) return true;
        }
        return false;
    }
}
