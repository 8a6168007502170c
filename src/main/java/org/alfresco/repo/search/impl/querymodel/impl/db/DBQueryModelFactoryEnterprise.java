/*
 * Factory that makes every query built for the enterprise engine a DBQueryEnterprise.
 * pickQueryTemplate casts to that type and sets its query set and ACL DAO.
 */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import java.util.List;

import org.alfresco.repo.search.impl.querymodel.Column;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.Ordering;
import org.alfresco.repo.search.impl.querymodel.Query;
import org.alfresco.repo.search.impl.querymodel.QueryModelFactory;
import org.alfresco.repo.search.impl.querymodel.Source;
import org.alfresco.repo.search.impl.querymodel.impl.DBQueryEnterprise;

public class DBQueryModelFactoryEnterprise extends DBQueryModelFactory implements QueryModelFactory
{
    @Override
    public Query createQuery(List<Column> columns, Source source, Constraint constraint, List<Ordering> orderings)
    {
        // The arguments pass straight through; the query has no query set or DAO until a template
        // is picked.
        return new DBQueryEnterprise(columns, source, constraint, orderings);
    }
}
