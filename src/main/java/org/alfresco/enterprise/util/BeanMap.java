package org.alfresco.enterprise.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Presents the readable properties of a JavaBean as JMX {@link CompositeData}.
 */
public class BeanMap
{
    private static final Map<Class<?>, SimpleType<?>> SIMPLE_TYPES = Map.of(
            String.class, SimpleType.STRING,
            Integer.class, SimpleType.INTEGER,
            Integer.TYPE, SimpleType.INTEGER,
            Long.class, SimpleType.LONG,
            Long.TYPE, SimpleType.LONG,
            Boolean.class, SimpleType.BOOLEAN,
            Boolean.TYPE, SimpleType.BOOLEAN);

    private final Object bean;

    public BeanMap(Object bean)
    {
        this.bean = bean;
    }

    /**
     * Converts the bean's readable properties (all but "class") into composite data items. Strings, integers, longs
     * and booleans keep their type; any other value (enums etc.) becomes its string form.
     *
     * @return the composite data, whose type is named after the bean class
     * @throws OpenDataException if the bean cannot be read or the composite data cannot be built
     */
    public CompositeData toCompositeData() throws OpenDataException
    {
        List<String> names = new ArrayList<>();
        List<OpenType<?>> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try
        {
            for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class)
                    .getPropertyDescriptors())
            {
                if (property.getReadMethod() == null)
                {
                    continue;
                }
                SimpleType<?> type = SIMPLE_TYPES.get(property.getPropertyType());
                Object value = property.getReadMethod().invoke(bean);
                if (type == null)
                {
                    type = SimpleType.STRING;
                    value = value == null ? null : String.valueOf(value);
                }
                names.add(property.getName());
                types.add(type);
                values.add(value);
            }
        }
        catch (IntrospectionException | ReflectiveOperationException e)
        {
            OpenDataException openDataException = new OpenDataException("Unable to read the bean " + bean);
            openDataException.initCause(e);
            throw openDataException;
        }
        String[] itemNames = names.toArray(new String[0]);
        String typeName = bean.getClass().getName();
        CompositeType compositeType = new CompositeType(typeName, typeName, itemNames, itemNames,
                types.toArray(new OpenType<?>[0]));
        return new CompositeDataSupport(compositeType, itemNames, values.toArray());
    }
}
