package org.alfresco.enterprise.repo.cluster.core;

import java.util.Set;

/**
 * Gives the state of the repository cluster and of this member in it.
 */
public interface ClusterService
{
    /**
     * @return true if clustering is enabled for this repository.
     */
    boolean isClusteringEnabled();

    /**
     * @return the IP address of this cluster member.
     */
    String getMemberIP();

    /**
     * @return the port of this cluster member.
     */
    Integer getMemberPort();

    /**
     * @return the number of members currently active in the cluster.
     */
    int getNumActiveClusterMembers();

    /**
     * Finds the servers registered against the repository that are not members of the cluster.
     *
     * @param ip the IP address of the calling member.
     * @param port the port of the calling member.
     * @return the registered non-members as "ip:port" strings.
     */
    Set<String> getRegisteredNonMembers(String ip, Integer port);

    /**
     * @return the registered cluster members that are currently offline, as "ip:port" strings.
     */
    Set<String> getOfflineMembers();
}
