/* Stand-in of the host (Alfresco) locale DAO: the default locale's row of alf_locale, made when missing. */
package org.alfresco.repo.domain.locale;

import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.alfresco.repo.domain.qname.QNameDAOImpl;
import org.alfresco.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;

public class LocaleDAOImpl implements LocaleDAO
{
    /** The locale string that properties without a locale are stored with. */
    public static final String DEFAULT_LOCALE = ".default";

    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public Pair<Long, Locale> getDefaultLocalePair()
    {
        List<Long> found = jdbc.queryForList("select id from alf_locale where locale_str = ?", Long.class, DEFAULT_LOCALE);
        long id = found.isEmpty() ? QNameDAOImpl.insert(jdbc, "insert into alf_locale (locale_str) values (?)", DEFAULT_LOCALE) : found.get(0);
        return new Pair<>(id, Locale.getDefault());
    }
}
