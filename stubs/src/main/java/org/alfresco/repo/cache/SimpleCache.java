/* Stand-in of the host (Alfresco) type SimpleCache: a basic key/value cache contract. */
package org.alfresco.repo.cache;

import java.io.Serializable;
import java.util.Collection;

/**
 * A simple key/value cache.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface SimpleCache<K extends Serializable, V>
{
    /**
     * @return true if the key has a value
     */
    boolean contains(K key);

    /**
     * @return the keys currently cached
     */
    Collection<K> getKeys();

    /**
     * @return the value, or null
     */
    V get(K key);

    /**
     * Stores a value.
     */
    void put(K key, V value);

    /**
     * Removes a key.
     */
    void remove(K key);
}
