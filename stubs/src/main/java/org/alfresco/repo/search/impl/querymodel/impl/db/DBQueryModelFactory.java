/* Stand-in of the host (Alfresco) type DBQueryModelFactory: makes DB queries. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import java.util.List;

import org.alfresco.repo.search.impl.querymodel.Column;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.Ordering;
import org.alfresco.repo.search.impl.querymodel.Query;
import org.alfresco.repo.search.impl.querymodel.QueryModelFactory;
import org.alfresco.repo.search.impl.querymodel.Source;

/**
 * Makes only queries; the host's factory also makes columns, constraints and functions.
 */
public class DBQueryModelFactory implements QueryModelFactory
{
    @Override
    public Query createQuery(List<Column> columns, Source source, Constraint constraint, List<Ordering> orderings)
    {
        return new DBQuery(columns, source, constraint, orderings);
    }
}
