/* Stand-in of the host (Alfresco) dictionary: a fixed part of the host's system and content models (aspects and their typed properties). */
package org.alfresco.repo.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class DictionaryComponent implements DictionaryService
{
    /** Each aspect (or type, where it holds properties) with its properties and their data types. */
    private static final String[][] MODEL = {
        {"sys:referenceable", "sys:store-protocol d:text", "sys:store-identifier d:text", "sys:node-uuid d:text", "sys:node-dbid d:long"},
        {"cm:cmobject", "cm:name d:text"},
        {"cm:content", "cm:content d:content"},
        {"cm:auditable", "cm:created d:datetime", "cm:creator d:text", "cm:modified d:datetime", "cm:modifier d:text", "cm:accessed d:datetime"},
        {"cm:ownable", "cm:owner d:text"},
        {"cm:titled", "cm:title d:mltext", "cm:description d:mltext"},
        {"cm:author", "cm:author d:text"},
        {"cm:versionable", "cm:versionLabel d:text"},
        {"cm:indexControl", "cm:isIndexed d:boolean", "cm:isContentIndexed d:boolean"},
        {"cm:countable", "cm:hits d:int", "cm:counter d:int"},
        {"cm:geographic", "cm:latitude d:double", "cm:longitude d:double"},
        {"cm:rateable", "cm:ratingScore d:float", "cm:ratingCount d:long"},
        {"cm:effectivity", "cm:from d:datetime", "cm:to d:datetime"},
    };

    private static final Map<String, String> JAVA_CLASSES = Map.of("text", "java.lang.String",
            "mltext", "org.alfresco.service.cmr.repository.MLText", "content", "org.alfresco.service.cmr.repository.ContentData",
            "int", "java.lang.Integer", "long", "java.lang.Long", "float", "java.lang.Float", "double", "java.lang.Double",
            "datetime", "java.util.Date", "boolean", "java.lang.Boolean");

    private final NamespaceService namespaceService = new DictionaryNamespaceComponent();
    private final Map<QName, PropertyDefinition> properties = new LinkedHashMap<>();
    private final Map<QName, AspectDefinition> aspects = new LinkedHashMap<>();

    /**
     * Only these thirteen entries exist here, so any other model's property or aspect gives null,
     * whereas the host's dictionary holds every deployed model.
     */
    public DictionaryComponent()
    {
        for (String[] aspect : MODEL)
        {
            QName aspectName = QName.createQName(aspect[0], namespaceService);
            Map<QName, PropertyDefinition> aspectProperties = new LinkedHashMap<>();
            for (int i = 1; i < aspect.length; i++)
            {
                String[] nameAndType = aspect[i].split(" ");
                QName name = QName.createQName(nameAndType[0], namespaceService);
                QName typeName = QName.createQName(nameAndType[1], namespaceService);
                String javaClass = JAVA_CLASSES.get(typeName.getLocalName());
                DataTypeDefinition dataType = new DataTypeDefinition()
                {
                    public QName getName() { return typeName; }
                    public String getJavaClassName() { return javaClass; }
                };
                PropertyDefinition property = new PropertyDefinition()
                {
                    public QName getName() { return name; }
                    public DataTypeDefinition getDataType() { return dataType; }
                };
                aspectProperties.put(name, property);
            }
            properties.putAll(aspectProperties);
            // Types that hold properties, such as cm:content and cm:cmobject, are registered as
            // aspects too, so getAspect returns a definition for them here, whereas the host's
            // getAspect gives null for a type.
            aspects.put(aspectName, new AspectDefinition()
            {
                public QName getName() { return aspectName; }
                public Map<QName, PropertyDefinition> getProperties() { return aspectProperties; }
            });
        }
    }

    /**
     * Gives every aspect and property of the models an id in alf_qname, as the host does when it deploys its models.
     */
    public void setQnameDAO(QNameDAO qnameDAO)
    {
        aspects.keySet().forEach(qnameDAO::getOrCreateQName);
        properties.keySet().forEach(qnameDAO::getOrCreateQName);
    }

    @Override
    public PropertyDefinition getProperty(QName propertyName)
    {
        return properties.get(propertyName);
    }

    @Override
    public AspectDefinition getAspect(QName aspectName)
    {
        return aspects.get(aspectName);
    }
}
