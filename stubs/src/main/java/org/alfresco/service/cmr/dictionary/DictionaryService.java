/* Stand-in of the host (Alfresco) type DictionaryService: looks up the properties and aspects of the content models. */
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface DictionaryService
{
    /**
     * @return the property's definition, or null when the dictionary has no such property
     */
    PropertyDefinition getProperty(QName propertyName);

    /**
     * @return the aspect's definition, or null when the dictionary has no such aspect
     */
    AspectDefinition getAspect(QName aspectName);
}
