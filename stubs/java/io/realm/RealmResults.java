// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * The objects a query found, as a snapshot taken when it ran: the objects are the live ones, but
 * deleting one leaves the list unchanged, so iterating while deleting never fails.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        // Later commits never change these results, unlike real Realm, whose RealmResults update
        // themselves as the data changes.
        this.items = Collections.unmodifiableList(items);
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /**
     * Returns new results sorted ascending by the field; nulls come first.
     */
    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<E>(clazz, RealmStore.sorted(items, clazz, fieldName));
    }
}
