/* Stand-in of the host (Alfresco) type DefaultSimpleCache: an in-memory SimpleCache backed by a ConcurrentHashMap. */
package org.alfresco.repo.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache. Null values are not stored (putting null removes the key).
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class DefaultSimpleCache<K extends Serializable, V> implements SimpleCache<K, V>
{
    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();

    @Override
    public boolean contains(K key)
    {
        return map.containsKey(key);
    }

    @Override
    public Collection<K> getKeys()
    {
        return List.copyOf(map.keySet());
    }

    @Override
    public V get(K key)
    {
        return map.get(key);
    }

    @Override
    public void put(K key, V value)
    {
        if (value == null)
        {
            map.remove(key);
        }
        else
        {
            map.put(key, value);
        }
    }

    @Override
    public void remove(K key)
    {
        map.remove(key);
    }
}
