/* Stand-in of the host (Alfresco) type EntityLookupCache: only a type here; the project passes it around without calling it. */
package org.alfresco.repo.cache.lookup;

/**
 * Entity cache by id and by value key (no behaviour needed here).
 *
 * @param <K>  the id type
 * @param <V>  the entity type
 * @param <VK> the value key type
 */
public class EntityLookupCache<K, V, VK>
{
    /**
     * Creates an empty cache.
     */
    public EntityLookupCache()
    {
    }
}
