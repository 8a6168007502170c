package org.alfresco.enterprise.repo.queryaccelerator.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.enterprise.repo.queryaccelerator.dao.RqaDAO;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This service is responsible for processing the synchronization of Alfresco nodes with RQA tables.
 */
public class RqaDataServiceImpl implements InitializingBean, RqaDataService
{
    /**
     * Also used by RqaHelper for its log output.
     */
    protected static final Log logger = LogFactory.getLog(RqaDataServiceImpl.class);

    private NodeService nodeService;
    private RqaDAO rqaDAO;
    private QuerySetConfigService querySetConfigService;
    private AclCrudDAO aclDAO;
    private QNameDAO qnameDAO;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setRqaDAO(RqaDAO rqaDAO)
    {
        this.rqaDAO = rqaDAO;
    }

    public void setAclDAO(AclCrudDAO aclDAO)
    {
        this.aclDAO = aclDAO;
    }

    public void setQuerySetConfigService(QuerySetConfigService querySetConfigService)
    {
        this.querySetConfigService = querySetConfigService;
    }

    public void setQnameDAO(QNameDAO qnameDAO)
    {
        this.qnameDAO = qnameDAO;
    }

    /**
     * @see org.alfresco.enterprise.repo.queryaccelerator.data.RqaDataService#processCreateNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void processCreateNode(NodeRef nodeRef)
    {
        if(!validateStore(nodeRef))
        {
            logger.debug("Invalid store for node " + nodeRef + ", aborting creation process!");
            return;
        }

        logger.debug("Processing creation for node " + nodeRef + ", with properties " + nodeService.getProperties(nodeRef));

        // A node can get one row in each table whose query set it matches.
        for(QuerySetInfo querySetInfo : querySetConfigService.getQuerySets())
        {
            if(RqaHelper.isNodeCompatibleWithQuerySet(nodeRef, querySetInfo, nodeService))
            {
                createRqaNode(nodeRef, querySetInfo);
            }
        }
    }

    /**
     * According to the RQA table structure, only nodes part of the STORE_REF_WORKSPACE_SPACESSTORE store should
     * be processed.
     */
    private boolean validateStore(NodeRef nodeRef)
    {
        return StoreRef.STORE_REF_WORKSPACE_SPACESSTORE.equals(nodeRef.getStoreRef());
    }

    /**
     * Creates an entry on the RQA table for a given node.
     */
    private void createRqaNode(NodeRef nodeRef, QuerySetInfo querySetInfo)
    {
        Map<QName, Serializable> nodeProperties = nodeService.getProperties(nodeRef);

        // The node DB id is the row key used for every insert, update, delete and mark on RQA
        // tables.
        Long nodeDbId = (Long)nodeProperties.get(ContentModel.PROP_NODE_DBID);
        Set<RqaColumnValue> rqaColumnValues = createColumnValues(nodeRef, querySetInfo, nodeProperties);

        logger.debug("Inserting node " + nodeDbId + ", on table " + querySetInfo.getTableName() + ", with columns " + rqaColumnValues);

        rqaDAO.insertNode(nodeDbId, querySetInfo.getTableName(), rqaColumnValues);
    }

    /**
     * @see org.alfresco.enterprise.repo.queryaccelerator.data.RqaDataService#processUpdateNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void processUpdateNode(NodeRef nodeRef)
    {
        // validate store
        if(!validateStore(nodeRef))
        {
            logger.debug("Invalid store for node " + nodeRef + ", aborting update process!");
            return;
        }

        logger.debug("Processing the update for node " + nodeRef + " on the supported RQA table, with properties " + nodeService.getProperties(nodeRef));
        for(QuerySetInfo querySetInfo : querySetConfigService.getQuerySets())
        {
            // check if query set is either LIVE or INPROGRESS
            if(!querySetInfo.isLive() && !querySetInfo.getStatus().equals(QuerySetStatus.INPROGRESS))
            {
                continue;
            }

            // check if the node is compatible with the query set
            if(RqaHelper.isNodeCompatibleWithQuerySet(nodeRef, querySetInfo, nodeService))
            {
                // update node
                if(updateRqaNode(nodeRef, querySetInfo) == 0)
                {
                    // Zero affected rows is taken as "no row yet", so an update also covers a node
                    // that became compatible after creation, e.g. by gaining a mapped property.
                    logger.debug("No rows were updated on table " + querySetInfo.getTableName());
                    logger.debug("Proceeding to create node " + nodeRef + ", on table " + querySetInfo.getTableName());

                    // the node presumably doesn't exist on the RQA table yet, so proceed to create it here
                    createRqaNode(nodeRef, querySetInfo);
                }
            }
            else // the node is no longer compatible with the query set
            {
                logger.debug("Node " + nodeRef + " is no longer compatible with query set " + querySetInfo);
                logger.debug("Proceeding to remove its outdate reference from table " + querySetInfo.getTableName());

                // The delete is issued for each live or in-progress query set the node no longer
                // matches, whether or not a row was ever written there.
                deleteRqaNode(nodeRef, querySetInfo);
            }
        }
    }

    /**
     * Updates the node properties on the RQA table.
     *
     * @return the number of affected rows.
     */
    private int updateRqaNode(NodeRef nodeRef, QuerySetInfo querySetInfo)
    {
        // Properties are read again here, so the columns reflect node state at the time of this
        // call.
        Map<QName, Serializable> nodeProperties = nodeService.getProperties(nodeRef);

        Long nodeDbId = (Long)nodeProperties.get(ContentModel.PROP_NODE_DBID);
        Set<RqaColumnValue> rqaColumnValues = createColumnValues(nodeRef, querySetInfo, nodeProperties);

        logger.debug("Updating node " + nodeDbId + ", on table " + querySetInfo.getTableName() + ", with columns " + rqaColumnValues);

        return rqaDAO.updateNode(nodeDbId, querySetInfo.getTableName(), rqaColumnValues);
    }

