/* Stand-in of the host (Alfresco) type SQLServerDialect: the Microsoft SQL Server dialect with its SQL type names. */
package org.alfresco.repo.domain.dialect;

import java.sql.Types;

/**
 * The Microsoft SQL Server dialect with its SQL type names.
 */
public class SQLServerDialect extends Dialect
{
    /**
     * Registers the column types.
     */
    public SQLServerDialect()
    {
        super();
        // Unlike Alfresco's dialect, no TIMESTAMP mapping here.
        registerColumnType(Types.BIT, "bit");
        registerColumnType(Types.INTEGER, "int");
        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.FLOAT, "float");
        registerColumnType(Types.DOUBLE, "double precision");
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(max)");
    }
}
