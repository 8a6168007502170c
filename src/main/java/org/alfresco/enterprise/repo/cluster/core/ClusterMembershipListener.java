package org.alfresco.enterprise.repo.cluster.core;

/**
 * Told when a member joins or leaves the cluster.
 */
public interface ClusterMembershipListener
{
    /**
     * @param member the member that joined, as "host:port".
     * @param cluster the current cluster members, as "host:port".
     */
    void memberJoined(String member, String[] cluster);

    /**
     * @param member the member that left, as "host:port".
     * @param cluster the current cluster members, as "host:port".
     */
    void memberLeft(String member, String[] cluster);
}
