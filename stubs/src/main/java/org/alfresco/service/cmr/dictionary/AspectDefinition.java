/* Stand-in of the host (Alfresco) type AspectDefinition: an aspect of the dictionary and its properties. */
package org.alfresco.service.cmr.dictionary;

import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface AspectDefinition
{
    QName getName();

    Map<QName, PropertyDefinition> getProperties();
}
