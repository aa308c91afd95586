// Stand-in for the interface of Realm's generated proxy classes (see ../Realm.java). This store
// keeps plain objects, so no class implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
