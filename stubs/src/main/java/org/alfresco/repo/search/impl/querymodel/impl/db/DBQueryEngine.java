/* Stand-in of the host (Alfresco) type DBQueryEngine: runs a DB metadata query on the host's tables. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import java.util.List;

import org.alfresco.repo.cache.lookup.EntityLookupCache;
import org.alfresco.repo.domain.node.Node;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.QueryModelFactory;
import org.alfresco.repo.search.impl.querymodel.QueryOptions;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * Unlike the host's engine, which runs an already built query with the options' paging and returns
 * a result set, this stub builds the query from the constraint itself, searches only the first
 * store the options name, and checks read permission node by node in memory over the whole list.
 */
public class DBQueryEngine
{
    protected static final Log logger = LogFactory.getLog(DBQueryEngine.class);

    protected AclCrudDAO aclCrudDAO;
    protected NodeService nodeService;
    protected PermissionService permissionService;
    protected EntityLookupCache<Long, Node, NodeRef> nodesCache = new EntityLookupCache<>();
    protected DictionaryService dictionaryService;
    protected QNameDAO qnameDAO;
    protected NamespaceService namespaceService;
    private NodeDAO nodeDAO;
    private SqlSessionTemplate template;

    public void setAclCrudDAO(AclCrudDAO aclCrudDAO)
    {
        this.aclCrudDAO = aclCrudDAO;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setQnameDAO(QNameDAO qnameDAO)
    {
        this.qnameDAO = qnameDAO;
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    public void setSqlSessionTemplate(SqlSessionTemplate template)
    {
        this.template = template;
    }

    /**
     * Runs the query on the options' first store and keeps the nodes that the current (run-as) user may read.
     *
     * @return the nodes found
     */
    public List<Node> executeQuery(Constraint constraint, QueryOptions options)
    {
        DBQuery dbQuery = (DBQuery) getQueryModelFactory().createQuery(null, null, constraint, null);
        dbQuery.prepare(qnameDAO);
        dbQuery.setStoreId(nodeDAO.getStore(options.getStores().get(0)).getFirst());
        String statement = pickQueryTemplate(options, dbQuery);
        NodePermissionAssessor assessor = createAssessor(aclCrudDAO.getAuthority(AuthenticationUtil.getRunAsUser()));
        List<Node> nodes = template.selectList(statement, dbQuery);
        nodes.removeIf(node -> !assessor.isIncluded(node));
        return nodes;
    }

    public QueryModelFactory getQueryModelFactory()
    {
        return new DBQueryModelFactory();
    }

    /**
     * @return the id of the MyBatis statement that runs the query
     */
    protected String pickQueryTemplate(QueryOptions options, DBQuery dbQuery)
    {
        return "alfresco.metadata.query.select_byDynamicQuery";
    }

    protected NodePermissionAssessor createAssessor(Authority authority)
    {
        return new NodePermissionAssessor(nodeService, permissionService, authority, nodesCache);
    }
}
