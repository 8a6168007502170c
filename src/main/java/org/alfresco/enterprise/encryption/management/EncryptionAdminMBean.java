package org.alfresco.enterprise.encryption.management;

import org.alfresco.encryption.MissingKeyException;

/**
 * Management interface that re-encrypts stored encrypted metadata with the keys currently
 * configured in the server key store.
 */
public interface EncryptionAdminMBean
{
    /**
     * Re-encrypt all encrypted metadata based on current server keystore settings.
     *
     * @return  the number of items that were re-encrypted
     * @throws MissingKeyException  if a required key was missing in the key store
     */
    public int reEncrypt() throws MissingKeyException;
}
