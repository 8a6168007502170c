/* Stand-in of the host (Spring Surf) type AbstractLifecycleBean: calls onBootstrap when its Spring context is refreshed and onShutdown when it is closed. */
package org.springframework.extensions.surf.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Base class of beans that start and stop with their application context.
 */
public abstract class AbstractLifecycleBean implements ApplicationListener<ApplicationEvent>, ApplicationContextAware
{
    private static final Log LOGGER = LogFactory.getLog(AbstractLifecycleBean.class);

    private ApplicationContext applicationContext;

    /**
     * @param applicationContext the context this bean lives in
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    /**
     * Dispatches refresh and close events of this bean's own context to onBootstrap and onShutdown.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        if (event instanceof ContextRefreshedEvent refreshed && refreshed.getApplicationContext() == applicationContext)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Bootstrapping " + getClass().getName());
            }
            onBootstrap(event);
        }
        else if (event instanceof ContextClosedEvent closed && closed.getApplicationContext() == applicationContext)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Shutting down " + getClass().getName());
            }
            onShutdown(event);
        }
    }

    /**
     * Called when the context has started.
     *
     * @param event the refresh event
     */
    protected abstract void onBootstrap(ApplicationEvent event);

    /**
     * Called when the context is closing.
     *
     * @param event the close event
     */
    protected abstract void onShutdown(ApplicationEvent event);
}
