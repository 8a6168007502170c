/*
 * Builds the context a query set population run needs, resolving the database ids of the default
 * locale, the workspace SpacesStore store and the cm:owner qname. It also turns each query set
 * column into a Column carrying its qname id and, for property columns only, the persisted value
 * column name. create is the public entry point, and the qname, locale and node DAOs must be set
 * beforehand; the dictionary service is needed only when the query set has property columns. A
 * qname or property definition that cannot be resolved raises AlfrescoRuntimeException, so no
 * partly built context is returned.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.population.QuerySetPopulationContext.Column;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.domain.locale.LocaleDAO;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.domain.node.NodePropertyValue;
import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuerySetPopulationContextFactory
{
    private static final Log LOGGER = LogFactory.getLog(QuerySetPopulationContextFactory.class);

    private QNameDAO qnameDAO;
    private LocaleDAO localeDAO;

    private DictionaryService dictionaryService;

    private NodeDAO nodeDAO;

    public QuerySetPopulationContext create(QuerySetInfo querySet)
    {
        Long localeID = computeLocaleID();
        Long spacesStoreID = computeSpacesStoreID();
        // Java evaluates arguments left to right, so the columns are resolved before the cm:owner
        // qname id. An unknown column qname therefore fails before the owner lookup runs.
        return new QuerySetPopulationContext(querySet, createColumns(querySet), findQnameID(ContentModel.PROP_OWNER), localeID, spacesStoreID);
    }

    private Long computeLocaleID()
    {
        // The pair's first element is the locale's database id; the Locale itself is only logged.
        Pair<Long, Locale> pair = localeDAO.getDefaultLocalePair();
        LOGGER.debug("Using default locale " + pair);
        return pair.getFirst();
    }

    private Long computeSpacesStoreID()
    {
        Pair<Long, StoreRef> pair = nodeDAO.getStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        LOGGER.debug("Using SpacesStore content store "+pair);
        return pair.getFirst();
    }

    /**
     * Get properties and aspects of a QuerySet, as a LinkedHashSet to ensure the same order.
     *
     * @param querySet the qs
     * @return the (ordered) set of Column
     */
    private LinkedHashSet<QuerySetPopulationContext.Column> createColumns(QuerySetInfo querySet)
    {
        // Iteration order follows getAllColumns(), so the columns keep the query set's own order.
        LinkedHashSet<QuerySetPopulationContext.Column> entries = new LinkedHashSet<>();
        for (Map.Entry<QName, QuerySetInfo.Property> entry : querySet.getAllColumns().entrySet())
        {
            QName qname = entry.getKey();
            // Every column, aspect or property, needs a registered qname id; a missing one throws
            // here before any dictionary lookup.
            Long qnameID = findQnameID(qname);

            // A column is either an aspect or a field (both are represented by QName),
            // so we can distinguish an aspect from a field by looking if the qname is in the list of aspects.
            boolean isAspectQname = querySet.getAspects().contains(qname);

            Column column;
            if (isAspectQname)
            {
                // Aspect columns get no persisted type name and never reach the dictionary
                // service.
                column = Column.newAspect(entry.getValue().name, qname, qnameID);
            } else
            {
                // Searching for corresponding persisted type name for this qname.
                String persistedTypeName = getPersistedTypeName(qname);
                column = Column.newField(entry.getValue().name, qname, qnameID, persistedTypeName);
            }
            entries.add(column);
        }

        return entries;
    }

    /**
     * Determine persisted type name based on the value type of a given qname.
     *
     * @param qname target qname
     * @return persisted type name
     */
    private String getPersistedTypeName(QName qname)
    {
        PropertyDefinition propertyDef = dictionaryService.getProperty(qname);

        if (propertyDef == null)
        {
            throw new AlfrescoRuntimeException("Cannot find property definition for qname '" + qname + "'");
        }

        QName propertyTypeQName = propertyDef.getDataType().getName();
        // The dictionary data type is mapped to a persisted type ordinal, which
        // toPersistedTypeName then turns into a value column name.
        int persistedOrdinal = NodePropertyValue.convertToPersistedTypeOrdinal(propertyTypeQName, null);
        return toPersistedTypeName(persistedOrdinal);
    }

    private String toPersistedTypeName(int persistedTypeOrdinal)
    {
        // Only the ordinals listed map to a column name; for example ordinal 6 yields
        // "string_value", while any other ordinal, such as 2, throws.
        switch (persistedTypeOrdinal)
        {
            case 1:
                return "boolean_value";
            case 3:
                return "long_value";
            case 4:
                return "float_value";
            case 5:
                return "double_value";
            case 6:
                return "string_value";
            case 9:
                return "serializable_value";
            default:
                throw new AlfrescoRuntimeException("Invalid value type: " + persistedTypeOrdinal);
        }
    }

    private Long findQnameID(QName qname)
    {
        Pair<Long, QName> idAndName = qnameDAO.getQName(qname);
        // A null pair means the qname has no row in the qname table. Throwing here keeps a null id
        // from reaching the context.
        if (idAndName == null)
        {
            throw new AlfrescoRuntimeException("Cannot find id for qname \"" + qname + "\"");
        }
        return idAndName.getFirst();
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setQnameDAO(QNameDAO qnameDAO)
    {
        this.qnameDAO = qnameDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO)
    {
        this.localeDAO = localeDAO;
    }

    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }
}
