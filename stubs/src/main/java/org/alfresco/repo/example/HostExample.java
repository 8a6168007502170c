/* Stand-in of the host (Alfresco) start: loads the host stand-in context and the project's context, as the host loads them, and runs until stopped. */
package org.alfresco.repo.example;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class HostExample
{
    /** The host's own context and the project's, in the order the host loads them. */
    public static final String[] CONFIG_LOCATIONS = {"classpath:alfresco/host/host-context.xml",
            "classpath:alfresco/enterprise/enterprise-context.xml"};

    private static final Log LOGGER = LogFactory.getLog(HostExample.class);

    public static void main(String[] args) throws InterruptedException
    {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONFIG_LOCATIONS);
        context.registerShutdownHook();
        LOGGER.info("Repository started with " + context.getBeanDefinitionCount() + " beans; stop it with Ctrl+C");
        System.out.println("Repository started; stop it with Ctrl+C");
        Thread.currentThread().join();
    }
}
