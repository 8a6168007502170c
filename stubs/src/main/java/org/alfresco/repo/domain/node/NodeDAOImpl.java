/* Stand-in of the host (Alfresco) node DAO: plain JDBC over alf_store and alf_node. */
package org.alfresco.repo.domain.node;

import java.util.List;

import javax.sql.DataSource;

import org.alfresco.repo.domain.qname.QNameDAOImpl;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;

public class NodeDAOImpl implements NodeDAO
{
    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public Pair<Long, StoreRef> getStore(StoreRef storeRef)
    {
        List<Long> found = jdbc.queryForList("select id from alf_store where protocol = ? and identifier = ?", Long.class,
                storeRef.getProtocol(), storeRef.getIdentifier());
        // A missing store is inserted here, whereas the host's getStore returns null for it.
        long id = found.isEmpty() ? QNameDAOImpl.insert(jdbc, "insert into alf_store (protocol, identifier) values (?, ?)",
                storeRef.getProtocol(), storeRef.getIdentifier()) : found.get(0);
        return new Pair<>(id, storeRef);
    }

    @Override
    public Long getMinNodeId()
    {
        return jdbc.queryForObject("select coalesce(min(id), 1) from alf_node", Long.class);
    }

    @Override
    public Long getMaxNodeId()
    {
        return jdbc.queryForObject("select coalesce(max(id), 0) from alf_node", Long.class);
    }
}
