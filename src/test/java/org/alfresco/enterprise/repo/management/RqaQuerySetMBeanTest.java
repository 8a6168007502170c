/*
 * Drives the RqaQuerySet MBean through the platform MBean server, always with string arguments,
 * against query set JSON files written into the service's config folder. The test refreshes from
 * the files, polls until both sets finish populating, then checks the listing and how bad files
 * are refused. The finally block deletes every file written and removes both sets. A last removal
 * must then report that the set is gone. Set names carry the current time in milliseconds, so each
 * run gets its own tables.
 */
package org.alfresco.enterprise.repo.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.jupiter.api.Test;

/** The RqaQuerySet MBean of the running program: refresh from config files, status, listing and removal. */
class RqaQuerySetMBeanTest
{
    private final QuerySetConfigService service = RepositoryContext.bean("querySetConfigService", QuerySetConfigService.class);
    /**
     * b begins with a, so the listing filter on names that start with a picks up both sets.
     */
    private final String a = "qa_mb" + System.currentTimeMillis();
    private final String b = a + "_b";

    /**
     * Every parameter is declared as java.lang.String, so versions go in as text such as "1", and
     * the operation must have all-String parameters.
     */
    private Object call(String operation, String... args) throws Exception
    {
        String[] signature = new String[args.length];
        Arrays.fill(signature, String.class.getName());
        return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("Alfresco:Name=RqaQuerySet"), operation, args, signature);
    }

    /**
     * Single quotes become double quotes, which lets the JSON be written inline; names must
     * therefore hold no quote. The folder is created if it is missing, and the path is returned so
     * it can be deleted later.
     */
    private Path write(String name, String json) throws Exception
    {
        return Files.writeString(Files.createDirectories(Path.of(service.getConfigPath())).resolve(name + ".json"), json.replace('\'', '"'));
    }

    private Object status(String name, int version) throws Exception
    {
        // Polls at most 100 times, 100 ms apart (about 10 s), while the status text is a substring
        // of "NEW INPROGRESS", that is, NEW or INPROGRESS; LIVE ends the wait.
        for (int i = 0; i < 100 && "NEW INPROGRESS".contains((String) call("getQuerySetStatus", name, "" + version)); i++)
        {
            Thread.sleep(100);
        }
        // Read once more, so the caller gets the last status even when the wait ran out.
        return call("getQuerySetStatus", name, "" + version);
    }

    @Test
    void refreshStatusListingAndRemoval() throws Exception
    {
        // a node of the sets' qnames
        NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);
        // A content node named a with the versionable aspect, so there is data carrying the qnames
        // both sets use.
        nodeService.addAspect(nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT,
                Map.of(ContentModel.PROP_NAME, a, ContentModel.PROP_OWNER, "System")).getChildRef(),
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "versionable"), null);
        // Set a, version 1, holds cm:name; set b, version 2, holds the versionable aspect. The
        // list is an ArrayList because entries are added and removed below.
        List<Path> files = new ArrayList<>(List.of(write(a, "{'name':'" + a + "','version':1,'properties':[{'name':'cm:name'}]}"),
                write(b, "{'name':'" + b + "','version':2,'aspects':[{'name':'cm:versionable'}]}")));
        try
        {
            // With new files present, refresh returns this message key.
            assertEquals("rqa-refresh.updates-found", call("refreshQuerySets"));
            assertEquals("LIVE", status(a, 1));
            assertEquals("LIVE", status(b, 2));
            // A version that is not a number gives this key rather than an exception.
            assertEquals("queryset.version-error", call("getQuerySetStatus", a, "one"));
            List<String> rows = Arrays.stream((CompositeData[]) call("getQuerySets")).filter(r -> r.get("name").toString().startsWith(a))
                    .map(r -> Arrays.toString(r.getAll(new String[] {"tableName", "version", "status", "tableInDb"}))).toList();
            // Table names take the form alf_qs_<name>_v<version>; the order asserted needs a
            // listed before b.
            assertEquals(List.of("[alf_qs_" + a + "_v1, 1, LIVE, true]", "[alf_qs_" + b + "_v2, 2, LIVE, true]"), rows);

            // a version not above the registered one is refused; an invalid file gives its localized message
            files.add(write(b + "_old", "{'name':'" + b + "','version':1}"));
            // Unlike the keys above, refused files come back as localized message text; here
            // version 1 is below b's registered 2.
            assertEquals("Query set config file error: a new version of query set '" + b
                    + "' must be greater than the registered version 2.", call("refreshQuerySets"));
            // Index 2 is the b_old file just added; deleting it keeps it from refusing the next
            // refresh too.
            Files.delete(files.remove(2));
            // The file name differs from the set name it declares, a_c; only the unknown aspect
            // makes it invalid.
            files.add(write(a + "_bad", "{'name':'" + a + "_c','version':1,'aspects':[{'name':'cm:nosuch'}]}"));
            assertEquals("Query set config file error: unknown aspect 'cm:nosuch'.", call("refreshQuerySets"));
        }
        finally
        {
            // The files go first, so that nothing can register the sets again once they are
            // removed.
            for (Path file : files)
            {
                Files.delete(file);
            }
            assertEquals("queryset-remove.removed", call("removeQuerySet", b, "2"));
            // Removing the set must also drop its table.
            assertFalse(service.isTableInDatabase(b, 2));
            assertEquals("queryset-remove.removed", call("removeQuerySet", a, "1"));
        }
        assertEquals("queryset-remove.queryset-not-found", call("removeQuerySet", a, "1"));
    }
}
