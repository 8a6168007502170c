/*
 * Checks that the authorities collector is registered and that its counts move when rows are
 * inserted directly with JDBC. One user and one group go into alf_authority. Four auth-status rows
 * are added: two authorized, one deauthorized and one deleted. Counts are compared as differences
 * from a first collection, so existing data does not affect the result.
 */
package org.alfresco.enterprise.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.sql.DataSource;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Authorities data: the host's counts of users and groups with the counts of authorized and deauthorized users.
 */
class EnterpriseAuthoritiesDataCollectorTest
{
    @Test
    void addsAuthorizedCountsToHostData()
    {
        ApplicationContext ctx = RepositoryContext.get();
        EnterpriseAuthoritiesDataCollector collector = ctx.getBean(EnterpriseAuthoritiesDataCollector.class);
        assertTrue(ctx.getBean(HBDataCollectorService.class).getCollectors().contains(collector));
        JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
        // The nanoTime suffix keeps the names unique, so the inserts do not clash and the prefix
        // delete removes only this run's rows.
        String user = "hbtest" + System.nanoTime();
        Map<String, Object> before = collector.collectData().get(0).getData();
        try
        {
            jdbc.update("INSERT INTO alf_authority (authority) VALUES (?), (?)", user, "GROUP_" + user);
            jdbc.update("INSERT INTO alf_auth_status (username, authorized, deleted) VALUES (?, true, false),"
                    + " (?, true, false), (?, false, false), (?, false, true)", user, user + "b", user + "c", user + "d");
            Map<String, Object> after = collector.collectData().get(0).getData();
            for (String key : new String[] {"numUsers", "numGroups", "numDeauthUsers"})
            {
                // Each count rises by one. The deleted, unauthorized row is expected in neither
                // numDeauthUsers nor numAuthUsers.
                assertEquals((Long) before.get(key) + 1, after.get(key), key);
            }
            assertEquals((Long) before.get("numAuthUsers") + 2, after.get("numAuthUsers"));
        }
        finally
        {
            jdbc.update("DELETE FROM alf_authority WHERE authority IN (?, ?)", user, "GROUP_" + user);
            // The prefix match removes all four status rows, whose usernames share the unique
            // prefix.
            jdbc.update("DELETE FROM alf_auth_status WHERE username LIKE ?", user + "%");
        }
    }
}