    /**
     * Creates list of columns in the RQA table, for the given node and query set info.
     */
    private Set<RqaColumnValue> createColumnValues(NodeRef nodeRef, QuerySetInfo querySetInfo, Map<QName, Serializable> nodeProperties, Set<QName> aspectQNames)
    {
        // get node type
        QName typeQName = nodeService.getType(nodeRef);

        // Aspect columns hold booleans. Node aspects {A} against query-set aspects {A, B} give
        // A=true and B=false.
        Set<RqaColumnValue> rqaAspectColumnValues = RqaHelper.createColumnValues(aspectQNames, querySetInfo.getAspects(), querySetInfo);
        Set<RqaColumnValue> rqaColumnValues = new HashSet<>(rqaAspectColumnValues);

        // Property columns that the node lacks are still sent, with a null value.
        Set<RqaColumnValue> rqaPropertyColumnValues = RqaHelper.createColumnValues(nodeProperties, querySetInfo.getProperties(), querySetInfo);
        rqaColumnValues.addAll(rqaPropertyColumnValues);

        RqaColumnValue ownerColumnValue = RqaHelper.loadOwnerRqaColumn(nodeRef, nodeProperties, aclDAO);
        // When no owner can be resolved, the owner_id column is left out of the insert or update
        // entirely.
        if(ownerColumnValue != null)
        {
            rqaColumnValues.add(ownerColumnValue);
        }

        // Always present; holds the database id of the node type QName.
        RqaColumnValue alftypeColumnValue = RqaHelper.loadTypeQNameId(typeQName, qnameDAO);
        rqaColumnValues.add(alftypeColumnValue);

        return rqaColumnValues;
    }

    /**
     * Creates list of columns in the RQA table, for the given node and query set info.
     */
    private Set<RqaColumnValue> createColumnValues(NodeRef nodeRef, QuerySetInfo querySetInfo, Map<QName, Serializable> nodeProperties)
    {
        // get all assigned aspects for the node
        Set<QName> aspectQNames = nodeService.getAspects(nodeRef);

        return createColumnValues(nodeRef, querySetInfo, nodeProperties, aspectQNames);
    }

    /**
     * @see org.alfresco.enterprise.repo.queryaccelerator.data.RqaDataService#processDeleteNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void processDeleteNode(NodeRef nodeRef)
    {
        // validate store
        if(!validateStore(nodeRef))
        {
            logger.debug("Invalid store for node " + nodeRef + ", aborting deletion process!");
            return;
        }

        logger.debug("Processing the deletion of node " + nodeRef + " on the supported RQA table, with properties " + nodeService.getProperties(nodeRef));

        for(QuerySetInfo querySetInfo : querySetConfigService.getQuerySets())
        {
            // Compatibility is evaluated while the node still exists. Live tables lose the row,
            // in-progress tables only mark it, and other statuses are left untouched.
            if(RqaHelper.isNodeCompatibleWithQuerySet(nodeRef, querySetInfo, nodeService))
            {
                if(querySetInfo.isLive())
                {
                    // physically delete the right row
                    deleteRqaNode(nodeRef, querySetInfo);
                }
                else if(querySetInfo.getStatus().equals(QuerySetStatus.INPROGRESS))
                {
                    markDeletedRqaNode(nodeRef, querySetInfo);
                }
            }
        }
    }

    /**
     * Marks the node related entry on the RQA table, for the given node and query set info, as deleted.
     */
    private void markDeletedRqaNode(NodeRef nodeRef, QuerySetInfo querySetInfo)
    {
        Long nodeDbId = computeNodeIdFromReference(nodeRef);

        logger.debug("Marking node " + nodeDbId + " as deleted, on table " + querySetInfo.getTableName());

        this.rqaDAO.markDeleted(nodeDbId, querySetInfo.getTableName());
    }

    /**
     * Deletes the node related entry on the RQA table, for the given node and query set info.
     */
    private void deleteRqaNode(NodeRef nodeRef, QuerySetInfo querySetInfo)
    {
        Long nodeDbId = computeNodeIdFromReference(nodeRef);

        logger.debug("Deleting node " + nodeDbId + ", on table " + querySetInfo.getTableName());

        rqaDAO.deleteNode(nodeDbId, querySetInfo.getTableName());
    }

    /**
     * Retrieves the node id from the node property on the Alfresco side.
     */
    private Long computeNodeIdFromReference(NodeRef nodeRef)
    {
        // Same DB id property used as the row key when inserting.
        return (Long)this.nodeService.getProperty(nodeRef, ContentModel.PROP_NODE_DBID);
    }

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet()
    {
        // Fails startup if any of these dependencies was not injected.
        PropertyCheck.mandatory(this, "nodeService", this.nodeService);
        PropertyCheck.mandatory(this, "rqaDAO", this.rqaDAO);
        PropertyCheck.mandatory(this, "querySetConfigService", this.querySetConfigService);
        PropertyCheck.mandatory(this, "aclDAO", this.aclDAO);
    }
}
