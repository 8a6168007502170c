/*
 * Maps each query set operation to a named MyBatis statement that runs through a
 * SqlSessionTemplate. Each call passes either a parameter map keyed "tablename" and "nodeId" or a
 * small data object. For population, the injected factory builds a context. populateTable runs
 * that context over one node id range, and computeEstimatedSize renders its SQL and hands the
 * select part to TableStatsHelper. markDeleted records a mark row per node, and
 * onPopulationFinished deletes marked nodes for the context's table. All three setters must be
 * called before any operation runs.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.data.RqaColumnValue;
import org.alfresco.enterprise.repo.queryaccelerator.population.QuerySetPopulationContext;
import org.alfresco.enterprise.repo.queryaccelerator.population.QuerySetPopulationContextFactory;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * Class for RQA DAO operations. Uses statement names that are defined in the MyBatis XML mapping files {@link RqaDAO}
 *
 */
public class RqaDAOImpl implements RqaDAO
{
    private static final String INSERT_NODE = "alfresco.rqa.node.rqa_Insert_Node";
    private static final String UPDATE_NODE = "alfresco.rqa.node.rqa_Update_Node";
    private static final String DELETE_NODE = "alfresco.rqa.node.rqa_Delete_Node";
    private static final String POPULATE_TABLE = "alfresco.rqa.population.populate_querySet";
    private static final String INSERT_DELETE_MARK = "alfresco.rqa.node.rqa_Mark_Node_Deleted_Insert";
    private static final String UPDATE_DELETE_MARK = "alfresco.rqa.node.rqa_Mark_Node_Deleted_Update";
    private static final String DELETE_MARKED_NODES = "alfresco.rqa.node.rqa_Delete_Marked_Nodes";
    /**
     * The column name under which the node id is stored when a new row is inserted.
     */
    private static final String NODE_ID = "node_id";

    private SqlSessionTemplate template;
    private QuerySetPopulationContextFactory populationContextFactory;
    private TableStatsHelper tableStatsHelper;

    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate)
    {
        this.template = sqlSessionTemplate;
    }

    public void setPopulationContextFactory(QuerySetPopulationContextFactory populationContextFactory)
    {
        this.populationContextFactory = populationContextFactory;
    }

    public void setTableStatsHelper(TableStatsHelper tableStatsHelper)
    {
        this.tableStatsHelper = tableStatsHelper;
    }

    @Override
    public void insertNode(Long nodeId, String tableName, Set<RqaColumnValue> columns)
    {
        // Builds an ordered list so the node id is the first column, followed by the caller's
        // columns in the set's iteration order.
        List<RqaColumnValue> insertColumns = new ArrayList<>();
        insertColumns.add(new RqaColumnValue(NODE_ID, nodeId, Long.class));
        insertColumns.addAll(columns);
        RqaInsertData insertData = new RqaInsertData(tableName, insertColumns);
        template.insert(INSERT_NODE, insertData);
    }

    @Override
    public int updateNode(Long nodeId, String tableName, Set<RqaColumnValue> columns)
    {
        RqaUpdateData updateData = new RqaUpdateData(tableName, nodeId, columns);
        // Returns the affected row count that MyBatis reports, so 0 means the mapped update
        // touched no row for this node id.
        return template.update(UPDATE_NODE, updateData);
    }

    @Override
    public void deleteNode(Long nodeId, String tableName)
    {
        Map<String, Serializable> deleteMap = new HashMap<String, Serializable>(2);
        deleteMap.put("tablename", tableName);
        deleteMap.put("nodeId", nodeId);
        template.delete(DELETE_NODE, deleteMap);
    }

    @Override
    public QuerySetPopulationContext createPopulationContext(QuerySetInfo querySetInfo)
    {
        return this.populationContextFactory.create(querySetInfo);
    }

    @Override
    public int populateTable(QuerySetPopulationContext context, Long minNodeId, Long maxNodeId)
    {
        // The context receives the node id bounds before it is passed as the statement parameter.
        // The result is the insert count that MyBatis reports for that range.
        return template.insert(POPULATE_TABLE, context.withPagination(minNodeId, maxNodeId));
    }

    @Override
    public long computeEstimatedSize(QuerySetInfo querySetInfo)
    {

        QuerySetPopulationContext context = createPopulationContext(querySetInfo);
        // The rendered SQL must contain lowercase "select". Otherwise indexOf gives -1 and the
        // substring call throws. For example, "insert into t (a) select n.id from n" is cut to
        // "select n.id from n".
        String insertSQL = computePopulateTableSQLSample(context);
        // Only the select part of the "insert ... select ..." statement is explained,
        // as it is what determines how many rows get selected
        String selectSQL = insertSQL.substring(insertSQL.indexOf("select"));
        // No parameters are passed, so the select is explained as rendered. The result is -1 when
        // the dialect is not handled or the explain fails.
        return tableStatsHelper.getApproximateTableRecord(selectSQL);
    }

    @Override
    public String computePopulateTableSQLSample(QuerySetPopulationContext context)
    {
        // Hands the template to the context, which renders the SQL itself.
        return context.computeSQL(template);
    }

    @Override
    public int onPopulationFinished(QuerySetPopulationContext context)
    {
        Map<String, Serializable> params = new HashMap<String, Serializable>(2);
        params.put("tablename", context.getQuerySet().getTableName());
        // Returns the number of rows the delete statement reports.
        return template.delete(DELETE_MARKED_NODES, params);
    }

    @Override
    public void markDeleted(long nodeId, String querySetTableName)
    {
        Map<String, Serializable> params = new HashMap<String, Serializable>(2);
        params.put("tablename", querySetTableName);
        params.put("nodeId", nodeId);
        // Tries the update first and inserts a mark only when no row matched. Repeated calls for
        // the same node therefore update the existing mark instead of inserting another.
        int updatedRows = template.update(UPDATE_DELETE_MARK, params);
        if (updatedRows == 0)
        {
            template.insert(INSERT_DELETE_MARK, params);
        }
    }

}
