/* Stand-in of the host (Alfresco) type PostgreSQLDialect: the PostgreSQL dialect with its SQL type names. */
package org.alfresco.repo.domain.dialect;

import java.sql.Types;

/**
 * The PostgreSQL dialect with its SQL type names.
 */
public class PostgreSQLDialect extends Dialect
{
    /**
     * Registers the column types.
     */
    public PostgreSQLDialect()
    {
        super();
        // Unlike Alfresco's, this maps no TIMESTAMP.
        registerColumnType(Types.BIT, "bool");
        registerColumnType(Types.INTEGER, "int4");
        registerColumnType(Types.BIGINT, "int8");
        registerColumnType(Types.FLOAT, "float4");
        registerColumnType(Types.DOUBLE, "float8");
        registerColumnType(Types.VARCHAR, "varchar($l)");
    }
}
