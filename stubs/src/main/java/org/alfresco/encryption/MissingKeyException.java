/* Stand-in of the host (Alfresco) type MissingKeyException: an encryption key is missing. */
package org.alfresco.encryption;

/**
 * An encryption key is missing.
 */
public class MissingKeyException extends Exception
{
    private static final long serialVersionUID = 1L;
}
