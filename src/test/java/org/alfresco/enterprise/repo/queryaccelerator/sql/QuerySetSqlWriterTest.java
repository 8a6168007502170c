/*
 * For each of four dialects, builds a SqlTypeConverter and QuerySetHelper by hand, using the
 * context's namespace and dictionary services. It writes one query set's CREATE TABLE script to a
 * temporary file and compares it with the expected text. In that text $ stands for the table name
 * and \n for the platform's line separator. The PostgreSQL script also runs on the repository's
 * data source and the MySQL one on a MariaDB connection from the test.mariadb.url system property;
 * Oracle and SQL Server are compared only as text. Each table that is run is dropped again.
 */
package org.alfresco.enterprise.repo.queryaccelerator.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.SqlTypeConverter;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.repo.domain.dialect.*;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.NamespaceService;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/** Each dialect's CREATE TABLE script; the PostgreSQL one runs on PostgreSQL, the MySQL one on MariaDB. */
class QuerySetSqlWriterTest
{
    /**
     * The set is named qa_Writer, yet the table name is all lower case, so the writer lower-cases
     * the name.
     */
    private static final String T = "alf_qs_qa_writer_v1";

    private String write(Dialect dialect, File file) throws Exception
    {
        SqlTypeConverter converter = new SqlTypeConverter(dialect);
        // Built outside the container, so the initialization hook Spring would call must be called
        // here.
        converter.afterPropertiesSet();
        QuerySetHelper helper = new QuerySetHelper();
        helper.setNamespaceService(RepositoryContext.bean("namespaceService", NamespaceService.class));
        helper.setDictionaryService(RepositoryContext.bean("dictionaryService", DictionaryService.class));
        helper.setSqlTypeConverter(converter);
        // cm:name and the aspect are indexed, cm:hits and cm:from are not, and the composite nh
        // puts hits before name. The scripts put node_id, owner_id and alf_type first, then the
        // properties in order, then the aspect as a boolean column.
        QuerySetDetails details = new ObjectMapper().readValue(("{'name':'qa_Writer','version':1,'properties':[{'name':'cm:name',"
                + "'isIndex':true},{'name':'cm:hits'},{'name':'cm:from'}],'aspects':[{'name':'cm:countable','isIndex':true}],"
                + "'compositeIndexes':{'nh':['cm:hits','cm:name']}}").replace('\'', '"'), QuerySetDetails.class);
        QuerySetSqlWriterFactory.getSqlWriter(dialect, helper).write(file, details);
        return Files.readString(file.toPath());
    }

    private void assertWrites(Dialect dialect, String expected, Connection connection) throws Exception
    {
        File file = File.createTempFile("qa-writer", ".sql");
        try
        {
            // The line breaks in the expected text become the platform separator, which only the
            // Oracle text contains.
            assertEquals(expected.replace("$", T).replace("\n", System.lineSeparator()), write(dialect, file));
            // A null connection means the script is checked as text only.
            if (connection != null)
            {
                ScriptUtils.executeSqlScript(connection, new FileSystemResource(file));
                // The table is dropped so the same name is free for the next dialect and the next
                // run.
                connection.createStatement().execute("drop table " + T);
            }
        }
        finally
        {
            // In finally, so the temporary file goes even when the comparison fails.
            file.delete();
        }
    }

    @Test
    void writersOfEachDialect() throws Exception
    {
        // Both connections are closed by try-with-resources, even if an assertion fails.
        try (Connection pg = RepositoryContext.bean("dataSource", DataSource.class).getConnection();
                Connection maria = DriverManager.getConnection(System.getProperty("test.mariadb.url")))
        {
            assertWrites(new PostgreSQLDialect(), "CREATE TABLE $(node_id INT8 NOT NULL, owner_id INT8, alf_type INT8, cm_name varchar(1024), "
                    + "cm_hits int4, cm_from varchar(63), cm_countable bool, PRIMARY KEY (node_id)); CREATE INDEX idx_$_cm_name ON $ (cm_name); "
                    + "CREATE INDEX idx_$_cm_countable ON $ (cm_countable); CREATE INDEX idx_$_nh ON $ (cm_hits,cm_name); ", pg);
            // For MySQL, cm_name is text, so each index on it uses a 42-character prefix, in the
            // composite too.
            assertWrites(new MySQLInnoDBDialect(), "CREATE TABLE $(node_id BIGINT NOT NULL, owner_id BIGINT, alf_type BIGINT, cm_name text, "
                    + "cm_hits integer, cm_from varchar(63), cm_countable bit, PRIMARY KEY (node_id), KEY idx_$_cm_name (cm_name(42)) , "
                    + "KEY idx_$_cm_countable (cm_countable) ,KEY idx_$_nh (cm_hits,cm_name(42)) ) ENGINE=InnoDB; ", maria);
            assertWrites(new Oracle9Dialect(), "CREATE TABLE $(node_id NUMBER(19,0) NOT NULL, owner_id NUMBER(19,0), alf_type NUMBER(19,0), "
                    + "cm_name VARCHAR2(1024 CHAR), cm_hits NUMBER(10,0), cm_from VARCHAR2(63 CHAR), cm_countable NUMBER(1,0), "
                    + "PRIMARY KEY (node_id)); \nCREATE INDEX idx_$_cm_name ON $ (cm_name); \nCREATE INDEX idx_$_cm_countable ON $ (cm_countable); "
                    + "\nCREATE INDEX idx_$_nh ON $ (cm_hits,cm_name);", null);
            // SQL Server's primary key has IGNORE_DUP_KEY; the text must match exactly, including
            // the space in alf_type's NUMERIC(19, 0).
            assertWrites(new SQLServerDialect(), "CREATE TABLE $(node_id NUMERIC(19,0) NOT NULL, owner_id NUMERIC(19,0), alf_type NUMERIC(19, 0), "
                    + "cm_name nvarchar(1024), cm_hits int, cm_from nvarchar(63), cm_countable bit, PRIMARY KEY (node_id) WITH (IGNORE_DUP_KEY = ON)); "
                    + "CREATE INDEX idx_$_cm_name ON $ (cm_name); CREATE INDEX idx_$_cm_countable ON $ (cm_countable); "
                    + "CREATE INDEX idx_$_nh ON $ (cm_hits,cm_name); ", null);
        }
    }
}
