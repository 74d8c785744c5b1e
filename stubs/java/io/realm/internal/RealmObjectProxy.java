// Stand-in for Realm for running under Robolectric, written from the project's callers.
package io.realm.internal;

/**
 * Marker the model constructors test for. Nothing implements it in the stand-in, so the models'
 * injection branch never runs.
 */
public interface RealmObjectProxy {
    /**
     * Realm's interface also declares realmGet$proxyState.
     */
    void realm$injectObjectContext();
}
