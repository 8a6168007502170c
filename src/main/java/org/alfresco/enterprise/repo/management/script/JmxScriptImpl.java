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

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private NodeService nodeService;
    private ContentService contentService;
    private NodeRef folderRef;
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
            for (ObjectName name : new TreeSet<ObjectName>(mbeanServer.queryNames(new ObjectName(queryString), null)))
            {
                result.add(new ScriptMBean(mbeanServer, name));
            }
            return result.toArray(new ScriptMBean[0]);
        }
        catch (MalformedObjectNameException e)
        {
            throw new AlfrescoRuntimeException("Invalid MBean query: " + queryString, e);
        }
    }

    /**
     * The host's nodes have no parent folders here: the folder is a cm:folder node named by its path
     * ({@link #FOLDER_PATH}), made on the first save, and the file a cm:content node named by its file name,
     * jmx-{domain}#{key property values, by key}.js, e.g. jmx-Alfresco#Runtime.js. Its content is a JavaScript object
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
        for (String value : new TreeMap<String, String>(name.getKeyPropertyList()).values())
        {
            fileName.append('#').append(value);
        }
        fileName.append(".js");

        String mbeanRef = "jmx.queryMBeans(this.name)[0]";
        StringBuilder script = new StringBuilder("({\n    name: ").append(quote(mbean.getName())).append(",\n    attributes: [");
        String[] attributes = mbean.getAttributeNames();
        for (int i = 0; i < attributes.length; i++)
        {
            script.append(i > 0 ? ", " : "").append(quote(attributes[i]));
        }
        script.append("],\n    getAttribute: function(attribute) { return ").append(mbeanRef).append(".getAttribute(attribute); }");
        for (String operation : mbean.getOperations())
        {
            script.append(",\n    ").append(quote(operation)).append(": function() { return ").append(mbeanRef)
                    .append(".invoke(").append(quote(operation)).append(", Array.prototype.slice.call(arguments)); }");
        }
        script.append("\n})\n");

        if (folderRef == null || !nodeService.exists(folderRef))
        {
            folderRef = nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_FOLDER,
                    Map.<QName, Serializable>of(ContentModel.PROP_NAME, FOLDER_PATH)).getChildRef();
        }
        NodeRef fileRef = nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT,
                Map.<QName, Serializable>of(ContentModel.PROP_NAME, fileName.toString())).getChildRef();
        contentService.putContent(fileRef, ContentModel.PROP_CONTENT,
                new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)), "application/x-javascript", "UTF-8");
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Saved " + mbean.getName() + " as " + FOLDER_PATH + "/" + fileName);
        }
    }

    private static String quote(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
