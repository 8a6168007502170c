/*
 * Counts rows of alf_auth_status with one parameterised COUNT query. setDataSource must run first
 * to build the JdbcTemplate, and both public counts go through countUsers, which always leaves out
 * rows flagged deleted.
 */
package org.alfresco.enterprise.repo.authorization;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Counts the users by their authorization status, kept in the table alf_auth_status.
 */
public class AuthorizationServiceImpl implements AuthorizationService
{
    private static final String COUNT_SQL = "SELECT COUNT(*) FROM alf_auth_status WHERE authorized = ? AND deleted = ?";

    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public long getAuthorizedUsersCount()
    {
        return countUsers(true);
    }

    @Override
    public long getDeauthorizedUsersCount()
    {
        return countUsers(false);
    }

    private long countUsers(boolean authorized)
    {
        // The arguments fill the placeholders in order: authorized first, then deleted=false.
        // COUNT(*) always yields exactly one row, so the Long it returns is never missing.
        return jdbcTemplate.queryForObject(COUNT_SQL, Long.class, authorized, false);
    }
}
