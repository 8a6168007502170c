/* Stand-in of the host (Alfresco) type DBQueryEngine: runs a DB metadata query on the host's tables. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.repo.cache.lookup.EntityLookupCache;
import org.alfresco.repo.domain.node.Node;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.search.impl.querymodel.QueryModelFactory;
import org.alfresco.repo.search.impl.querymodel.QueryOptions;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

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
