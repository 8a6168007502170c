/*
 * Gives repository scripts access to the platform MBean server. queryMBeans wraps each MBean
 * matching an ObjectName pattern in a ScriptMBean, sorted by name. save turns one such MBean into
 * a JavaScript object literal and stores it as a content node. The saved script looks the MBean up
 * again through the jmx root object by its name, so it only works where that root object is
 * registered as jmx. nodeService and contentService must be set before save is called.
 */
package org.alfresco.enterprise.repo.management.script;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.processor.BaseProcessorExtension;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Scriptable;

/**
 * The <code>jmx</code> script root object over the platform MBean server.
 */
public class JmxScriptImpl extends BaseProcessorExtension implements JmxScript
{
    /** The folder that saved MBeans go to */
    public static final String FOLDER_PATH = "Company Home/Data Dictionary/Javascript Root Objects";

    private static final Log LOGGER = LogFactory.getLog(JmxScriptImpl.class);

    /**
     * This is the JVM-wide MBean server, so queries see every MBean registered in this JVM.
     */
    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private NodeService nodeService;
    private ContentService contentService;
    private Scriptable scope;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService)
    {
        this.contentService = contentService;
    }

    @Override
    public void setScope(Scriptable scope)
    {
        this.scope = scope;
    }

    @Override
    public ScriptMBean[] queryMBeans(String queryString)
    {
        try
        {
            List<ScriptMBean> result = new ArrayList<ScriptMBean>();
            // The TreeSet orders the matches by ObjectName's natural order, so repeated queries
            // give the same array order. A pattern with no matches gives an empty array.
            for (ObjectName name : new TreeSet<ObjectName>(mbeanServer.queryNames(new ObjectName(queryString), null)))
            {
                result.add(new ScriptMBean(mbeanServer, name));
            }
            return result.toArray(new ScriptMBean[0]);
        }
        catch (MalformedObjectNameException e)
        {
            // The checked exception is rethrown unchecked, with the query text in the message, so
            // script callers get a runtime error.
            throw new AlfrescoRuntimeException("Invalid MBean query: " + queryString, e);
        }
    }

    /**
     * Each folder of {@link #FOLDER_PATH} is found by its name under the root node of the workspace store, or made
     * there (cm:folder, cm:contains); the file is the cm:content child of the last folder named
     * jmx-{domain}#{key property values, by key}.js, e.g. jmx-Alfresco#Runtime.js, made on the first save of the MBean
     * and written over on the next. Its content is a JavaScript object
     * expression: the MBean's name and attributes, getAttribute(name) and a function for each operation that runs
     * it on the MBean through the jmx root object.
     */
    @Override
    public void save(ScriptMBean mbean)
    {
        ObjectName name;
        try
        {
            name = new ObjectName(mbean.getName());
        }
        catch (MalformedObjectNameException e)
        {
            throw new AlfrescoRuntimeException("Invalid MBean name: " + mbean.getName(), e);
        }
        StringBuilder fileName = new StringBuilder("jmx-").append(name.getDomain());
        // Sorting the key properties by key makes the file name independent of their order in the
        // name. Alfresco:Type=X,Name=Runtime and Alfresco:Name=Runtime,Type=X both give
        // jmx-Alfresco#Runtime#X.js.
        for (String value : new TreeMap<String, String>(name.getKeyPropertyList()).values())
        {
            fileName.append('#').append(value);
        }
        fileName.append(".js");

        // The generated functions look the MBean up by its stored name each time they run, rather
        // than holding a reference to it.
        String mbeanRef = "jmx.queryMBeans(this.name)[0]";
        StringBuilder script = new StringBuilder("({\n    name: ").append(quote(mbean.getName())).append(",\n    attributes: [");
        String[] attributes = mbean.getAttributeNames();
        for (int i = 0; i < attributes.length; i++)
        {
            // Attribute names are quoted and comma-separated, e.g. ["A", "B"]. An MBean with no
            // attributes gives [].
            script.append(i > 0 ? ", " : "").append(quote(attributes[i]));
        }
        script.append("],\n    getAttribute: function(attribute) { return ").append(mbeanRef).append(".getAttribute(attribute); }");
        for (String operation : mbean.getOperations())
        {
            // Each operation becomes a property keyed by its quoted name. The property is a
            // function that passes its call arguments, as an array, to invoke.
            script.append(",\n    ").append(quote(operation)).append(": function() { return ").append(mbeanRef)
                    .append(".invoke(").append(quote(operation)).append(", Array.prototype.slice.call(arguments)); }");
        }
        script.append("\n})\n");

        NodeRef folderRef = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        // Steps through Company Home, Data Dictionary and Javascript Root Objects in turn,
        // creating any folder that is missing.
        for (String folderName : FOLDER_PATH.split("/"))
        {
            folderRef = getOrCreateChild(folderRef, folderName, ContentModel.TYPE_FOLDER);
        }
        // An existing file with the same name is reused, so saving the same MBean again replaces
        // its content.
        NodeRef fileRef = getOrCreateChild(folderRef, fileName.toString(), ContentModel.TYPE_CONTENT);
        contentService.putContent(fileRef, ContentModel.PROP_CONTENT,
                new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)), "application/x-javascript", "UTF-8");
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Saved " + mbean.getName() + " as " + FOLDER_PATH + "/" + fileName);
        }
    }

    /**
     * Looks up the child by cm:name over cm:contains. A new child gets the name both as cm:name
     * and as the local part of its association name.
     */
    private NodeRef getOrCreateChild(NodeRef parentRef, String name, QName typeQName)
    {
        NodeRef childRef = nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, name);
        return childRef != null ? childRef : nodeService.createNode(parentRef, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), typeQName,
                Map.<QName, Serializable>of(ContentModel.PROP_NAME, name)).getChildRef();
    }

    private static String quote(String text)
    {
        // Backslashes are escaped before quotes; otherwise the backslash added for a quote would
        // be doubled. For example, a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
