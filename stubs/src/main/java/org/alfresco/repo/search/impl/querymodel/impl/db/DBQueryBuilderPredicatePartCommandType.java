/* Stand-in of the host (Alfresco) type DBQueryBuilderPredicatePartCommandType: the kinds of predicate part of a DB query. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

public enum DBQueryBuilderPredicatePartCommandType
{
    EQUALS, LIKE, IN, ASPECT, AND, OR, NOT, OPEN, CLOSE
}
