/*
 * Maps Java classes to SQL column type strings for the configured database dialect.
 * afterPropertiesSet reads the dialect's TypeNames and fills the map, so conversions made before
 * initialisation find no entries. Any class absent from the map falls back to the NullType entry,
 * a VARCHAR of length 255.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.domain.dialect.Dialect;
import org.alfresco.repo.domain.dialect.TypeNames;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.MLText;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.util.ParameterCheck;
import org.springframework.beans.factory.InitializingBean;

public class SqlTypeConverter implements InitializingBean
{
    private final Dialect               dialect;
    /**
     * Keyed by fully qualified class name rather than Class; the initial capacity of 11 matches
     * the eleven entries added in afterPropertiesSet.
     */
    private final Map<String, String> dataTypeMap = new HashMap<>(11);

    public SqlTypeConverter(Dialect dialect)
    {
        ParameterCheck.mandatory("dialect", dialect);
        this.dialect = dialect;
    }

    @Override
    public void afterPropertiesSet()
    {
        TypeNames typeNames  = getTypeNames();
        // Length 1024 with zero precision and scale lets the dialect pick its type for that size;
        // String, MLText, Path and ContentData all share this one value.
        String      textType = typeNames.get(Types.VARCHAR, 1024, 0, 0);

        // Frequently used data types.
        dataTypeMap.put(Integer.class.getName(), typeNames.get(Types.INTEGER));
        // Long values map to the dialect's BIGINT name.
        dataTypeMap.put(Long.class.getName(), typeNames.get(Types.BIGINT));
        dataTypeMap.put(Float.class.getName(), typeNames.get(Types.FLOAT));
        dataTypeMap.put(Double.class.getName(), typeNames.get(Types.DOUBLE));
        dataTypeMap.put(Boolean.class.getName(), typeNames.get(Types.BIT));

        // Text types.
        dataTypeMap.put(String.class.getName(), textType);
        dataTypeMap.put(MLText.class.getName(), textType);
        dataTypeMap.put(Path.class.getName(), textType);
        dataTypeMap.put(ContentData.class.getName(), textType);

        // Date/Time types.
        dataTypeMap.put(Date.class.getName(), typeNames.get(Types.VARCHAR, 63, 0, 0));

        // NULL type
        dataTypeMap.put(NullType.class.getName(), typeNames.get(Types.VARCHAR, 255, 0, 0));
    }

    /**
     * Unmodifiable view of the map keys, so it reflects the map but cannot change it.
     */
    public Set<String> getSupportedTypeNames()
    {
        return Collections.unmodifiableSet(dataTypeMap.keySet());
    }

    /**
     * Returns the SQL data type of the given data/value type.
     */
    public String convertToSqlType(Class<?> dataType)
    {
        ParameterCheck.mandatory("dataType", dataType);

        String sqlType = dataTypeMap.get(dataType.getName());
        // Unmapped classes fall back to the NullType entry; for example java.util.Locale has no
        // entry and gets the VARCHAR(255) type.
        return sqlType != null ? sqlType : dataTypeMap.get(NullType.class.getName());
    }

    public TypeNames getTypeNames()
    {
        try
        {
            // Dialect exposes no accessor for typeNames here, so its private field is read by
            // reflection; a missing or inaccessible field becomes an AlfrescoRuntimeException.
            Field typeNamesField = Dialect.class.getDeclaredField("typeNames");
            typeNamesField.setAccessible(true);
            return (TypeNames) typeNamesField.get(dialect);
        }
        catch (NoSuchFieldException nfe)
        {
            throw new AlfrescoRuntimeException("Couldn't get private field [typeNames].", nfe);
        }
        catch (IllegalAccessException iae)
        {
            throw new AlfrescoRuntimeException("Couldn't access 'typeNames' field.", iae);
        }
    }

    /**
     * Marker class used only as the map key for the fallback type.
     */
    public static class NullType {}
}
