/* Stand-in of the host (Alfresco) query model type QueryOptions: the query text and the stores it runs on. */
package org.alfresco.repo.search.impl.querymodel;

import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;

public class QueryOptions
{
    private final String query;
    private final List<StoreRef> stores;

    public QueryOptions(String query, List<StoreRef> stores)
    {
        this.query = query;
        this.stores = stores;
    }

    public String getQuery()
    {
        return query;
    }

    public List<StoreRef> getStores()
    {
        return stores;
    }
}
