package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.SQLException;
import java.util.Set;

/**
 * Operations on the RQA query set tables
 */
public interface RqaDataDefinition
{
    void dropTable(String tableName) throws SQLException;

    boolean isTableInDatabase(String tableName) throws SQLException;

    /**
     * Names come back as a set, so duplicates collapse.
     */
    Set<String> getAllQuerySetTableNames();
}
