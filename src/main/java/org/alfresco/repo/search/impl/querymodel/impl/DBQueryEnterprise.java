/*
 * Holds a database query that can be pointed at a denormalised query-set table. Once the engine
 * supplies a query set and an ACL DAO, getPredicateParts rewrites each predicate part into an
 * enterprise copy. Copies whose QName the query set can resolve are moved to the "denorm" alias
 * and the matching column: the type predicate goes to alf_type, and the owner property goes to
 * owner_id with the user name replaced by that authority's numeric id. setQuerySet and
 * setAclCrudDAO must be called before getPredicateParts for this rewrite to happen.
 * setPredicatePartCommands fixes the list the copies are built from.
 */
package org.alfresco.repo.search.impl.querymodel.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.data.RqaHelper;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.permissions.AclCrudDAO;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.repo.search.impl.querymodel.Column;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.Ordering;
import org.alfresco.repo.search.impl.querymodel.Source;
import org.alfresco.repo.search.impl.querymodel.impl.db.DBQuery;
import org.alfresco.repo.search.impl.querymodel.impl.db.DBQueryBuilderPredicatePartCommand;
import org.alfresco.repo.search.impl.querymodel.impl.db.DBQueryBuilderPredicatePartCommandEnterprise;
import org.alfresco.service.namespace.QName;

public class DBQueryEnterprise extends DBQuery
{
    public static final String DENORM_TABLE_ALIAS = "denorm";
    public static final String OWNER_ID_COLUMN_NAME = "owner_id";
    /**
     * Chosen query set, or null when the query runs on the standard tables; null leaves every
     * copied part unchanged, and getDenormalisedTableName needs it to be non-null.
     */
    private QuerySetInfo querySet;
    /**
     * When set, replaces the superclass list as the source for getPredicateParts; the engine
     * stores here the list that matched a query set.
     */
    private List<DBQueryBuilderPredicatePartCommand> predicatePartCommands;
    /**
     * Used only to turn an owner user name into an authority id; when null, owner values become
     * -1.
     */
    private AclCrudDAO aclDAO;

    public DBQueryEnterprise(List<Column> columns, Source source, Constraint constraint, List<Ordering> orderings)
    {
        super(columns, source, constraint, orderings);
    }

    public void setQuerySet(QuerySetInfo querySet)
    {
        this.querySet = querySet;
    }
    
    public void setAclCrudDAO(AclCrudDAO aclDAO)
    {
        this.aclDAO = aclDAO;
    }
    
    public void setPredicatePartCommands(List<DBQueryBuilderPredicatePartCommand> predicatePartCommands)
    {
        this.predicatePartCommands = predicatePartCommands;
    }

    public String getDenormalisedTableName()
    {
        return querySet.getTableName();
    }
    
    @Override
    public List<DBQueryBuilderPredicatePartCommand> getPredicateParts()
    {
        // A new list of new copies is built on every call, so setting alias, field or value on a
        // returned part does not change the source parts.
        ArrayList<DBQueryBuilderPredicatePartCommand> newPredicateParts = new ArrayList<>();
        
        List<DBQueryBuilderPredicatePartCommand> predicateParts = predicatePartCommands != null ?
                    predicatePartCommands : super.getPredicateParts();

        for (DBQueryBuilderPredicatePartCommand predicatePart : predicateParts)
        {
            newPredicateParts.add(createEntBuilderPredicatePartCommand(predicatePart));
        }

        return newPredicateParts;
    }

    private DBQueryBuilderPredicatePartCommandEnterprise createEntBuilderPredicatePartCommand(DBQueryBuilderPredicatePartCommand partCommand)
    {
        DBQueryBuilderPredicatePartCommandEnterprise newEntPredicatePartCommand = createNewEntBuilderPredicatePartCommand(partCommand);

        // With no query set the copy is returned as is, keeping its original alias and field name.
        if (querySet != null)
        {
            // PROP_OWNER is always in this set, so owner predicates are redirected to owner_id
            // whatever columns the query set lists.
            Set<QName> qsetQnames = getResolvableQNames();
            if (qsetQnames.contains(partCommand.getQName()))
            {
                // Tested before the general property case so that a type predicate goes to
                // denorm.alf_type rather than to a column looked up by QName.
                if (DBQueryBuilderPredicatePartCommandEnterprise.isTypePredicate(partCommand))
                {
                    newEntPredicatePartCommand.setAlias(DENORM_TABLE_ALIAS);
                    newEntPredicatePartCommand.setFieldName("alf_type");
                }
                else if (partCommand.getQName() != null)
                {
                    newEntPredicatePartCommand.setAlias(DENORM_TABLE_ALIAS);
                    
                    if (DBQueryBuilderPredicatePartCommandEnterprise.isOwnableOwnerPredicate(partCommand))
                    {
                    	newEntPredicatePartCommand.setFieldName(OWNER_ID_COLUMN_NAME);
                    	// The value must be a String user name; an unknown name or a missing DAO
                    	// stores -1 as the owner id to compare against.
                    	newEntPredicatePartCommand.setValue(getAuthorityId((String)partCommand.getValue()));
					}
					else
					{
                    	// Other properties take the column name the query set maps to their QName.
                    	newEntPredicatePartCommand.setFieldName(querySet.getColumnName(partCommand.getQName()));
					}
                }
            }
        }

        return newEntPredicatePartCommand;
    }
    
    /**
     * Returns -1 when no DAO is set or the authority is not found. The system user is checked
     * before the DAO lookup and gets the fixed id from RqaHelper. Any other name returns the id of
     * its authority record.
     */
    private long getAuthorityId(String userName)
    {
    	if (aclDAO == null)
    	{
    		return -1;
    	}
        if (RqaHelper.SYSTEM_USERNAME.equals(userName))
        {
            return RqaHelper.USER_SYSTEM_AUTHORITY_ID;
        }

        Authority authority = aclDAO.getAuthority(userName);
        if (authority == null)
        {
            return -1;
        }
        
        return authority.getId();
    }

    /**
     * Rebuilt on every call from the keys of the query set's column map, plus PROP_OWNER.
     */
    private Set<QName> getResolvableQNames()
    {
        Set<QName> resolvableQnames = new HashSet<>();
        resolvableQnames.add(ContentModel.PROP_OWNER);
        resolvableQnames.addAll(querySet.getAllColumns().keySet());
        return resolvableQnames;
    }

    private DBQueryBuilderPredicatePartCommandEnterprise createNewEntBuilderPredicatePartCommand(DBQueryBuilderPredicatePartCommand partCommand)
    {
        return new DBQueryBuilderPredicatePartCommandEnterprise(partCommand);
    }
}
