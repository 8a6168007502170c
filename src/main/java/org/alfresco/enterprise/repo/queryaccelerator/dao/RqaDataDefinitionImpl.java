/*
 * Runs MyBatis statements through a SqlSessionTemplate to drop a query set table, to count tables
 * with a given name, and to list all query set table names. Each call passes a parameter map keyed
 * "tablename", and the template must be set before use.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;

/**
 * Class for RQA table operations, adding/dropping.
 *
 */
public class RqaDataDefinitionImpl implements RqaDataDefinition
{
    private static final String DELETE_TABLE = "alfresco.rqa.rqa_Delete_Table";
    private static final String SELECT_ALL_QUERY_SET_TABLE_NAMES = "alfresco.rqa.select_AllQuerySetTableNames";
    private static final String SELECT_COUNT_BY_TABLE_NAME = "select_CountByTableName";

    private SqlSessionTemplate template;

    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate)
    {
        this.template = sqlSessionTemplate;
    }

    @Override
    public void dropTable(String tableName) throws SQLException
    {
        Map<String, Serializable> deleteMap = new HashMap<String, Serializable>(2);
        deleteMap.put("tablename", tableName);
        template.delete(DELETE_TABLE, deleteMap);
    }

    /**
     * Checks if table with the given name exists
     *
     * @param tableName the table name to check
     * @return boolean <code>true</code> that the table exists otherwise <code>false</code>
     */
    @Override
    public boolean isTableInDatabase(String tableName) throws SQLException
    {

        Map<String, Serializable> params = new HashMap<String, Serializable>(1);
        // The name is wrapped in single quotes before it is passed, so "qs_one" becomes
        // "'qs_one'".
        params.put("tablename", String.format("'%s'",tableName));
        // selectOne must return a Long, because a null would throw on unboxing. Any count above
        // zero is taken to mean the table exists.
        long count = (Long) template.selectOne(SELECT_COUNT_BY_TABLE_NAME, params);
        return count > 0;
    }

    @Override
    public Set<String> getAllQuerySetTableNames()
    {
        List<String> result = template.selectList(SELECT_ALL_QUERY_SET_TABLE_NAMES);
        // Copying into a HashSet drops duplicate names and any order the query returned.
        return new HashSet<>(result);
    }
}
