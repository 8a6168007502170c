package org.alfresco.enterprise.repo.management.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * An MBean of the bean server as the JMX script root object hands it to scripts: its name, its attributes to read and
 * its operations to run. Overloaded operations are grouped by name (see {@link JmxOpGroup}): an operation is run by its
 * name with as many arguments as its parameters, and an ambiguous one by its signature string (see {@link JmxOp}).
 */
public class ScriptMBean
{
    private final MBeanServer server;
    private final ObjectName name;
    private final MBeanInfo info;
    /**
     * LinkedHashMap keeps the operations in MBeanInfo order, so getOperations lists them in that
     * order and invoke scans them in it.
     */
    private final Map<String, JmxOpGroup> opGroups = new LinkedHashMap<String, JmxOpGroup>();

    public ScriptMBean(MBeanServer server, ObjectName name)
    {
        this.server = server;
        this.name = name;
        try
        {
            this.info = server.getMBeanInfo(name);
        }
        catch (JMException e)
        {
            throw new AlfrescoRuntimeException("Cannot read the MBean " + name, e);
        }
        // Overloads are gathered under their shared name before any group is built, so each
        // JmxOpGroup sees every overload of its name at once.
        Map<String, List<JmxOp>> opsByName = new LinkedHashMap<String, List<JmxOp>>();
        for (MBeanOperationInfo opInfo : info.getOperations())
        {
            opsByName.computeIfAbsent(opInfo.getName(), k -> new ArrayList<JmxOp>()).add(new JmxOp(opInfo));
        }
        opsByName.forEach((opName, ops) -> opGroups.put(opName, new JmxOpGroup(opName, ops)));
    }

    /**
     * @return the MBean's object name
     */
    public String getName()
    {
        return name.toString();
    }

    /**
     * @return the names of the MBean's attributes
     */
    public String[] getAttributeNames()
    {
        List<String> result = new ArrayList<String>();
        for (MBeanAttributeInfo attributeInfo : info.getAttributes())
        {
            result.add(attributeInfo.getName());
        }
        return result.toArray(new String[0]);
    }

    /**
     * @return the value of the attribute
     */
    public Object getAttribute(String attribute)
    {
        try
        {
            return server.getAttribute(name, attribute);
        }
        catch (JMException e)
        {
            throw new AlfrescoRuntimeException("Cannot read the attribute " + attribute + " of " + name, e);
        }
    }

    /**
     * @return the names to run the operations by: each operation name, then the signature string of each ambiguous op
     */
    public String[] getOperations()
    {
        List<String> result = new ArrayList<String>();
        for (JmxOpGroup group : opGroups.values())
        {
            // Each list was created by adding an operation, so a group always holds at least one
            // and get(0) is safe.
            result.add(group.getAllOps().get(0).getName());
            for (JmxOp op : group.getAmbiguousOps())
            {
                result.add(op.getSignatureString());
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Runs an operation: an unambiguous one by its name and number of arguments, any one by its signature string.
     * Numbers are converted to the parameter types.
     * 
     * @return the operation's result
     */
    public Object invoke(String operation, Object[] args)
    {
        JmxOp found = null;
        for (JmxOpGroup group : opGroups.values())
        {
            // Among name matches, only the first unambiguous one with the same number of
            // parameters is taken.
            for (JmxOp op : group.getUnambiguousOps())
            {
                if (found == null && op.getName().equals(operation) && op.getParameterCount() == args.length)
                {
                    found = op;
                }
            }
            // A signature string match has no found == null check. It replaces any name match, and
            // the last one across all groups wins.
            for (JmxOp op : group.getAllOps())
            {
                if (op.getSignatureString().equals(operation))
                {
                    found = op;
                }
            }
        }
        if (found == null)
        {
            throw new AlfrescoRuntimeException("No operation " + operation + " with " + args.length + " arguments on " + name);
        }
        String[] types = found.getParameterTypes();
        Object[] params = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            // Script numbers are narrowed to the declared type, so 5.0 for an "int" parameter
            // arrives as Integer 5. Other values, arrays included, pass unchanged.
            params[i] = args[i] instanceof Number ? toNumber((Number) args[i], types[i]) : args[i];
        }
        try
        {
            // The operation name comes from found, because operation may be a signature string
            // such as "getThreadInfo(long): javax.management.openmbean.CompositeData".
            return server.invoke(name, found.getName(), params, types);
        }
        catch (JMException e)
        {
            throw new AlfrescoRuntimeException("Cannot run the operation " + operation + " of " + name, e);
        }
    }

    /**
     * Narrowing follows Number's rules: 3.7 becomes int 3 and 300 becomes byte 44. Any other type
     * name gets the number as it is.
     */
    private static Object toNumber(Number number, String type)
    {
        switch (type)
        {
            case "int":
            case "java.lang.Integer":
                return number.intValue();
            case "long":
            case "java.lang.Long":
                return number.longValue();
            case "short":
            case "java.lang.Short":
                return number.shortValue();
            case "float":
            case "java.lang.Float":
                return number.floatValue();
            case "double":
            case "java.lang.Double":
                return number.doubleValue();
            case "byte":
            case "java.lang.Byte":
                return number.byteValue();
            default:
                return number;
        }
    }
}
