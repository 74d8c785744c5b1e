// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

/**
 * A query over all objects of one model class, optionally sorted ascending by one field.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private String sortField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<E>(clazz, realm.snapshot(clazz));
        return sortField == null ? results : results.sort(sortField);
    }

    public long count() {
        return realm.snapshot(clazz).size();
    }

    /**
     * Sorts this query ascending by the field and returns it.
     */
    public RealmQuery<E> sort(String fieldName) {
        RealmStore.field(clazz, fieldName);
        sortField = fieldName;
        return this;
    }
}
