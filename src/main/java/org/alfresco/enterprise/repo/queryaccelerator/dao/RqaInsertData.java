/*
 * Holds a table name and the column values for one insert, both fixed at construction. The list is
 * stored as passed, so any later change the caller makes to it shows through getColumns.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.util.List;

import org.alfresco.enterprise.repo.queryaccelerator.data.RqaColumnValue;

public class RqaInsertData
{
    private final String tablename;
    private final List<RqaColumnValue> columns;

    public RqaInsertData(String tablename, List<RqaColumnValue> columns)
    {
        this.tablename = tablename;
        this.columns = columns;
    }

    public String getTablename()
    {
        return tablename;
    }

    public List<RqaColumnValue> getColumns()
    {
        return columns;
    }
}
