/*
 * Starts an optional Hazelcast member and keeps a per-repository record of servers in the
 * attribute service. Each record is keyed by .clusterServers, the repository id and the server's
 * ip:port, and its value is the clustering flag. init must run after the setters. The membership
 * getters then compare those records with Hazelcast's live member list to find offline members and
 * servers that are not clustered. On each context refresh a ClusterServiceInitialisedEvent
 * carrying this service is published.
 */
package org.alfresco.enterprise.repo.cluster.core;

import java.util.Set;
import java.util.TreeSet;

import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * The {@link ClusterService} on Hazelcast. When clustering is enabled, a Hazelcast member bound to the configured
 * interface joins the configured members over TCP-IP. Every server records itself in the attribute service as a server
 * of the repository, a cluster member or not.
 */
public class HazelcastClusterService implements ClusterService, ApplicationEventPublisherAware,
        ApplicationListener<ContextRefreshedEvent>
{
    private static final Log logger = LogFactory.getLog(HazelcastClusterService.class);
    /**
     * This is the first key of each server record. The second key is the repository id and the
     * third is ip:port, which getServers reads back as keys[2].
     */
    private static final String SERVERS_KEY = ".clusterServers";

    private boolean clusteringEnabled;
    private String clusterName;
    private String members;
    private String bindAddress;
    private int port;
    private AttributeService attributeService;
    private DescriptorDAO currentRepoDescriptorDAO;
    private ApplicationEventPublisher eventPublisher;
    /**
     * This stays null when clustering is disabled or before init. The address getters then fall
     * back to bindAddress and port.
     */
    private HazelcastInstance hazelcast;

    public void setClusteringEnabled(boolean clusteringEnabled)
    {
        this.clusteringEnabled = clusteringEnabled;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public void setMembers(String members)
    {
        this.members = members;
    }

    public void setBindAddress(String bindAddress)
    {
        this.bindAddress = bindAddress;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setAttributeService(AttributeService attributeService)
    {
        this.attributeService = attributeService;
    }

    public void setCurrentRepoDescriptorDAO(DescriptorDAO currentRepoDescriptorDAO)
    {
        this.currentRepoDescriptorDAO = currentRepoDescriptorDAO;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Starts the Hazelcast member when clustering is enabled and records this server.
     */
    public void init()
    {
        // With clustering disabled no member starts, but the server is still recorded below with
        // the value false.
        if (clusteringEnabled)
        {
            Config config = new Config();
            config.getGroupConfig().setName(clusterName);
            // These properties turn off the usage report, keep sockets off the wildcard address so
            // that only the interface added below is used, and shorten the wait before joining to
            // one second.
            config.setProperty("hazelcast.phone.home.enabled", "false");
            config.setProperty("hazelcast.socket.bind.any", "false");
            config.setProperty("hazelcast.wait.seconds.before.join", "1");
            NetworkConfig network = config.getNetworkConfig().setPort(port);
            // With a port count of 10, Hazelcast may take any of port to port+9, e.g. 5702 when
            // 5701 is busy. For that reason getMemberPort reads the port back from the live
            // member.
            network.setPortCount(10);
            network.getInterfaces().setEnabled(true).addInterface(bindAddress);
            JoinConfig join = network.getJoin();
            join.getMulticastConfig().setEnabled(false);
            // The whole members string is added as one entry. Multicast is off, so only these
            // TCP-IP addresses are tried when joining.
            join.getTcpIpConfig().setEnabled(true).addMember(members);
            hazelcast = Hazelcast.newHazelcastInstance(config);
        }
        // This runs after the member has started, so the recorded ip:port is the address Hazelcast
        // actually bound rather than the configured one.
        attributeService.setAttribute(clusteringEnabled, SERVERS_KEY, repositoryId(), getMemberIP() + ":" + getMemberPort());
        // hazelcast.getCluster() is only reached on the enabled branch, where the instance was
        // just created.
        logger.info("Cluster service started, clustering " + (clusteringEnabled ? "enabled: " + hazelcast.getCluster() : "disabled"));
    }

    /**
     * Leaves the cluster.
     */
    public void shutdown()
    {
        // The null check covers both a disabled cluster and a shutdown without an init.
        if (hazelcast != null)
        {
            hazelcast.shutdown();
        }
    }

    /**
     * @return the Hazelcast member, or null when clustering is disabled.
     */
    public HazelcastInstance getHazelcastInstance()
    {
        return hazelcast;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event)
    {
        // The event is published after the context has been refreshed rather than during init, so
        // listeners receive a fully built service.
        eventPublisher.publishEvent(new ClusterServiceInitialisedEvent(this));
    }

    @Override
    public boolean isClusteringEnabled()
    {
        return clusteringEnabled;
    }

    @Override
    public String getMemberIP()
    {
        // When clustered, the host comes from the live local member. When not clustered, the
        // configured bind address is returned.
        return hazelcast == null ? bindAddress : hazelcast.getCluster().getLocalMember().getAddress().getHost();
    }

    @Override
    public Integer getMemberPort()
    {
        return hazelcast == null ? port : hazelcast.getCluster().getLocalMember().getAddress().getPort();
    }

    @Override
    public int getNumActiveClusterMembers()
    {
        // The count includes this node, so a running single-node cluster gives 1. A result of 0
        // means clustering is off here.
        return hazelcast == null ? 0 : hazelcast.getCluster().getMembers().size();
    }

    @Override
    public Set<String> getRegisteredNonMembers(String ip, Integer port)
    {
        Set<String> nonMembers = getServers(false);
        nonMembers.remove(ip + ":" + port);
        return nonMembers;
    }

    @Override
    public Set<String> getOfflineMembers()
    {
        // Gives the recorded clustered servers minus those Hazelcast lists now. If this node is
        // not clustered, nothing is removed and every clustered record counts as offline.
        Set<String> offline = getServers(true);
        if (hazelcast != null)
        {
            for (Member member : hazelcast.getCluster().getMembers())
            {
                offline.remove(member.getAddress().getHost() + ":" + member.getAddress().getPort());
            }
        }
        return offline;
    }

    private Set<String> getServers(boolean clustered)
    {
        // The TreeSet sorts the addresses and drops duplicates. Each call builds a new set, so
        // callers may change it.
        Set<String> servers = new TreeSet<>();
        attributeService.getAttributes((id, value, keys) ->
        {
            // For a value that is null or not a Boolean, this test fails for both flags, so such
            // records appear in neither list.
            if (Boolean.valueOf(clustered).equals(value))
            {
                servers.add((String) keys[2]);
            }
            // Returning true tells the attribute service to keep going through all the records.
            return true;
        }, SERVERS_KEY, repositoryId());
        return servers;
    }

    private String repositoryId()
    {
        // Every record key includes this id, so records stored under another repository id are
        // never read.
        return currentRepoDescriptorDAO.getDescriptor().getId();
    }
}
