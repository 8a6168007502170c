/* Stand-in of the host (Alfresco) type NodePropertyValue: which column of alf_node_properties holds a value of a data type. */
package org.alfresco.repo.domain.node;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.namespace.QName;

public class NodePropertyValue
{
    public static final int BOOLEAN = 1;
    public static final int LONG = 3;
    public static final int FLOAT = 4;
    public static final int DOUBLE = 5;
    public static final int STRING = 6;
    public static final int SERIALIZABLE = 9;

    private static final Map<QName, Integer> PERSISTED_TYPES = Map.of(DataTypeDefinition.BOOLEAN, BOOLEAN,
            DataTypeDefinition.INT, LONG, DataTypeDefinition.LONG, LONG, DataTypeDefinition.FLOAT, FLOAT,
            DataTypeDefinition.DOUBLE, DOUBLE, DataTypeDefinition.TEXT, STRING, DataTypeDefinition.MLTEXT, STRING,
            DataTypeDefinition.DATETIME, STRING);

    /**
     * @return the ordinal of the persisted type (column of alf_node_properties) of the data type; other types are serialized
     */
    public static int convertToPersistedTypeOrdinal(QName dataTypeName, Serializable value)
    {
        return PERSISTED_TYPES.getOrDefault(dataTypeName, SERIALIZABLE);
    }
}
