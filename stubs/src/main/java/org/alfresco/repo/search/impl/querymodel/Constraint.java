/* Stand-in of the host (Alfresco) query model type Constraint: the where part of a parsed query, as the predicate parts the host's query parser gives it. */
package org.alfresco.repo.search.impl.querymodel;

import java.util.List;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.search.impl.querymodel.impl.db.DBQueryBuilderPredicatePartCommand;

public interface Constraint
{
    /**
     * Adds the predicate parts of this constraint, in order, to the list, its qnames resolved to their ids.
     */
    void buildPredicateCommands(QNameDAO qnameDAO, List<DBQueryBuilderPredicatePartCommand> predicatePartCommands);
}
