package org.alfresco.enterprise.encryption.management;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * Management interface exposing the key aliases of the key stores and their backups, and a reload
 * operation.
 */
public interface AlfrescoKeyStoreMBean
{
    /**
     * @return The key aliases of the key stores.
     */
    CompositeData getKeyAliases() throws OpenDataException;

    /**
     * @return The key aliases of the backup key stores.
     */
    CompositeData getBackupKeyAliases() throws OpenDataException;

    /**
     * Reloads the key stores.
     */
    void reload();
}
