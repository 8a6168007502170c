/* Stand-in of the host (Alfresco) type BaseProcessorExtension: a script root object that registers itself with its script processor under its extension name. */
package org.alfresco.repo.processor;

import org.alfresco.repo.jscript.RhinoScriptProcessor;

public abstract class BaseProcessorExtension
{
    private RhinoScriptProcessor processor;
    private String extensionName;

    public void setProcessor(RhinoScriptProcessor processor)
    {
        this.processor = processor;
    }

    public void setExtensionName(String extensionName)
    {
        this.extensionName = extensionName;
    }

    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * Registers this root object with the processor (the bean's init method).
     */
    public void register()
    {
        processor.registerProcessorExtension(this);
    }
}
