package org.alfresco.enterprise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The program starts as the host starts it: the host's context and the project's, on the database.
 */
class StartTest
{
    @Test
    void startsWithTheProjectContext() throws Exception
    {
        RepositoryContext.get();
        // This MBean comes from the project's context, so its registration shows that context
        // loaded with the host's.
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("Alfresco:Name=RqaQuerySet")));
    }
}
