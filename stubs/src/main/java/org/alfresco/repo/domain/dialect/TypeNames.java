/* Stand-in of the host (Alfresco) type TypeNames: maps JDBC type codes (and capacities) to a database's SQL type names. */
package org.alfresco.repo.domain.dialect;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * SQL type names by JDBC type code. A name may hold the placeholders $l (length), $p (precision) and $s (scale).
 */
public class TypeNames
{
    private final Map<Integer, String> defaults = new HashMap<>();
    private final Map<Integer, TreeMap<Long, String>> weighted = new HashMap<>();

    /**
     * @param typeCode a java.sql.Types code
     * @return the default type name
     * @throws IllegalArgumentException if the code has no default
     */
    public String get(int typeCode)
    {
        String name = defaults.get(typeCode);
        if (name == null)
        {
            throw new IllegalArgumentException("No default type mapping for java.sql.Types " + typeCode);
        }
        return name;
    }

    /**
     * @param typeCode  a java.sql.Types code
     * @param size      the length
     * @param precision the precision
     * @param scale     the scale
     * @return the name registered for the smallest capacity at least size, else the default, with placeholders replaced
     */
    public String get(int typeCode, long size, int precision, int scale)
    {
        TreeMap<Long, String> byCapacity = weighted.get(typeCode);
        Map.Entry<Long, String> entry = byCapacity == null ? null : byCapacity.ceilingEntry(size);
        String name = entry != null ? entry.getValue() : get(typeCode);
        return name.replace("$l", Long.toString(size))
                .replace("$p", Integer.toString(precision))
                .replace("$s", Integer.toString(scale));
    }

    /**
     * Registers a name for a type code up to a capacity.
     */
    public void put(int typeCode, long capacity, String value)
    {
        weighted.computeIfAbsent(typeCode, k -> new TreeMap<>()).put(capacity, value);
    }

    /**
     * Registers the default name of a type code.
     */
    public void put(int typeCode, String value)
    {
        defaults.put(typeCode, value);
    }
}
