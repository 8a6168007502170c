/*
 * Runs metadata queries through the DB query engine bean. The nodes are made once for the class,
 * along with a query set defined in a JSON file written to the query set config path and polled
 * until it is LIVE. Queries the set covers are expected to return NodeEntityWithOwner results
 * (assertFast), while the rest return other node types from the standard tables (assertStandard).
 * Results are expected to hold only nodes the run-as user owns, and on the set's table its
 * owner_id column decides. Every name and author value carries the NAME prefix, so the like and eq
 * constraints match only this run's nodes.
 */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import static org.alfresco.repo.search.impl.querymodel.impl.db.DBConstraints.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetUtils;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.node.Node;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.QueryOptions;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DB metadata queries through the engine as the program joins it, on nodes of the host's node service and a LIVE
 * query set (cm:name, cm:author, cm:versionable, cm:titled) made from a config file of its own.
 */
class DBQueryEngineEnterpriseTest
{
    /**
     * Unique per run from the nanosecond clock in hex; it is the query set name, the config file
     * name and the prefix of all test values.
     */
    private static final String NAME = "search_" + Long.toHexString(System.nanoTime());
    private static final String TAG = NAME + "-";
    private static final String BOB = NAME + "_bob", CAROL = NAME + "_carol";
    private static final QName AUTHOR = cm("author"), VERSIONABLE = cm("versionable"), TITLED = cm("titled"), VERSION_LABEL = cm("versionLabel");
    /**
     * A second workspace store holding only node d, whose query is expected to run on the standard
     * tables.
     */
    private static final StoreRef OTHER_STORE = new StoreRef("workspace", NAME);

    private static final DBQueryEngineEnterprise engine = RepositoryContext.bean("search.dbQueryEngineImpl", DBQueryEngineEnterprise.class);
    private static final QuerySetConfigService querySets = RepositoryContext.bean("querySetConfigService", QuerySetConfigService.class);
    private static File config;
    /**
     * a is content owned by BOB with author x and cm:versionable label 1.0. b is content owned by
     * CAROL with author y and cm:titled. c is a folder with cm:titled, and d is content in
     * OTHER_STORE.
     */
    private static NodeRef a, b, c, d;

