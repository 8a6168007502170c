package org.alfresco.enterprise.repo.cluster.core;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the {@link ClusterService} has been initialised.
 */
public class ClusterServiceInitialisedEvent extends ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    public ClusterServiceInitialisedEvent(ClusterService source)
    {
        super(source);
    }

    /**
     * @return the initialised cluster service.
     */
    public ClusterService getClusterService()
    {
        return (ClusterService) getSource();
    }
}
