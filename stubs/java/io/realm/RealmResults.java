// Stand-in for Realm's query results (see Realm.java in this folder): a snapshot list of the
// matching stored objects; changes to those objects are written on the next commit.
package io.realm;

import java.util.ArrayList;

/**
 * Realm's results throw UnsupportedOperationException on add; this list accepts it.
 */
public class RealmResults<E> extends ArrayList<E> {
}
