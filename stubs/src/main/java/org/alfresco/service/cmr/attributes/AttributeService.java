/* Stand-in of the host (Alfresco) type AttributeService: stores serializable values under key paths of up to three keys. */
package org.alfresco.service.cmr.attributes;

import java.io.Serializable;

/**
 * Key-path attribute storage.
 */
public interface AttributeService
{
    /**
     * @return true if a value is stored under exactly these keys
     */
    boolean exists(Serializable... keys);

    /**
     * @return the value stored under exactly these keys, or null
     */
    Serializable getAttribute(Serializable... keys);

    /**
     * Stores (or replaces) a value under the keys.
     */
    void setAttribute(Serializable value, Serializable... keys);

    /**
     * Removes the value stored under exactly these keys.
     */
    void removeAttribute(Serializable... keys);

    /**
     * Calls back once per stored entry whose keys start with the prefix, until the callback returns false.
     */
    void getAttributes(AttributeQueryCallback callback, Serializable... keyPrefix);

    /**
     * Receives entries found by getAttributes.
     */
    interface AttributeQueryCallback
    {
        /**
         * @param id    the entry id
         * @param value the stored value
         * @param keys  the full keys of the entry
         * @return true to continue, false to stop
         */
        boolean handleAttribute(Long id, Serializable value, Serializable[] keys);
    }
}