    @BeforeAll
    static void makeNodesAndLiveQuerySet() throws Exception
    {
        NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
        AclCrudDAO aclCrudDAO = RepositoryContext.bean("aclCrudDAO", AclCrudDAO.class);
        // The two authorities must exist, since their ids are what the owner filter and the direct
        // owner_id update compare against.
        aclCrudDAO.getOrCreateAuthority(BOB);
        aclCrudDAO.getOrCreateAuthority(CAROL);
        StoreRef store = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
        a = nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_NAME, TAG + "a", AUTHOR, TAG + "x",
                ContentModel.PROP_OWNER, BOB)).getChildRef();
        nodeService.addAspect(a, VERSIONABLE, Map.of(VERSION_LABEL, "1.0"));
        b = nodeService.createNode(store, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_NAME, TAG + "b", AUTHOR, TAG + "y",
                ContentModel.PROP_OWNER, CAROL)).getChildRef();
        c = nodeService.createNode(store, ContentModel.TYPE_FOLDER, Map.of(ContentModel.PROP_NAME, TAG + "c")).getChildRef();
        // the set's table holds the nodes with one of its aspects
        nodeService.addAspect(b, TITLED, Map.of());
        nodeService.addAspect(c, TITLED, Map.of());
        d = nodeService.createNode(OTHER_STORE, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_NAME, TAG + "d")).getChildRef();

        config = new File(querySets.getConfigPath(), NAME + ".json");
        config.getParentFile().mkdirs();
        // Version 1 of the set holds cm:name (indexed) and cm:author, plus the aspects
        // cm:versionable and cm:titled.
        Files.writeString(config.toPath(), "{\"name\": \"" + NAME + "\", \"version\": 1, \"properties\": [{\"name\": \"cm:name\", \"isIndex\": true},"
                + " {\"name\": \"cm:author\"}], \"aspects\": [{\"name\": \"cm:versionable\"}, {\"name\": \"cm:titled\"}]}");
        querySets.refreshQuerySets();
        // Polls every 100 ms up to 600 times (about 60 seconds). The assertion after the loop
        // fails setup if the set never went LIVE.
        for (int i = 0; i < 600 && querySets.getQuerySetStatus(NAME, 1) != QuerySetStatus.LIVE; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(QuerySetStatus.LIVE, querySets.getQuerySetStatus(NAME, 1));
    }

    @AfterAll
    static void removeQuerySet()
    {
        // Deletes the config file and removes version 1 of the set.
        config.delete();
        querySets.removeQuerySet(NAME, 1);
    }

    @Test
    void runsCoveredQueriesOnTheQuerySetTable()
    {
        Constraint named = like(ContentModel.PROP_NAME, TAG + "%");
        assertFast(Set.of(a), and(named, aspect(VERSIONABLE)));
        // b matches by name. a matches through author x (no node has z) together with
        // cm:versionable.
        assertFast(Set.of(a, b), or(eq(ContentModel.PROP_NAME, TAG + "b"), and(in(AUTHOR, TAG + "x", TAG + "z"), aspect(VERSIONABLE))));
        assertFast(Set.of(b), and(named, eq(ContentModel.PROP_OWNER, CAROL)));
        // auditable properties and types are not in the set: they are read from the host tables
        assertFast(Set.of(a, b), and(named, eq(ContentModel.PROP_CREATOR, "System"), type(ContentModel.TYPE_CONTENT)));
    }

    @Test
    void runsQueriesTheSetCannotTakeOnTheStandardTables()
    {
        assertStandard(Set.of(d), OTHER_STORE, eq(ContentModel.PROP_NAME, TAG + "d"));
        // not(aspect(VERSIONABLE)) is expected to give b and c and to be answered from the
        // standard tables.
        assertStandard(Set.of(b, c), StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, and(like(ContentModel.PROP_NAME, TAG + "%"), not(aspect(VERSIONABLE))));
        // cm:versionLabel is not a property of the set, so this query is expected on the standard
        // tables.
        assertStandard(Set.of(a), StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, and(like(ContentModel.PROP_NAME, TAG + "%"), eq(VERSION_LABEL, "1.0")));
        assertStandard(Set.of(a), StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, and(eq(ContentModel.PROP_OWNER, BOB), type(ContentModel.TYPE_CONTENT)));
    }

    @Test
    void keepsTheNodesTheUserOwns()
    {
        Constraint named = like(ContentModel.PROP_NAME, TAG + "%");
        // The same name query returns only the nodes whose owner is the run-as user: a for BOB, b
        // for CAROL.
        assertEquals(Set.of(a), refs(AuthenticationUtil.runAs(() -> query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, named), BOB)));
        assertEquals(Set.of(b), refs(AuthenticationUtil.runAs(() -> query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, named), CAROL)));
        // on the query set table, its owner decides, not the node's cm:owner
        AclCrudDAO aclCrudDAO = RepositoryContext.bean("aclCrudDAO", AclCrudDAO.class);
        JdbcTemplate jdbc = new JdbcTemplate(RepositoryContext.bean("dataSource", DataSource.class));
        // Edits the set's table directly; node_id is matched with a's sys:node-dbid and owner_id
        // takes an authority id.
        String setOwner = "update " + QuerySetUtils.getSqlTableName(NAME, 1) + " set owner_id = ? where node_id = ?";
        Object aId = RepositoryContext.bean("nodeService", NodeService.class).getProperty(a, ContentModel.PROP_NODE_DBID);
        jdbc.update(setOwner, aclCrudDAO.getAuthority(CAROL).getId(), aId);
        try
        {
            // After a's row is given to CAROL, she is expected to see a as well as b, although a's
            // cm:owner is still BOB.
            assertEquals(Set.of(a, b), refs(AuthenticationUtil.runAs(() -> query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, named), CAROL)));
        }
        finally
        {
            // Gives the row back to BOB so the other tests see the original owners.
            jdbc.update(setOwner, aclCrudDAO.getAuthority(BOB).getId(), aId);
        }
    }

    private static void assertFast(Set<NodeRef> expected, Constraint constraint)
    {
        List<Node> nodes = query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, constraint);
        assertEquals(expected, refs(nodes));
        // NodeEntityWithOwner marks results read from the set's table; assertStandard expects none
        // of them.
        assertTrue(nodes.stream().allMatch(NodeEntityWithOwner.class::isInstance));
    }

    private static void assertStandard(Set<NodeRef> expected, StoreRef store, Constraint constraint)
    {
        List<Node> nodes = query(store, constraint);
        assertEquals(expected, refs(nodes));
        assertTrue(nodes.stream().noneMatch(NodeEntityWithOwner.class::isInstance));
    }

    private static List<Node> query(StoreRef store, Constraint constraint)
    {
        // Uses the current run-as user, or admin when none is set, so the runAs in
        // keepsTheNodesTheUserOwns reaches the engine.
        String user = AuthenticationUtil.getRunAsUser() == null ? "admin" : AuthenticationUtil.getRunAsUser();
        // Empty query text and a single store; the constraint alone selects the nodes.
        return AuthenticationUtil.runAs(() -> engine.executeQuery(constraint, new QueryOptions("", List.of(store))), user);
    }

    private static Set<NodeRef> refs(List<Node> nodes)
    {
        return nodes.stream().map(Node::getNodeRef).collect(Collectors.toSet());
    }

    private static QName cm(String localName)
    {
        return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, localName);
    }
}
