/* Stand-in of the host (Alfresco) type PropertyDefinition: a property of the dictionary and its data type. */
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface PropertyDefinition
{
    QName getName();

    DataTypeDefinition getDataType();
}
