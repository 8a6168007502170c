/*
 * Tests the PatchCheck and Runtime MBeans on the platform MBean server, and the "jmx" object that
 * scripts run by the repository's Rhino processor can reach. Some tests call the MBean server or
 * the JmxScriptImpl bean straight from Java. Others run JavaScript strings and cast what the
 * script returns to Java types, so the script layer must hand back plain Java arrays, Integers and
 * Lists. The patch test changes the alf_applied_patch table and the save test writes a content
 * node, so both read back through the database or the node service.
 */
package org.alfresco.enterprise.repo.management;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.sql.DataSource;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.management.script.JmxScriptImpl;
import org.alfresco.enterprise.repo.management.script.ScriptMBean;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.jscript.RhinoScriptProcessor;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * PatchCheck and Runtime on the platform MBean server, and the jmx script root object, as the program starts them.
 */
class JmxManagementTest
{
    /**
     * Read in this same JVM, whose platform MBean server also hosts Runtime, so its
     * AvailableProcessors attribute must report this value.
     */
    private static final int PROCESSORS = java.lang.Runtime.getRuntime().availableProcessors();

    /**
     * Instance fields, so with JUnit's default per-method lifecycle each test fetches these beans
     * afresh from the running context.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final RhinoScriptProcessor scripts = RepositoryContext.bean("javaScriptProcessor", RhinoScriptProcessor.class);
    private final JmxScriptImpl jmx = RepositoryContext.bean("jmxScript", JmxScriptImpl.class);
    private final JdbcTemplate jdbc = new JdbcTemplate(RepositoryContext.bean("dataSource", DataSource.class));

    @Test
    void patchCheckTellsAppliedAndMissingPatch() throws Exception
    {
        ObjectName name = new ObjectName("Alfresco:Name=PatchCheck");
        String patchId = (String) server.getAttribute(name, "PatchId");
        // Deleting first makes the false reading hold whatever state the table was in before the
        // test.
        jdbc.update("delete from alf_applied_patch where id = ?", patchId);
        assertEquals(false, server.getAttribute(name, "Applied"));
        // The read that follows must see this row, so Applied has to be worked out from the table
        // at each read rather than kept from an earlier one.
        jdbc.update("insert into alf_applied_patch (id) values (?)", patchId);
        try
        {
            assertEquals(true, server.getAttribute(name, "Applied"));
        }
        finally
        {
            // Runs in finally so the inserted row is gone even when the true assertion fails.
            jdbc.update("delete from alf_applied_patch where id = ?", patchId);
        }
    }

    @Test
    void queryFindsTheProjectMBeansOrNone()
    {
        // The script result is cast to ScriptMBean[], so queryMBeans must return a Java array and
        // not a script array.
        List<String> names = Arrays.stream((ScriptMBean[]) scripts.executeString("jmx.queryMBeans('Alfresco:*')"))
                .map(ScriptMBean::getName).toList();
        // containsAll rather than equality, because other MBeans in the Alfresco domain may be
        // registered too; the list is the failure message.
        assertTrue(names.containsAll(List.of("Alfresco:Name=PatchCheck", "Alfresco:Name=Runtime")), names.toString());
        // A pattern that matches nothing gives an empty array, not null, so the cast and length
        // still work.
        assertEquals(0, ((ScriptMBean[]) scripts.executeString("jmx.queryMBeans('NoSuchDomain:*')")).length);
        // "no name" has no domain separator and so is no valid ObjectName; the call must report it
        // as AlfrescoRuntimeException.
        assertThrows(AlfrescoRuntimeException.class, () -> jmx.queryMBeans("no name"));
    }

    @Test
    void scriptReadsAnAttributeAndRunsAnOperation()
    {
        // The int expected value is boxed to Integer, so the attribute must reach Java as an
        // Integer; a script Double such as 8.0 would not equal 8.
        assertEquals(PROCESSORS, scripts.executeString("jmx.queryMBeans('Alfresco:Name=Runtime')[0].getAttribute('AvailableProcessors')"));
        // The operation argument is given as a script array, and the root logger's name is the
        // empty string, so the result is the root logger's level name.
        assertEquals(java.util.logging.Logger.getLogger("").getLevel().getName(),
                scripts.executeString("jmx.queryMBeans('java.util.logging:type=Logging')[0].invoke('getLoggerLevel', [''])"));
    }

    @Test
    void overloadedOperationsRunByNameAndCountOrBySignature()
    {
        ScriptMBean threading = jmx.queryMBeans("java.lang:type=Threading")[0];
        List<String> ops = Arrays.asList(threading.getOperations());
        // getThreadInfo(long | long[]) and getThreadInfo(long | long[], int): one of each pair only by its signature
        assertEquals(1, ops.stream().filter("getThreadInfo"::equals).count());
        List<String> ambiguous = ops.stream().filter(op -> op.startsWith("getThreadInfo(")).toList();
        assertEquals(2, ambiguous.size(), ops.toString());
        // assertFalse on equal comma tests means exactly one of the two signature entries has a
        // comma, so one lists a single parameter and the other several.
        assertFalse(ambiguous.get(0).contains(",") == ambiguous.get(1).contains(","), ambiguous.toString());
        long id = Thread.currentThread().getId();
        // Three arguments match only getThreadInfo(long[], boolean, boolean), so the name alone
        // picks it; one id in gives an array of one.
        assertEquals(1, ((CompositeData[]) threading.invoke("getThreadInfo", new Object[] {new long[] {id}, false, false})).length);
        // The full "name(parameter types): return type" form picks the single-long overload, which
        // returns one CompositeData rather than an array.
        CompositeData info = (CompositeData) threading.invoke("getThreadInfo(long): javax.management.openmbean.CompositeData", new Object[] {id});
        // The threadId item is a Long, and the long id is boxed to Long, so the two compare equal.
        assertEquals(id, info.get("threadId"));
        // No getThreadInfo overload takes five arguments, so resolving by name and count fails.
        assertThrows(AlfrescoRuntimeException.class, () -> threading.invoke("getThreadInfo", new Object[5]));
    }

    @Test
    void saveWritesTheMBeanAsScriptInTheRootObjectsFolderOnce() throws Exception
    {
        NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
        scripts.executeString("jmx.save(jmx.queryMBeans('Alfresco:Name=Runtime')[0])");
        // Walks from the store root down the folder path, and each step must be a plain folder, so
        // save must have put the file under Javascript Root Objects.
        NodeRef folder = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        for (String name : List.of("Company Home", "Data Dictionary", "Javascript Root Objects"))
        {
            folder = nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, name);
            assertEquals(ContentModel.TYPE_FOLDER, nodeService.getType(folder));
        }
        // The file name expected for Alfresco:Name=Runtime.
        NodeRef file = nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, "jmx-Alfresco#Runtime.js");
        String content = content(file);
        // The saved text, with a call appended, is run as a script, so it must be one expression
        // whose value offers getAttribute.
        assertEquals(PROCESSORS, scripts.executeString(content + ".getAttribute('AvailableProcessors')"));
        // Sorted, because the order of the attributes list is not fixed; Runtime must expose
        // exactly these four.
        assertArrayEquals(new Object[] {"AvailableProcessors", "FreeMemory", "MaxMemory", "TotalMemory"},
                ((List<?>) scripts.executeString(content + ".attributes")).stream().sorted().toArray());

        // a second save writes over the same file
        RepositoryContext.bean("contentService", ContentService.class).putContent(file, ContentModel.PROP_CONTENT,
                new ByteArrayInputStream(new byte[0]), "application/x-javascript", "UTF-8");
        // The content was emptied just before this, so the equality check at the end holds only if
        // this save wrote the file again.
        scripts.executeString("jmx.save(jmx.queryMBeans('Alfresco:Name=Runtime')[0])");
        // The same NodeRef comes back, so the second save reused the node rather than making a new
        // one.
        assertEquals(file, nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, "jmx-Alfresco#Runtime.js"));
        // Counts the child associations in the database by the folder's node DB id, so a duplicate
        // child of the same name would show as 2.
        assertEquals(1L, jdbc.queryForObject("select count(*) from alf_child_assoc where parent_node_id = ? and child_node_name = ?",
                Long.class, nodeService.getProperty(folder, ContentModel.PROP_NODE_DBID), "jmx-Alfresco#Runtime.js"));
        assertEquals(content, content(file));
    }

    /**
     * Reads the node's content as UTF-8 text; try-with-resources closes the stream even if reading
     * fails.
     */
    private static String content(NodeRef file) throws Exception
    {
        try (InputStream in = RepositoryContext.bean("contentService", ContentService.class)
                .getReader(file, ContentModel.PROP_CONTENT).getContentInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
