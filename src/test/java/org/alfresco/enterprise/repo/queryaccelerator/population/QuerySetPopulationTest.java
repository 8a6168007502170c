/*
 * Writes two query set config files: set p with four cm properties, and set s with cm:name plus
 * the countable aspect. It refreshes them, waits until both are LIVE, and reads their tables with
 * plain SQL by node_id to compare against node state. Node changes made afterwards must show in
 * the table as soon as the call returns. The test then checks the size estimate against a full
 * repopulation, and runs population workers from the factory bean for a cancel and for a failure.
 * The finally block deletes the files and removes versions 1 and 2 of p and version 1 of s.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;

import javax.sql.DataSource;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.*;
import org.alfresco.enterprise.repo.queryaccelerator.dao.RqaDAO;
import org.alfresco.enterprise.repo.queryaccelerator.sql.QuerySetInfoImpl;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.permissions.AclCrudDAOImpl;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.cmr.repository.*;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Population of new query set tables, their sync with node changes, cancel, failure and the estimated size. */
class QuerySetPopulationTest
{
    /**
     * The cm-namespace qnames used as set columns; countable is the aspect, and hits is set
     * together with it.
     */
    private static final QName COUNTABLE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "countable");
    private static final QName HITS = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "hits");
    private static final QName FROM = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "from");
    private static final QName LATITUDE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "latitude");

    private final QuerySetConfigService service = RepositoryContext.bean("querySetConfigService", QuerySetConfigService.class);
    private final NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
    private final RqaDAO rqaDAO = RepositoryContext.bean("rqaDAO", RqaDAO.class);
    private final JdbcTemplate jdbc = new JdbcTemplate(RepositoryContext.bean("dataSource", DataSource.class));
    private final String p = "qa_pop" + System.currentTimeMillis();
    private final String s = p + "_s";
    /**
     * The table of set p, version 1.
     */
    private final String t = "alf_qs_" + p + "_v1";

    private NodeRef create(Map<QName, Serializable> properties)
    {
        return nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT, properties).getChildRef();
    }

    private long id(NodeRef node)
    {
        return (Long) nodeService.getProperty(node, ContentModel.PROP_NODE_DBID);
    }

    /**
     * The SQL is built by joining strings. The values keep the order of the selected columns, and
     * null means the node has no row at all.
     */
    private List<Object> row(String columns, String table, Object nodeId)
    {
        List<Map<String, Object>> rows = jdbc.queryForList("select " + columns + " from " + table + " where node_id = " + nodeId);
        return rows.isEmpty() ? null : new ArrayList<>(rows.get(0).values());
    }

    /**
     * Every set written here is version 1; single quotes become double quotes as in the JSON
     * above.
     */
    private Path write(String name, String columns) throws Exception
    {
        return Files.writeString(Files.createDirectories(Path.of(service.getConfigPath())).resolve(name + ".json"), ("{'name':'" + name + "','version':1," + columns + "}").replace('\'', '"'));
    }

    /**
     * compareTo uses enum order, so the wait ends at LIVE or at any status declared after it. It
     * polls at most 100 times, 100 ms apart.
     */
    private QuerySetStatus waitDone(String name) throws InterruptedException
    {
        for (int i = 0; i < 100 && service.getQuerySetStatus(name, 1).compareTo(QuerySetStatus.LIVE) < 0; i++)
        {
            Thread.sleep(100);
        }
        return service.getQuerySetStatus(name, 1);
    }

    @Test
    void populationSyncCancelFailureAndEstimate() throws Exception
    {
        // owner_id must hold this authority's id; getOrCreate makes sure it exists before node a
        // names it as owner.
        long owner = RepositoryContext.bean("aclCrudDAO", AclCrudDAOImpl.class).getOrCreateAuthority("qa-owner").getId();
        // alf_type must hold the id of the content type's qname, the first member of the pair.
        long type = RepositoryContext.bean("qnameDAO", QNameDAO.class).getQName(ContentModel.TYPE_CONTENT).getFirst();
        // Formatted first and parsed back for the node, so the column text can be compared exactly
        // with this string.
        String from = ISO8601DateFormat.format(new Date());
        NodeRef a = create(Map.of(ContentModel.PROP_NAME, p + "a", ContentModel.PROP_OWNER, "qa-owner", FROM, ISO8601DateFormat.parse(from),
                LATITUDE, 51.5));
        nodeService.addAspect(a, COUNTABLE, Map.of(HITS, 3));
        // b has only a name: no owner and no countable aspect.
        NodeRef b = create(Map.of(ContentModel.PROP_NAME, p + "b"));
        List<Path> files = List.of(write(p, "'properties':[{'name':'cm:name'},{'name':'cm:hits'},{'name':'cm:from'},{'name':'cm:latitude'}]"),
                write(s, "'properties':[{'name':'cm:name'}],'aspects':[{'name':'cm:countable'}]"));
        String st = "alf_qs_" + s + "_v1", cols = "owner_id, alf_type, cm_name, cm_hits, cm_from, cm_latitude";
        try
        {
            // true here means the refresh found new sets.
            assertTrue(service.refreshQuerySets());
            assertEquals(QuerySetStatus.LIVE, waitDone(p));
            assertEquals(QuerySetStatus.LIVE, waitDone(s));
            assertEquals(List.of(owner, type, p + "a", 3, from, 51.5), row(cols, t, id(a)));
            // Arrays.asList because List.of refuses nulls; a node with no owner gets owner_id 0,
            // and b's missing values are nulls.
            assertEquals(Arrays.asList(0L, type, p + "b", null, null, null), row(cols, t, id(b)));
            assertEquals(List.of(p + "a", true), row("cm_name, cm_countable", st, id(a)));
            // b has cm:name but not the countable aspect, so it has no row in s's table.
            assertEquals(null, row("cm_name", st, id(b)));

            // sync
            NodeRef c = create(Map.of(ContentModel.PROP_NAME, p + "c"));
            // The DB id is taken now, because it is needed after c is deleted.
            long cId = id(c);
            assertEquals(Arrays.asList(p + "c", null, null), row("cm_name, cm_hits, cm_from", t, cId));
            nodeService.addProperties(c, Map.of(HITS, 7, FROM, ISO8601DateFormat.parse(from)));
            assertEquals(List.of(p + "c", 7, from), row("cm_name, cm_hits, cm_from", t, cId));
            nodeService.removeAspect(a, COUNTABLE);
            assertEquals(null, row("cm_name", st, id(a)));
            // Removing the aspect also removed cm:hits, which was set with it, so the column is
            // now null while the row stays.
            assertEquals(Arrays.asList(p + "a", null), row("cm_name, cm_hits", t, id(a)));
            nodeService.deleteNode(c);
            assertEquals(null, row("node_id", t, cId));

            // the estimate: the rows population puts in the empty table
            QuerySetInfo info = service.getQuerySets().stream().filter(q -> q.getTableName().equals(t)).findFirst().get();
            // The table is emptied so the rows populateTable adds over the whole id range, 0 to
            // Long.MAX_VALUE, can be compared with the estimate.
            jdbc.update("delete from " + t);
            long estimate = rqaDAO.computeEstimatedSize(info);
            assertEquals(estimate, rqaDAO.populateTable(rqaDAO.createPopulationContext(info), 0L, Long.MAX_VALUE));

            // cancel: OBSOLETE, the marks of deleted nodes gone
            rqaDAO.markDeleted(id(b), t);
            rqaDAO.markDeleted(cId, t);
            // A marked row stays with alf_type -1.
            assertEquals(List.of(-1L), row("alf_type", t, id(b)));
            // The bean is fetched as a raw Function, so the cast to Function<QuerySetInfo,
            // PopulateRqaTableWorker> is unchecked.
            Function<QuerySetInfo, PopulateRqaTableWorker> factory = RepositoryContext.bean("populateRqaTableWorkerFactory", Function.class);
            PopulateRqaTableWorker worker = factory.apply(info);
            worker.setQuerySetConfigService(service);
            List<QuerySetInfo> called = new ArrayList<>();
            // Cancelled before execute; the callback receives the cancelled set's info.
            worker.cancel(called::add);
            worker.execute();
            assertEquals(List.of(info), called);
            assertEquals(QuerySetStatus.OBSOLETE, service.getQuerySetStatus(p, 1));
            // Cancelling must also delete the rows marked with alf_type -1.
            assertEquals(0, jdbc.queryForObject("select count(*) from " + t + " where alf_type = -1", Long.class));

            // failure: a column of no known qname
            LinkedHashMap<QName, QuerySetInfo.Property> unknown = new LinkedHashMap<>(Map.of(QName.createQName("qa", "x"),
                    new QuerySetInfo.Property("x", String.class)));
            // The only column's qname, qa x, is unknown to the dictionary, so populating version 2
            // must fail.
            QuerySetInfo failing = new QuerySetInfoImpl("alf_qs_" + p + "_v2", unknown, unknown.keySet(), Set.of());
            worker = factory.apply(failing);
            worker.setQuerySetConfigService(service);
            // The same list gathers a finish callback, so after the failure it holds both infos in
            // order.
            worker.addOnFinishCallback(called::add);
            worker.execute();
            // A failed population leaves that version OBSOLETE, and it is listed under that
            // status.
            assertEquals(QuerySetStatus.OBSOLETE, service.getQuerySetStatus(p, 2));
            assertEquals(List.of(info, failing), called);
            assertTrue(service.getQuerySets(QuerySetStatus.OBSOLETE).stream().anyMatch(q -> q.getTableName().equals(failing.getTableName())));
        }
        finally
        {
            for (Path file : files)
            {
                Files.delete(file);
            }
            service.removeQuerySet(p, 1);
            service.removeQuerySet(p, 2);
            service.removeQuerySet(s, 1);
        }
    }
}
