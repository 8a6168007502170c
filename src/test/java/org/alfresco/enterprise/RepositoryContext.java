/*
 * Starts one Spring context shared by every test in the JVM. The first call to get copies
 * test-repository.properties into the system properties and then builds the context from
 * HostExample.CONFIG_LOCATIONS. Later calls return the same instance.
 */
package org.alfresco.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.alfresco.repo.example.HostExample;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The running program for the tests: the host stand-in context and the project's context, started once for all tests,
 * with the settings of test-repository.properties.
 */
public final class RepositoryContext
{
    private static ClassPathXmlApplicationContext context;

    private RepositoryContext()
    {
    }

    /**
     * Synchronized so that tests running on parallel threads cannot both see null and build two
     * contexts.
     */
    public static synchronized ClassPathXmlApplicationContext get()
    {
        if (context == null)
        {
            Properties settings = new Properties();
            try (InputStream in = RepositoryContext.class.getResourceAsStream("/test-repository.properties"))
            {
                settings.load(in);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            // putIfAbsent lets a system property that is already set, for example with -D, win
            // over the file's value. This must run before the context is built so the values are
            // in place when it starts.
            settings.stringPropertyNames().forEach(name -> System.getProperties().putIfAbsent(name, settings.getProperty(name)));
            context = new ClassPathXmlApplicationContext(HostExample.CONFIG_LOCATIONS);
            // No test closes the context, so the hook closes it when the JVM exits.
            context.registerShutdownHook();
        }
        return context;
    }

    public static <T> T bean(String name, Class<T> type)
    {
        return get().getBean(name, type);
    }
}
