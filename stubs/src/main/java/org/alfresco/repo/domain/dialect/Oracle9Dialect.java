/* Stand-in of the host (Alfresco) type Oracle9Dialect: the Oracle dialect with its SQL type names. */
package org.alfresco.repo.domain.dialect;

import java.sql.Types;

/**
 * The Oracle dialect with its SQL type names.
 */
public class Oracle9Dialect extends Dialect
{
    /**
     * Registers the column types.
     */
    public Oracle9Dialect()
    {
        super();
        // Unlike Alfresco's dialect, no TIMESTAMP mapping here.
        registerColumnType(Types.BIT, "NUMBER(1,0)");
        registerColumnType(Types.INTEGER, "NUMBER(10,0)");
        registerColumnType(Types.BIGINT, "NUMBER(19,0)");
        registerColumnType(Types.FLOAT, "FLOAT");
        registerColumnType(Types.DOUBLE, "DOUBLE PRECISION");
        registerColumnType(Types.VARCHAR, 4000, "VARCHAR2($l CHAR)");
        registerColumnType(Types.VARCHAR, "CLOB");
    }
}
