/* Stand-in of the host (Alfresco) type Dialect: the database dialect, holding the SQL type names of the database. */
package org.alfresco.repo.domain.dialect;

/**
 * Base database dialect. Subclasses register their column types.
 */
public class Dialect
{
    private final TypeNames typeNames = new TypeNames();

    /**
     * Registers a column type for a capacity.
     *
     * @param code     a java.sql.Types code
     * @param capacity the largest length this name serves
     * @param name     the SQL type name ($l, $p and $s are replaced)
     */
    protected void registerColumnType(int code, long capacity, String name)
    {
        typeNames.put(code, capacity, name);
    }

    /**
     * Registers the default column type of a code.
     *
     * @param code a java.sql.Types code
     * @param name the SQL type name ($l, $p and $s are replaced)
     */
    protected void registerColumnType(int code, String name)
    {
        typeNames.put(code, name);
    }
}
