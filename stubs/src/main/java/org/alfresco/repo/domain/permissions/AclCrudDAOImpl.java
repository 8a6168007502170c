/* Stand-in of the host (Alfresco) ACL DAO: plain JDBC over alf_authority. */
package org.alfresco.repo.domain.permissions;

import java.util.List;

import javax.sql.DataSource;

import org.alfresco.repo.domain.qname.QNameDAOImpl;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Queries alf_authority on every call, with no cache, unlike the host's DAO, which caches
 * authorities.
 */
public class AclCrudDAOImpl implements AclCrudDAO
{
    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public Authority getAuthority(String authorityName)
    {
        List<Long> found = jdbc.queryForList("select id from alf_authority where authority = ?", Long.class, authorityName);
        return found.isEmpty() ? null : new Authority(found.get(0), authorityName);
    }

    @Override
    public Authority getOrCreateAuthority(String authorityName)
    {
        Authority existing = getAuthority(authorityName);
        return existing != null ? existing
                : new Authority(QNameDAOImpl.insert(jdbc, "insert into alf_authority (authority) values (?)", authorityName), authorityName);
    }
}
