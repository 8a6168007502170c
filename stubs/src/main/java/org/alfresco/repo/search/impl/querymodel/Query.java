/* Stand-in of the host (Alfresco) query model type Query: a parsed query. */
package org.alfresco.repo.search.impl.querymodel;

public interface Query
{
}
