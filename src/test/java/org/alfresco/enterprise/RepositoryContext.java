package org.alfresco.enterprise;

import org.alfresco.repo.example.HostExample;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The running program for the tests: the host stand-in context and the project's context, started once for all tests.
 */
public final class RepositoryContext
{
    private static ClassPathXmlApplicationContext context;

    private RepositoryContext()
    {
    }

    public static synchronized ClassPathXmlApplicationContext get()
    {
        if (context == null)
        {
            context = new ClassPathXmlApplicationContext(HostExample.CONFIG_LOCATIONS);
            context.registerShutdownHook();
        }
        return context;
    }

    public static <T> T bean(String name, Class<T> type)
    {
        return get().getBean(name, type);
    }
}
