package org.alfresco.enterprise.repo.management.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * This object represents a group of JmxOps with identical names. It can split out the ambiguous ops from the
 * unambiguous ones.
 */
class JmxOpGroup
{
    final List<JmxOp> ops;

    /**
     * A null or empty list is rejected, and every op must have the same name as the first. The
     * list is kept by reference, not copied.
     */
    public JmxOpGroup(String opName, List<JmxOp> ops)
    {
        if (ops == null || ops.isEmpty())
        {
            throw new IllegalArgumentException("Illegal ops for JmxOpGroup: " + ops);
        }
        String name = ops.get(0).getName();
        for (JmxOp op : ops)
        {
            if (!op.getName().equals(name))
            {
                throw new IllegalArgumentException("Mismatched name: " + op.getName());
            }
        }
        this.ops = ops;
    }

    /**
     * Gets the ambiguous operations. Return only ops which need to be dealt with differently by the JMX script
     * generator. The MBean may provide operations with same names which have different signatures. There is limited
     * support for this but we can only handle methods with different numbers of parameters.
     * <p>
     * If there is only a single op (i.e ops.length == 1) then it is unambiguous. We return the empty list. If there is
     * more then one op and they all have different numbers of parameters, then we return the empty list. If there is
     * more then one op and two of them have the same number of parameters, then we return one of those ops.
     * </p>
     * 
     * @return the list of ambiguous ops.
     */
    public List<JmxOp> getAmbiguousOps()
    {
        // A single op can never clash with itself.
        boolean operationsAreOverloaded = (ops.size() > 1);
        if (!operationsAreOverloaded)
        {
            return Collections.emptyList();
        }
        // There are overloaded operations, we only support them if they have different numbers of parameters.
        // We therefore put the operations into a Map which is keyed by number of parameters and hence contains
        // ambiguous ops.
        @SuppressWarnings("unchecked")
        MultiValueMap operationsKeyedByParameterCount = new MultiValueMap();
        for (JmxOp op : ops)
        {
            // MultiValueMap adds each op to a collection under its key instead of replacing the
            // earlier one, so ops that share a parameter count stay together.
            operationsKeyedByParameterCount.put(Integer.valueOf(op.getParameterCount()), op);
        }

        List<JmxOp> result = new ArrayList<JmxOp>();
        @SuppressWarnings("unchecked")
        Set entries = operationsKeyedByParameterCount.entrySet();
        for (Object entryObj : entries)
        {
            @SuppressWarnings("unchecked")
            Map.Entry<Integer, List<JmxOp>> entry = (Map.Entry<Integer, List<JmxOp>>) entryObj;
            if (entry.getValue().size() > 1)
            {
                // Only the first op of each clashing count is reported. Example: ops with 1, 1 and
                // 2 parameters give a result holding just the first 1-parameter op.
                result.add(entry.getValue().get(0));
            }
        }
        return result;
    }

    /**
     * Gets the ops of this group without those reported by getAmbiguousOps().
     * 
     * @return a list of unambiguous ops.
     */
    public List<JmxOp> getUnambiguousOps()
    {
        List<JmxOp> result = new ArrayList<JmxOp>();
        result.addAll(ops);
        // removeAll matches by JmxOp.equals. In the 1, 1, 2 example it drops only the first
        // 1-parameter op, leaving the second one and the 2-parameter op.
        result.removeAll(getAmbiguousOps());
        return result;
    }

    /**
     * Gets all of the ops regardless of ambiguity.
     * 
     * @return all ops in thie group.
     */
    public List<JmxOp> getAllOps()
    {
        // The view is read-only, but it still shows changes made to the list that was passed to
        // the constructor.
        return Collections.unmodifiableList(ops);
    }
}
