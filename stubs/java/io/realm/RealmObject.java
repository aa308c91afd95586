// Stand-in for Realm's base class of stored objects (see Realm.java in this folder).
package io.realm;

public abstract class RealmObject {
}
