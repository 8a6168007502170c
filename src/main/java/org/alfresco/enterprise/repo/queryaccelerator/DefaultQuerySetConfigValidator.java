/*
 * Validates a parsed query set definition and prunes it in place. validate runs four steps in a
 * fixed order: required name and version, existence of every aspect, composite indexes, then
 * properties. Unknown names, bad name or version formats and composite indexes with fewer than two
 * columns throw InvalidQuerySetConfigFileException, which logs through LOGGER. Indexes or
 * properties that involve MLText, auditable or ignored properties are only dropped with a warning.
 * The pruned results are written back through setCompositeIndexes and setProperties. Composite
 * indexes are checked against the property list before that list is pruned.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.util.ParameterCheck;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation for the default validator used by the Query Accelerator to validate the Query Set
 * details.
 */
public class DefaultQuerySetConfigValidator implements QuerySetConfigValidator
{

    private static final Log LOGGER = LogFactory.getLog(DefaultQuerySetConfigValidator.class);

    /**
     * The name must start with a letter and have at least one more letter, digit or underscore, so
     * "a" fails and "ab_1" passes.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]+$");
    /**
     * The version is matched in its string form, so a negative version such as -1 fails because of
     * the minus sign.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("^[0-9]+$");

    private final QuerySetHelper helper;

    public DefaultQuerySetConfigValidator(QuerySetHelper helper)
    {
        ParameterCheck.mandatory("helper", helper);
        this.helper = helper;
    }

    @Override
    public void validate(QuerySetDetails details)
    {
        checkRequiredFields(details);
        checkAspectsDefinition(details.getAspects());
        checkCompositeIndexes(details);
        checkPropertiesDefinition(details);
    }

    protected void checkRequiredFields(QuerySetDetails details)
    {
        // isEmpty treats both null and "" as missing, so an empty name gets the missing-name
        // message instead of the invalid-name one.
        if (StringUtils.isEmpty(details.getName()))
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.missing-name");
        }

        // The ^ and $ anchors make find behave as a whole-string match.
        if (!NAME_PATTERN.matcher(details.getName()).find())
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.invalid-name",
                    details.getName());
        }

        if (details.getVersion() == null)
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.missing-version");
        }

        if (!VERSION_PATTERN.matcher(details.getVersion().toString()).find())
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.invalid-version",
                    details.getVersion());
        }
    }

    protected void checkPropertiesDefinition(QuerySetDetails details)
    {
        // Properties that validatePropertyDefinition rejects come back as null and are dropped.
        // The survivors go into a new set from Collectors.toSet, which does not keep the original
        // order.
        Set<QuerySetDetails.ColumnDetails> properties = details.getProperties().stream()
                .map(this::validatePropertyDefinition)
                .filter(p -> p != null)
                .collect(Collectors.toSet());
        details.setProperties(properties);
    }

    protected QuerySetDetails.ColumnDetails validatePropertyDefinition(QuerySetDetails.ColumnDetails column)
    {
        // An unknown property throws here, so it fails the whole config rather than being skipped
        // like the three excluded kinds below.
        PropertyDefinition propertyDef = getPropertyDefinition(column.getName());
        if (isMlTextProperty(propertyDef))
        {
            // MLText not supported, skipping this property
            LOGGER.warn("Excluding unsupported MLTEXT property: " + column.getName());
            return null;
        }

        // The checks run in order (MLText, then auditable, then ignored), and the first one that
        // matches decides which warning is logged.
        if (helper.isAuditableProperty(column.getName()))
        {
            LOGGER.warn("Excluding auditable property: " + column.getName());
            return null;
        }

        if (helper.isPropertyToBeIgnored(column.getName()))
        {
            LOGGER.warn("Excluding ignored property: " + column.getName());
            return null;
        }
        return column;
    }

    protected void checkAspectsDefinition(Set<QuerySetDetails.ColumnDetails> aspects)
    {
        aspects.forEach(p -> {
            // The first aspect the dictionary does not know aborts validation, and the remaining
            // aspects are not checked.
            AspectDefinition aspectDef = helper.getAspectDefinition(p.getName());
            if (aspectDef == null)
            {
                throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.invalid-aspect",
                        p.getName());
            }
        });
    }

    protected void checkCompositeIndexes(QuerySetDetails details)
    {
        // The size rule is applied to the pruned map. An index dropped for an MLText, auditable or
        // ignored column is never reported, but one that keeps a single column, such as {"idx":
        // ["cm:title"]}, throws.
        Map<String, Set<String>> validCompositeIndexes = validateCompositeIndexes(details);
        details.setCompositeIndexes(validCompositeIndexes);

        Map<String, Set<String>> compositeIndexes = details.getCompositeIndexes();

        compositeIndexes.forEach((name, indexes) ->
        {
            if (indexes.size() < 2)
            {
                throw new InvalidQuerySetConfigFileException(LOGGER,
                        "query.accelerator.config.error.invalid-composite-index", name);
            }
        });
    }

    protected Map<String, Set<String>> validateCompositeIndexes(QuerySetDetails details)
    {
        Map<String, Set<String>> validIndexes = new LinkedHashMap<>();

        Set<String> allColumns = getAllColumns(details);

        Map<String, Set<String>> compositeIndexes = details.getCompositeIndexes();

        for (String indexName : compositeIndexes.keySet())
        {
            // Aspect names listed in the index are left out here, so only property columns are
            // checked against the dictionary below.
            Set<String> propertyNames = getPropertyNames(details, compositeIndexes, indexName);

            // Check if the composite index defines valid properties
            // Invalid index definitions fail
            boolean indexHasInvalidProp = false;

            for (String propertyName : propertyNames)
            {
                // A column that is neither a declared property nor an aspect fails the whole
                // config instead of just dropping the index.
                if (!allColumns.contains(propertyName))
                {
                    throw new InvalidQuerySetConfigFileException(LOGGER,
                            "query.accelerator.config.error.invalid-composite-index-field",
                            indexName, propertyName);
                }

                PropertyDefinition propertyDef = getPropertyDefinition(propertyName);
                if (isMlTextProperty(propertyDef))
                {
                    // MLText not supported, skipping this index
                    indexHasInvalidProp = true;
                    LOGGER.warn("Excluding index '" + indexName + "' with unsupported MLTEXT property: " + propertyName);
                    // One excluded property is enough to drop the index, so the remaining columns
                    // are not inspected.
                    break;
                }

                if (helper.isAuditableProperty(propertyName))
                {
                    indexHasInvalidProp = true;
                    LOGGER.warn("Excluding index '" + indexName + "' with auditable property: " + propertyName);
                    break;
                }

                if (helper.isPropertyToBeIgnored(propertyName))
                {
                    indexHasInvalidProp = true;
                    LOGGER.warn("Excluding index '" + indexName + "' with ignored property: " + propertyName);
                    break;
                }
            }


            if (!indexHasInvalidProp)
            {
                // The original column set is stored, aspect names included, not the filtered
                // propertyNames. This is why the size check above counts aspects too.
                validIndexes.put(indexName, compositeIndexes.get(indexName));
            }
        }
        return validIndexes;
    }

    private boolean isMlTextProperty(PropertyDefinition propertyDef)
    {
        // propertyDef comes from getPropertyDefinition, which throws on null, so it is non-null
        // here.
        return propertyDef.getDataType().getName().isMatch(DataTypeDefinition.MLTEXT);
    }

    private PropertyDefinition getPropertyDefinition(String propertyName)
    {
        PropertyDefinition propertyDef = helper.getPropertyDefinition(propertyName);
        if (propertyDef == null)
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.invalid-property",
                    propertyName);
        }
        return propertyDef;
    }

    private Set<String> getPropertyNames(QuerySetDetails details, Map<String, Set<String>> compositeIndexes,
            String indexName)
    {
        return compositeIndexes.get(indexName).stream().map(col ->
        {
            // The aspect name set is rebuilt for each column. For example, index columns
            // {"cm:titled", "cm:name"} with aspect cm:titled yield {"cm:name"}.
            Set<String> aspectsNames = details.getAspects().stream().map(
                    QuerySetDetails.ColumnDetails::getName).collect(Collectors.toSet());
            if (aspectsNames.contains(col))
            {
                return null;
            }
            return col;
        }).filter(col -> col != null).collect(Collectors.toSet());
    }

    private Set<String> getAllColumns(QuerySetDetails details)
    {
        // Union of property and aspect names, used to decide whether a composite index column is
        // declared at all.
        Set<String> all = new LinkedHashSet<>();
        details.getProperties().forEach(prop -> all.add(prop.getName()));
        details.getAspects().forEach(aspect -> all.add(aspect.getName()));
        return all;
    }

}
