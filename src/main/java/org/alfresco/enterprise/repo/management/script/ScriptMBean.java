package org.alfresco.enterprise.repo.management.script;

import javax.management.ObjectName;

/**
 * An MBean of the bean server as the JMX script root object hands it to scripts.
 */
public class ScriptMBean
{
    private final ObjectName name;

    public ScriptMBean(ObjectName name)
    {
        this.name = name;
    }

    /**
     * @return the MBean's object name
     */
    public String getName()
    {
        return name.toString();
    }
}
