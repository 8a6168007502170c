/* Stand-in of the host (Alfresco) type org.alfresco.repo.rendition2.RenditionDefinition2Impl: a plain rendition definition. */
package org.alfresco.repo.rendition2;

import java.util.HashMap;
import java.util.Map;

public class RenditionDefinition2Impl implements RenditionDefinition2
{
    private final String renditionName;
    private final String targetMimetype;
    private final Map<String, String> transformOptions;

    public RenditionDefinition2Impl(String renditionName, String targetMimetype, Map<String, String> transformOptions)
    {
        this.renditionName = renditionName;
        this.targetMimetype = targetMimetype;
        this.transformOptions = transformOptions == null ? new HashMap<>() : transformOptions;
    }

    @Override
    public String getRenditionName()
    {
        return renditionName;
    }

    @Override
    public String getTargetMimetype()
    {
        return targetMimetype;
    }

    @Override
    public Map<String, String> getTransformOptions()
    {
        return transformOptions;
    }
}
