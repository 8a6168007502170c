/* Stand-in of the host (Alfresco) type DBQueryBuilderPredicatePartCommandType: the kinds of predicate part of a DB query. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

public enum DBQueryBuilderPredicatePartCommandType
{
    EQUALS, NOTEQUALS, LIKE, IN, NOTIN, ASPECT, TYPE, AND, OR, NOT, OPEN, CLOSE
}
