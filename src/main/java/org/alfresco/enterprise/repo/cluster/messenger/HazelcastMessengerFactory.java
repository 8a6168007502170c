/*
 * Turns Hazelcast membership callbacks into ClusterMembershipListener calls, giving each member as
 * a host:port string. setHazelcast must be called before addMembershipListener. The returned id is
 * Hazelcast's own registration id. Attribute-change events are dropped.
 */
package org.alfresco.enterprise.repo.cluster.messenger;

import java.util.Set;

import org.alfresco.enterprise.repo.cluster.core.ClusterMembershipListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

/**
 * Gives access to the cluster messaging of the Hazelcast instance.
 */
public class HazelcastMessengerFactory
{
    private static final Log logger = LogFactory.getLog(HazelcastMessengerFactory.class);

    private HazelcastInstance hazelcast;

    public void setHazelcast(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
    }

    /**
     * Tells the listener about members joining or leaving the Hazelcast cluster.
     *
     * @param listener the listener to add.
     * @return the registration id.
     */
    public String addMembershipListener(final ClusterMembershipListener listener)
    {
        // The anonymous Hazelcast listener captures the caller's listener and forwards only joins
        // and leaves to it.
        String registrationId = hazelcast.getCluster().addMembershipListener(new MembershipListener()
        {
            @Override
            public void memberAdded(MembershipEvent event)
            {
                // The second argument is the event's member set turned into host:port strings, in
                // that set's iteration order.
                listener.memberJoined(address(event.getMember()), addresses(event.getMembers()));
            }

            @Override
            public void memberRemoved(MembershipEvent event)
            {
                listener.memberLeft(address(event.getMember()), addresses(event.getMembers()));
            }

            @Override
            public void memberAttributeChanged(MemberAttributeEvent event)
            {
                // attributes are not tracked
            }
        });
        if (logger.isDebugEnabled())
        {
            logger.debug("Added cluster membership listener " + listener + ": " + registrationId);
        }
        return registrationId;
    }

    private static String address(Member member)
    {
        return member.getAddress().getHost() + ":" + member.getAddress().getPort();
    }

    private static String[] addresses(Set<Member> members)
    {
        return members.stream().map(HazelcastMessengerFactory::address).toArray(String[]::new);
    }
}
