/* Stand-in of the host (Alfresco) query model type Ordering: a part of a parsed query, only passed on here. */
package org.alfresco.repo.search.impl.querymodel;

public interface Ordering
{
}
