package org.alfresco.enterprise.repo.queryaccelerator.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

/**
 * This class contains helper methods bound to the RQA data processing.
 */
public class RqaHelper
{
    /** The predefined node owner ID for the system user. */
    public static final long USER_SYSTEM_AUTHORITY_ID = 0L;

    /** The predefined node owner username when the system user owns it.*/
    public static final String SYSTEM_USERNAME = "System";

    /**
     * Creates set columns for a set of aspect q names, with boolean values related to the aspect being present on the
     * node being processed.
     */
    public static Set<RqaColumnValue> createColumnValues(QName qName, Set<QName> columnQNames, QuerySetInfo querySetInfo)
    {
        // Single-aspect form. Set.of throws NullPointerException for a null qName.
        return createColumnValues(Set.of(qName), columnQNames, querySetInfo);
    }

    /**
     * Creates set columns for a set of aspect q names, with boolean values related to the aspect being present on the
     * node being processed.
     */
    public static Set<RqaColumnValue> createColumnValues(Set<QName> qNames, Set<QName> columnQNames, QuerySetInfo querySetInfo)
    {
        // One column per query-set QName. Its name and declared type come from the query set, and
        // its value is whether that QName is among qNames.
        Set<RqaColumnValue> columnValues = new HashSet<>();
        for (QName columnQName : columnQNames)
        {
            boolean exists = qNames.contains(columnQName);
            String columnName = querySetInfo.getColumnName(columnQName);
            Class<?> type = querySetInfo.getColumnType(columnQName);
            columnValues.add(new RqaColumnValue(columnName, exists, type));
        }
        return columnValues;
    }

    /**
     * Creates set of columns for a set of node properties.
     */
    public static Set<RqaColumnValue> createColumnValues(Map<QName, Serializable> nodeProperties, Set<QName> qNames, QuerySetInfo querySetInfo)
    {
        Set<RqaColumnValue> columnValues = new HashSet<>();
        for (QName qName : qNames)
        {
            String columnName = querySetInfo.getColumnName(qName);
            // Absent properties yield a null value instead of being skipped.
            Serializable propertyValue = nodeProperties.get(qName);
            Class<?> type = querySetInfo.getColumnType(qName);
            columnValues.add(new RqaColumnValue(columnName, propertyValue, type));
        }
        return columnValues;
    }

    /**
     * Creates a column based on the owner property of a specific node.
     */
    public static RqaColumnValue loadOwnerRqaColumn(NodeRef nodeRef, Map<QName, Serializable> nodeProperties, AclCrudDAO aclDAO)
    {
        // get node owner
        String nodeOwnerUsername = (String)nodeProperties.get(ContentModel.PROP_OWNER);
        // The creator stands in when no owner property is set.
        if(nodeOwnerUsername == null)
        {
            // Use creator if the owner hasn't been set
            nodeOwnerUsername = (String)nodeProperties.get(ContentModel.PROP_CREATOR);
        }
        
        Long nodeOwnerID = null;
        if (nodeOwnerUsername!= null)
        {
            // "System" maps to the fixed id 0 without an authority lookup.
            if (RqaHelper.SYSTEM_USERNAME.equals(nodeOwnerUsername))
            {
                RqaDataServiceImpl.logger.debug("System user detected, using predefined authority id.");
                nodeOwnerID = RqaHelper.USER_SYSTEM_AUTHORITY_ID;
            }
            else
            {
                // Any other username is resolved through the ACL authority table, and it is masked
                // when logged.
                Authority authority = aclDAO.getAuthority(nodeOwnerUsername);
                if (authority!= null)
                {
                    nodeOwnerID = authority.getId();
                }
                else
                {
                    RqaDataServiceImpl.logger.warn("Unexpected - unable to collect authority for username " + AuthenticationUtil.maskUsername(nodeOwnerUsername));
                }
            }
        }
        // A null return tells the caller to omit the owner_id column.
        if(nodeOwnerID == null)
        {
            RqaDataServiceImpl.logger.warn("Unexpected - unable to collect node owner for node " + nodeRef);
            return null;
        }
        return new RqaColumnValue("owner_id", nodeOwnerID, Long.class);
    }

     /**
      * Creates a column to support the alf_type DB ID.
      */
    public static RqaColumnValue loadTypeQNameId(QName typeQName, QNameDAO qnameDAO)
    {
        // The first element of the pair is the QName database id stored as alf_type.
        Pair<Long, QName> idAndName = qnameDAO.getQName(typeQName);

        return new RqaColumnValue("alf_type", idAndName.getFirst(), Long.class);
    }

    /**
     * Checks if a given node is compatible with a query set or not.
     * A node is compatible with a query set if:
     * <li> The node has at least one property/aspect whose QName corresponds to a column name assigned to the query set</li>
     */
    public static boolean isNodeCompatibleWithQuerySet(NodeRef nodeRef, QuerySetInfo querySetInfo, NodeService nodeService)
    {
        // A node matches if any key of getAllColumns is among the checked QNames. With query-set
        // aspects {A} and property column P, a node having P but not A does not match, because
        // only aspects are checked then.
        Set<QName> nodePropertiesAndAspects = new HashSet<>();

        /*
         * In case the query set has mandatory aspects the processing should be made in relation to only the aspects list.
         * Otherwise will be done based only on the properties.
         */
        if(querySetInfo.getAspects().isEmpty())
        {
            nodePropertiesAndAspects.addAll(nodeService.getProperties(nodeRef).keySet());
        }
        else
        {
            nodePropertiesAndAspects.addAll(nodeService.getAspects(nodeRef));
        }

        // The first match is enough, and no column order is implied.
        for(QName column : querySetInfo.getAllColumns().keySet())
        {
            if(nodePropertiesAndAspects.contains(column))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a given aspect is compatible with a query set or not.
     * An aspect is compatible with a query set if it's present within the query set mandatory aspects list.
     */
    public static boolean isAspectCompatibleWithQuerySet(QName aspectQName, QuerySetInfo querySetInfo)
    {
        // Only the query-set aspect list is consulted; property columns play no part.
        return querySetInfo.getAspects().contains(aspectQName);
    }

}
