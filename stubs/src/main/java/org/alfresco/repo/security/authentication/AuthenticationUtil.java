/* Stand-in of the host (Alfresco) type AuthenticationUtil: keeps the current (run-as) user in a thread-local and runs work as another user. */
package org.alfresco.repo.security.authentication;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * Static access to the current user of the thread.
 */
public final class AuthenticationUtil
{
    private static final String SYSTEM_USER_NAME = "System";

    private static final ThreadLocal<String> RUN_AS_USER = new ThreadLocal<>();

    private AuthenticationUtil()
    {
    }

    /**
     * Work run as a given user.
     *
     * @param <R> the result type
     */
    public interface RunAsWork<R>
    {
        /**
         * @return the result of the work
         */
        R doWork() throws Exception;
    }

    /**
     * Runs the work as the given user, then restores the previous user.
     *
     * @param runAsWork the work
     * @param uid       the user to run as
     * @return the result of the work
     */
    public static <R> R runAs(RunAsWork<R> runAsWork, String uid)
    {
        String previous = RUN_AS_USER.get();
        RUN_AS_USER.set(uid);
        try
        {
            return runAsWork.doWork();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AlfrescoRuntimeException("Error during run as.", e);
        }
        finally
        {
            if (previous == null)
            {
                RUN_AS_USER.remove();
            }
            else
            {
                RUN_AS_USER.set(previous);
            }
        }
    }

    /**
     * Runs the work as the system user.
     *
     * @param runAsWork the work
     * @return the result of the work
     */
    public static <R> R runAsSystem(RunAsWork<R> runAsWork)
    {
        return runAs(runAsWork, SYSTEM_USER_NAME);
    }

    /**
     * @return the name of the system user, "System"
     */
    public static String getSystemUserName()
    {
        return SYSTEM_USER_NAME;
    }

    /**
     * @return the user the thread runs as, or null
     */
    public static String getRunAsUser()
    {
        return RUN_AS_USER.get();
    }

    /**
     * Sets the user the thread runs as.
     *
     * @param userName the user, or null to clear
     */
    public static void setRunAsUser(String userName)
    {
        if (userName == null)
        {
            RUN_AS_USER.remove();
        }
        else
        {
            RUN_AS_USER.set(userName);
        }
    }

    /**
     * Masks a user name for logs, keeping its first two characters.
     *
     * @param userName the user name
     * @return the masked name; names of two characters or fewer (or null) are returned as they are
     */
    public static String maskUsername(String userName)
    {
        if (userName == null || userName.length() <= 2)
        {
            return userName;
        }
        return userName.substring(0, 2) + "*".repeat(userName.length() - 2);
    }
}
