package org.alfresco.enterprise.repo.authorization;

/**
 * Counts the users authorized and deauthorized to use the repository.
 */
public interface AuthorizationService
{
    /**
     * @return the number of authorized users.
     */
    long getAuthorizedUsersCount();

    /**
     * @return the number of deauthorized users.
     */
    long getDeauthorizedUsersCount();
}
