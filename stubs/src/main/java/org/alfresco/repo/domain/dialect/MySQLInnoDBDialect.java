/* Stand-in of the host (Alfresco) type MySQLInnoDBDialect: the MySQL (InnoDB) dialect with its SQL type names; long strings become text. */
package org.alfresco.repo.domain.dialect;

import java.sql.Types;

/**
 * The MySQL (InnoDB) dialect with its SQL type names; long strings become text.
 */
public class MySQLInnoDBDialect extends Dialect
{
    /**
     * Registers the column types.
     */
    public MySQLInnoDBDialect()
    {
        super();
        registerColumnType(Types.BIT, "bit");
        registerColumnType(Types.INTEGER, "integer");
        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.FLOAT, "float");
        registerColumnType(Types.DOUBLE, "double precision");
        registerColumnType(Types.VARCHAR, "text");
        registerColumnType(Types.VARCHAR, 255, "varchar($l)");
    }
}
