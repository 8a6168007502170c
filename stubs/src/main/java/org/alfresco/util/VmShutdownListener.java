/* Stand-in of the host (Alfresco) type VmShutdownListener: only holds the exception thrown when work stops because the VM is shutting down. */
package org.alfresco.util;

/**
 * Holder of {@link VmShutdownException}.
 */
public class VmShutdownListener
{
    /**
     * Thrown when work is abandoned because the VM is shutting down.
     */
    public static class VmShutdownException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }
}
