/* Stand-in of the host (Alfresco) type DBQueryBuilderJoinCommandType: how a predicate part's table is joined. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

public enum DBQueryBuilderJoinCommandType
{
}
