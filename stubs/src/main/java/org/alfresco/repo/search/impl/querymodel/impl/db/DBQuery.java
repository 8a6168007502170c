/* Stand-in of the host (Alfresco) type DBQuery: a query that runs on the database, its where clause as predicate parts. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.search.impl.querymodel.Column;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.repo.search.impl.querymodel.Ordering;
import org.alfresco.repo.search.impl.querymodel.Query;
import org.alfresco.repo.search.impl.querymodel.Source;

public class DBQuery implements Query
{
    private final Constraint constraint;
    private final List<DBQueryBuilderPredicatePartCommand> predicateParts = new ArrayList<>();
    private Long storeId;

    public DBQuery(List<Column> columns, Source source, Constraint constraint, List<Ordering> orderings)
    {
        this.constraint = constraint;
    }

    /**
     * Builds the where clause's parts from the constraint.
     */
    public void prepare(QNameDAO qnameDAO)
    {
        if (constraint != null)
        {
            constraint.buildPredicateCommands(qnameDAO, predicateParts);
        }
    }

    /**
     * @return the where clause's parts, in order
     */
    public List<DBQueryBuilderPredicatePartCommand> getPredicateParts()
    {
        return predicateParts;
    }

    public Long getStoreId()
    {
        return storeId;
    }

    public void setStoreId(Long storeId)
    {
        this.storeId = storeId;
    }
}
