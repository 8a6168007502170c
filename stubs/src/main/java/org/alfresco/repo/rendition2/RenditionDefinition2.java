/* Stand-in of the host (Alfresco) type org.alfresco.repo.rendition2.RenditionDefinition2: the name, target mimetype and transform options of a rendition. */
package org.alfresco.repo.rendition2;

import java.util.Map;

public interface RenditionDefinition2
{
    String getRenditionName();

    String getTargetMimetype();

    Map<String, String> getTransformOptions();
}
