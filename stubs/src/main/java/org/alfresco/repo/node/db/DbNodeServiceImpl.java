/* Stand-in of the host (Alfresco) node service: nodes, their parents, aspects and properties in the host tables (plain JDBC), firing the node policies. */
package org.alfresco.repo.node.db;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.locale.LocaleDAO;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.domain.qname.QNameDAOImpl;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DbNodeServiceImpl implements NodeService
{
    /** actual_type_n of the values: persisted in the column of the same number, but for int (long) and date (string). */
    private static final int BOOLEAN = 1, INTEGER = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, STRING = 6, DATE = 7, SERIALIZABLE = 9;
    private static final String NODE_ID_SQL = "select n.id from alf_node n join alf_store s on s.id = n.store_id"
            + " where s.protocol = ? and s.identifier = ? and n.uuid = ?";

    private JdbcTemplate jdbc;
    private QNameDAO qnameDAO;
    private LocaleDAO localeDAO;
    private NodeDAO nodeDAO;
    private DictionaryService dictionaryService;
    private PolicyComponent policyComponent;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public void setQnameDAO(QNameDAO qnameDAO)
    {
        this.qnameDAO = qnameDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO)
    {
        this.localeDAO = localeDAO;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent)
    {
        this.policyComponent = policyComponent;
    }

    @Override
    public boolean exists(NodeRef nodeRef)
    {
        Long id = findNodeId(nodeRef);
        return id != null && !ContentModel.TYPE_DELETED.equals(getType(nodeRef));
    }

    @Override
    public ChildAssociationRef createNode(StoreRef storeRef, QName typeQName, Map<QName, Serializable> properties)
    {
        return createNode(storeRef, null, null, typeQName, properties);
    }

    @Override
    public NodeRef getRootNode(StoreRef storeRef)
    {
        List<String> found = jdbc.queryForList("select uuid from alf_node where store_id = ? and type_qname_id = ?", String.class,
                nodeDAO.getStore(storeRef).getFirst(), qnameId(ContentModel.TYPE_STOREROOT));
        // A missing store row and root node are both created here on first call, unlike the host,
        // which throws InvalidStoreRefException for a store that was never created.
        return found.isEmpty() ? createNode(storeRef, ContentModel.TYPE_STOREROOT, Map.of()).getChildRef() : new NodeRef(storeRef, found.get(0));
    }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName nodeTypeQName,
            Map<QName, Serializable> properties)
    {
        return createNode(parentRef.getStoreRef(), parentRef, assocTypeQName, nodeTypeQName, properties);
    }

    @Override
    public NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName)
    {
        // Names are compared with SQL =, while the host matches child names regardless of case.
        List<String> found = jdbc.queryForList("select n.uuid from alf_child_assoc a join alf_node n on n.id = a.child_node_id"
                + " where a.parent_node_id = ? and a.type_qname_id = ? and a.child_node_name = ?", String.class,
                nodeId(nodeRef), qnameId(assocTypeQName), childName);
        return found.isEmpty() ? null : new NodeRef(nodeRef.getStoreRef(), found.get(0));
    }

    private ChildAssociationRef createNode(StoreRef storeRef, NodeRef parentRef, QName assocTypeQName, QName typeQName,
            Map<QName, Serializable> properties)
    {
        NodeRef nodeRef = new NodeRef(storeRef, UUID.randomUUID().toString());
        long id = QNameDAOImpl.insert(jdbc, "insert into alf_node (store_id, uuid, type_qname_id, locale_id) values (?, ?, ?, ?)",
                nodeDAO.getStore(storeRef).getFirst(), nodeRef.getId(), qnameId(typeQName), localeDAO.getDefaultLocalePair().getFirst());
        String user = AuthenticationUtil.getRunAsUser() != null ? AuthenticationUtil.getRunAsUser() : AuthenticationUtil.getSystemUserName();
        Date now = new Date();
        Map<QName, Serializable> auditable = Map.of(ContentModel.PROP_CREATOR, user, ContentModel.PROP_CREATED, now,
                ContentModel.PROP_MODIFIER, user, ContentModel.PROP_MODIFIED, now);
        insertAspect(id, ContentModel.ASPECT_AUDITABLE);
        writeProperties(id, auditable);
        writeProperties(id, properties);
        if (parentRef != null)
        {
            // No check keeps child names unique under a parent here, unlike the host, which throws
            // DuplicateChildNodeNameException; getChildByName then returns whichever matching row
            // the query gives first.
            jdbc.update("insert into alf_child_assoc (parent_node_id, child_node_id, type_qname_id, child_node_name) values (?, ?, ?, ?)",
                    nodeId(parentRef), id, qnameId(assocTypeQName), properties.getOrDefault(ContentModel.PROP_NAME, nodeRef.getId()));
        }
        ChildAssociationRef assocRef = new ChildAssociationRef(parentRef, nodeRef);
        // Only OnCreateNode fires here; the host also fires beforeCreateNode ahead of the insert.
        policyComponent.invokePolicy(NodeServicePolicies.OnCreateNodePolicy.QNAME, assocRef);
        return assocRef;
    }

    @Override
    public QName getType(NodeRef nodeRef)
    {
        return qnameDAO.getQName(jdbc.queryForObject("select type_qname_id from alf_node where id = ?", Long.class, nodeId(nodeRef))).getSecond();
    }

    @Override
    public Set<QName> getAspects(NodeRef nodeRef)
    {
        List<Long> ids = jdbc.queryForList("select qname_id from alf_node_aspects where node_id = ?", Long.class, nodeId(nodeRef));
        Set<QName> aspects = new HashSet<>();
        ids.forEach(id -> aspects.add(qnameDAO.getQName(id).getSecond()));
        return aspects;
    }

    @Override
    public void addAspect(NodeRef nodeRef, QName aspectQName, Map<QName, Serializable> properties)
    {
        long id = nodeId(nodeRef);
        insertAspect(id, aspectQName);
        if (properties != null)
        {
            writeProperties(id, properties);
        }
        // Only OnUpdateNode fires here; the host also fires beforeAddAspect and onAddAspect.
        policyComponent.invokePolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, nodeRef);
    }

    @Override
    public void removeAspect(NodeRef nodeRef, QName aspectQName)
    {
        long id = nodeId(nodeRef);
        jdbc.update("delete from alf_node_aspects where node_id = ? and qname_id = ?", id, qnameId(aspectQName));
        AspectDefinition aspect = dictionaryService.getAspect(aspectQName);
        if (aspect != null)
        {
            aspect.getProperties().keySet().forEach(p -> jdbc.update("delete from alf_node_properties where node_id = ? and qname_id = ?", id, qnameId(p)));
        }
        policyComponent.invokePolicy(NodeServicePolicies.OnRemoveAspectPolicy.QNAME, nodeRef, aspectQName);
    }

    @Override
    public Map<QName, Serializable> getProperties(NodeRef nodeRef)
    {
        long id = nodeId(nodeRef);
        Map<QName, Serializable> properties = new HashMap<>();
        jdbc.query("select qname_id, actual_type_n, boolean_value, long_value, float_value, double_value, string_value, serializable_value"
                + " from alf_node_properties where node_id = ?", rs -> {
                    Serializable value;
                    switch (rs.getInt(2))
                    {
                        case BOOLEAN -> value = rs.getBoolean(3);
                        case INTEGER -> value = (int) rs.getLong(4);
                        case LONG -> value = rs.getLong(4);
                        case FLOAT -> value = rs.getFloat(5);
                        case DOUBLE -> value = rs.getDouble(6);
                        case STRING -> value = rs.getString(7);
                        case DATE -> value = ISO8601DateFormat.parse(rs.getString(7));
                        default -> value = SerializationUtils.deserialize(rs.getBytes(8));
                    }
                    properties.put(qnameDAO.getQName(rs.getLong(1)).getSecond(), value);
                }, id);
        properties.put(ContentModel.PROP_STORE_PROTOCOL, nodeRef.getStoreRef().getProtocol());
        properties.put(ContentModel.PROP_STORE_IDENTIFIER, nodeRef.getStoreRef().getIdentifier());
        properties.put(ContentModel.PROP_NODE_UUID, nodeRef.getId());
        properties.put(ContentModel.PROP_NODE_DBID, id);
        return properties;
    }

    @Override
    public Serializable getProperty(NodeRef nodeRef, QName qname)
    {
        return getProperties(nodeRef).get(qname);
    }

    @Override
    public void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties)
    {
        long id = nodeId(nodeRef);
        writeProperties(id, properties);
        writeProperties(id, Map.of(ContentModel.PROP_MODIFIED, new Date()));
        // Only OnUpdateNode fires here, whereas the host also fires beforeUpdateNode and
        // onUpdateProperties with the old and new values.
        policyComponent.invokePolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, nodeRef);
    }

    @Override
    public void setProperty(NodeRef nodeRef, QName qname, Serializable value)
    {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(qname, value);
        addProperties(nodeRef, properties);
    }

    @Override
    public void deleteNode(NodeRef nodeRef)
    {
        long id = nodeId(nodeRef);
        // The node is only retyped to sys:deleted and its association rows dropped, so its
        // children stay alive and no archive copy is made; the host archives archivable nodes,
        // deletes primary children with their parent and also fires onDeleteNode.
        policyComponent.invokePolicy(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, nodeRef);
        jdbc.update("delete from alf_node_properties where node_id = ?", id);
        jdbc.update("delete from alf_node_aspects where node_id = ?", id);
        jdbc.update("delete from alf_child_assoc where parent_node_id = ? or child_node_id = ?", id, id);
        jdbc.update("update alf_node set type_qname_id = ? where id = ?", qnameId(ContentModel.TYPE_DELETED), id);
    }

    private Long findNodeId(NodeRef nodeRef)
    {
        List<Long> found = jdbc.queryForList(NODE_ID_SQL, Long.class, nodeRef.getStoreRef().getProtocol(),
                nodeRef.getStoreRef().getIdentifier(), nodeRef.getId());
        return found.isEmpty() ? null : found.get(0);
    }

    private long nodeId(NodeRef nodeRef)
    {
        Long id = findNodeId(nodeRef);
        if (id == null)
        {
            throw new AlfrescoRuntimeException("Node does not exist: " + nodeRef);
        }
        return id;
    }

    private long qnameId(QName qname)
    {
        return qnameDAO.getOrCreateQName(qname).getFirst();
    }

    private void insertAspect(long nodeId, QName aspectQName)
    {
        long aspectId = qnameId(aspectQName);
        if (jdbc.queryForObject("select count(*) from alf_node_aspects where node_id = ? and qname_id = ?", Long.class, nodeId, aspectId) == 0)
        {
            jdbc.update("insert into alf_node_aspects (node_id, qname_id) values (?, ?)", nodeId, aspectId);
        }
    }

    private void writeProperties(long nodeId, Map<QName, Serializable> properties)
    {
        long localeId = localeDAO.getDefaultLocalePair().getFirst();
        for (Map.Entry<QName, Serializable> property : properties.entrySet())
        {
            // Values are stored by their Java class, not converted to the dictionary type, so an
            // Integer put on a d:long property such as cm:ratingCount reads back as Integer,
            // whereas the host converts it to Long.
            long qnameId = qnameId(property.getKey());
            jdbc.update("delete from alf_node_properties where node_id = ? and qname_id = ?", nodeId, qnameId);
            Serializable value = property.getValue();
            // A null value leaves no row, so getProperties then lacks the key, unlike the host,
            // which keeps a null-valued property.
            if (value == null)
            {
                continue;
            }
            Object[] columns = new Object[6];
            int actualType;
            if (value instanceof Boolean)
            {
                actualType = BOOLEAN;
            }
            else if (value instanceof Integer)
            {
                actualType = INTEGER;
            }
            else if (value instanceof Long)
            {
                actualType = LONG;
            }
            else if (value instanceof Float)
            {
                actualType = FLOAT;
            }
            else if (value instanceof Double)
            {
                actualType = DOUBLE;
            }
            else if (value instanceof String)
            {
                actualType = STRING;
            }
            else if (value instanceof Date)
            {
                actualType = DATE;
            }
            else
            {
                actualType = SERIALIZABLE;
            }
            int persistedType = actualType == INTEGER ? LONG : actualType == DATE ? STRING : actualType;
            columns[persistedType == SERIALIZABLE ? 5 : persistedType - (persistedType > 1 ? 2 : 1)] =
                    actualType == DATE ? ISO8601DateFormat.format((Date) value) : actualType == INTEGER ? Long.valueOf((Integer) value)
                    : actualType == SERIALIZABLE ? SerializationUtils.serialize(value) : value;
            jdbc.update("insert into alf_node_properties (node_id, qname_id, list_index, locale_id, actual_type_n, persisted_type_n,"
                    + " boolean_value, long_value, float_value, double_value, string_value, serializable_value)"
                    + " values (?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)", nodeId, qnameId, localeId, actualType, persistedType,
                    columns[0], columns[1], columns[2], columns[3], columns[4], columns[5]);
        }
    }
}
