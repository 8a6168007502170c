/*
 * Resolves prefixed QName strings such as "cm:name" through the namespace service, then looks up
 * the matching property or aspect definition in the dictionary. It also turns a property's
 * declared Java data type into an SQL column type by loading the class and passing it to the
 * SqlTypeConverter. All three collaborators come in through setters and are checked in
 * afterPropertiesSet, so every lookup depends on that wiring being finished. Two membership checks
 * complete it: whether a property belongs to the auditable aspect, and whether it is in a fixed
 * skip set.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.springframework.beans.factory.InitializingBean;

public class QuerySetHelper implements InitializingBean
{
    private NamespaceService namespaceService;
    private              DictionaryService dictionaryService;
    private              SqlTypeConverter  sqlTypeConverter;
    /**
     * Fixed, immutable skip set of the owner, node ref, node DB id and node UUID properties;
     * isPropertyToBeIgnored compares against it by QName equality after prefix resolution.
     */
    private              Set<QName>        ignoredProperties = Set.of(ContentModel.PROP_OWNER, ContentModel.PROP_NODE_REF, ContentModel.PROP_NODE_DBID, ContentModel.PROP_NODE_UUID);

    @Override
    public void afterPropertiesSet()
    {
        // Spring calls this after the setters, so a missing collaborator fails bean creation
        // rather than causing a later NullPointerException inside a lookup.
        PropertyCheck.mandatory(this, "namespaceService", namespaceService);
        PropertyCheck.mandatory(this, "dictionaryService", dictionaryService);
        PropertyCheck.mandatory(this, "sqlTypeConverter", sqlTypeConverter);
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setSqlTypeConverter(SqlTypeConverter sqlTypeConverter)
    {
        this.sqlTypeConverter = sqlTypeConverter;
    }

    public PropertyDefinition getPropertyDefinition(String prefixedQnameStr)
    {
        QName qName = prefixedStringToQname(prefixedQnameStr);
        return dictionaryService.getProperty(qName);
    }

    public AspectDefinition getAspectDefinition(String prefixedQnameStr)
    {
        QName qName = prefixedStringToQname(prefixedQnameStr);
        return dictionaryService.getAspect(qName);
    }

    /**
     * Loads the class named by the property's data type with Class.forName and wraps a
     * ClassNotFoundException in an unchecked AlfrescoRuntimeException.
     */
    public Class<?> getPropertyClass(PropertyDefinition definition)
    {
        DataTypeDefinition dataType  = definition.getDataType();
        String             className = dataType.getJavaClassName();
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new AlfrescoRuntimeException(className + " class cannot be located.", e);
        }
    }

    /**
     * Repeats the class loading of getPropertyClass, then asks the converter for the dialect type;
     * for example, a data type reporting java.lang.Long yields the dialect's BIGINT name, and an
     * unmapped class gets the converter's fallback type.
     */
    public String getPropertyDataType(PropertyDefinition definition)
    {
        DataTypeDefinition dataType  = definition.getDataType();
        String             className = dataType.getJavaClassName();
        Class<?>           typeClass;
        try
        {
            typeClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new AlfrescoRuntimeException(className + " class cannot be located.", e);
        }

        return sqlTypeConverter.convertToSqlType(typeClass);
    }

    public String getSqlType(Class<?> typeClass)
    {
        return sqlTypeConverter.convertToSqlType(typeClass);
    }

    /**
     * Shared by the definition lookups; resolution of the prefix depends on the injected namespace
     * service.
     */
    public QName prefixedStringToQname(String prefixedQName)
    {
        return QName.createQName(prefixedQName, namespaceService);
    }

    public boolean isAuditableProperty(String prefixedQName)
    {
        // Fetches the auditable aspect definition on every call and tests whether the resolved
        // QName is a key of its property map.
        QName          qname             = QName.createQName(prefixedQName, namespaceService);
        AspectDefinition aspectDefinition = dictionaryService.getAspect(ContentModel.ASPECT_AUDITABLE);
        return aspectDefinition.getProperties().containsKey(qname);
    }

    public boolean isPropertyToBeIgnored(String prefixedQName)
    {
        return ignoredProperties.contains(QName.createQName(prefixedQName, namespaceService));
    }
}
