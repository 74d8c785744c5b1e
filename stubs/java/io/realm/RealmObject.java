// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

/**
 * Base class of the models. The persisted fields are the model's own non-static, non-transient
 * declared fields; the store link below is bookkeeping only and is never written.
 */
public abstract class RealmObject {
    // Set while the object is held by a store; cleared when it is deleted.
    transient RealmStore realmStore;

    /**
     * Removes this object from its realm. Needs an open transaction on the current thread.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalStateException("Object is not managed by a Realm or was already deleted.");
        }
        store.delete(this);
        realmStore = null;
    }
}
