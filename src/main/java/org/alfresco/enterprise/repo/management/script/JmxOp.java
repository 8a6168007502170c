package org.alfresco.enterprise.repo.management.script;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Utility object for working with MBean operations
 */
class JmxOp
{

    /**
     * equals and hashCode depend only on this metadata. Two wrappers around equal
     * MBeanOperationInfo count as the same op, and JmxOpGroup's removeAll relies on that.
     */
    private final MBeanOperationInfo opInfo;

    /**
     * Construct
     * 
     * @param opInfo
     */
    public JmxOp(MBeanOperationInfo opInfo)
    {
        this.opInfo = opInfo;
    }

    /**
     * Get the operation name
     * 
     * @return the operation name
     */
    public String getName()
    {
        return opInfo.getName();
    }

    /**
     * Get the number of parameters
     * 
     * @return the number of parameters
     */
    public int getParameterCount()
    {
        return opInfo.getSignature().length;
    }

    /**
     * Get the operation's parameter types
     * 
     * @return the operation's parameter types
     */
    public String[] getParameterTypes()
    {
        List<String> result = new ArrayList<String>(getParameterCount());
        for (MBeanParameterInfo paramInfo : opInfo.getSignature())
        {
            result.add(paramInfo.getType());
        }
        // An operation with no parameters gives an empty array, not null.
        return result.toArray(new String[0]);
    }

    /**
     * Get the op info object
     * 
     * @return the JMX operation meta-data
     */
    public MBeanOperationInfo getMBeanOperationInfo()
    {
        return opInfo;
    }

    /**
     * Get the op signature - including return type as a string.
     * 
     * @return the signature
     */
    public String getSignatureString()
    {
        // For example, an op "reset" taking int and String and returning void gives "reset(int,
        // java.lang.String): void". With no parameters it gives "reset(): void".
        return this.toString();
    }

    @Override
    public boolean equals(Object otherObj)
    {
        return otherObj instanceof JmxOp && ((JmxOp) otherObj).opInfo.equals(this.opInfo);
    }

    @Override
    public int hashCode()
    {
        return opInfo.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder msg = new StringBuilder();
        msg.append(opInfo.getName()).append("(");
        for (int i = 0; i < opInfo.getSignature().length; i++)
        {
            msg.append(opInfo.getSignature()[i].getType());
            // The separator goes only between parameters, never after the last one.
            if (i < opInfo.getSignature().length - 1)
            {
                msg.append(", ");
            }
        }
        msg.append("): ").append(opInfo.getReturnType());
        return msg.toString();
    }
}
