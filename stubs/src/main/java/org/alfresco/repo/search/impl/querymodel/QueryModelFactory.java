/* Stand-in of the host (Alfresco) query model type QueryModelFactory: makes the query object of a parsed query. */
package org.alfresco.repo.search.impl.querymodel;

import java.util.List;

public interface QueryModelFactory
{
    Query createQuery(List<Column> columns, Source source, Constraint constraint, List<Ordering> orderings);
}
