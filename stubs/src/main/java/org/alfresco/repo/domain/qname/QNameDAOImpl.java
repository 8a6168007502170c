/* Stand-in of the host (Alfresco) QName DAO: reads and writes alf_namespace and alf_qname with plain JDBC. */
package org.alfresco.repo.domain.qname;

import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Goes straight to alf_namespace and alf_qname on every call, with no cache, unlike the host's
 * DAO, which keeps namespace and qname caches.
 */
public class QNameDAOImpl implements QNameDAO
{
    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * An unknown id gives null here, while the host's DAO throws a DataIntegrityViolationException
     * for it.
     */
    @Override
    public Pair<Long, QName> getQName(Long id)
    {
        List<Pair<Long, QName>> found = jdbc.query("select q.id, n.uri, q.local_name from alf_qname q join alf_namespace n on n.id = q.ns_id where q.id = ?",
                (rs, i) -> new Pair<>(rs.getLong(1), QName.createQName(rs.getString(2), rs.getString(3))), id);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Pair<Long, QName> getQName(QName qname)
    {
        List<Long> found = jdbc.queryForList("select q.id from alf_qname q join alf_namespace n on n.id = q.ns_id where n.uri = ? and q.local_name = ?",
                Long.class, qname.getNamespaceURI(), qname.getLocalName());
        return found.isEmpty() ? null : new Pair<>(found.get(0), qname);
    }

    @Override
    public Pair<Long, QName> getOrCreateQName(QName qname)
    {
        Pair<Long, QName> existing = getQName(qname);
        if (existing != null)
        {
            return existing;
        }
        List<Long> namespace = jdbc.queryForList("select id from alf_namespace where uri = ?", Long.class, qname.getNamespaceURI());
        long nsId = namespace.isEmpty() ? insert("insert into alf_namespace (uri) values (?)", qname.getNamespaceURI()) : namespace.get(0);
        return new Pair<>(insert("insert into alf_qname (ns_id, local_name) values (?, ?)", nsId, qname.getLocalName()), qname);
    }

    /**
     * Runs the insert and gives back the id that the database generated.
     */
    public static long insert(JdbcTemplate jdbc, String sql, Object... args)
    {
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, new String[] {"id"});
            for (int i = 0; i < args.length; i++)
            {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keys);
        return keys.getKey().longValue();
    }

    private long insert(String sql, Object... args)
    {
        return insert(jdbc, sql, args);
    }
}
