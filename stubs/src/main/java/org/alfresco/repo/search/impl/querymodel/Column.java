/* Stand-in of the host (Alfresco) query model type Column: a part of a parsed query, only passed on here. */
package org.alfresco.repo.search.impl.querymodel;

public interface Column
{
}
