/*
 * Parses query set JSON into QuerySetDetails with Jackson and runs the validator bean on it. A
 * refused file must throw InvalidQuerySetConfigFileException whose message id is
 * "query.accelerator.config.error." plus a key, with exactly the given parameters. An accepted
 * file is changed in place: properties the validator leaves out disappear, and so does each
 * composite index that names one of them.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.junit.jupiter.api.Test;

/** The rules a query set config file must keep. */
class DefaultQuerySetConfigValidatorTest
{
    /**
     * An unclosed JSON object with a valid name and version; each use appends members and the
     * closing brace.
     */
    private static final String QS = "{'name':'qs','version':1,";
    private final QuerySetConfigValidator validator = RepositoryContext.bean("querySetConfigValidator", QuerySetConfigValidator.class);

    private QuerySetDetails details(String json) throws Exception
    {
        return new ObjectMapper().readValue(json.replace('\'', '"'), QuerySetDetails.class);
    }

    /**
     * The parameters are compared as an ordered array, e.g. ("i", "cm:hits") for a composite index
     * field error.
     */
    private void assertRefused(String json, String key, Object... args) throws Exception
    {
        QuerySetDetails details = details(json);
        InvalidQuerySetConfigFileException e = assertThrows(InvalidQuerySetConfigFileException.class, () -> validator.validate(details));
        assertEquals("query.accelerator.config.error." + key, e.getMsgId());
        assertArrayEquals(args, e.getMsgParams());
    }

    @Test
    void refusesInvalidFilesAndLeavesOutUnsupportedProperties() throws Exception
    {
        assertRefused("{'version':1}", "missing-name");
        // A name that starts with a digit is refused, while "qs" is accepted.
        assertRefused("{'name':'1qs','version':1}", "invalid-name", "1qs");
        assertRefused("{'name':'qs'}", "missing-version");
        // The parameter must be the Integer -1, as the JSON gave it.
        assertRefused("{'name':'qs','version':-1}", "invalid-version", -1);
        assertRefused(QS + "'aspects':[{'name':'cm:nosuch'}]}", "invalid-aspect", "cm:nosuch");
        assertRefused(QS + "'properties':[{'name':'cm:nosuch'}]}", "invalid-property", "cm:nosuch");
        // A composite index with a single field is refused, even though the field is a listed
        // property.
        assertRefused(QS + "'properties':[{'name':'cm:name'}],'compositeIndexes':{'i':['cm:name']}}",
                "invalid-composite-index", "i");
        // cm:hits is not among the listed properties, so the error names both the index and the
        // field.
        assertRefused(QS + "'properties':[{'name':'cm:name'}],'compositeIndexes':{'i':['cm:name','cm:hits']}}",
                "invalid-composite-index-field", "i", "cm:hits");

        // MLText, auditable and ignored properties are left out, and the composite indexes with them
        QuerySetDetails details = details(QS + "'properties':[{'name':'cm:name'},{'name':'cm:title'},"
                + "{'name':'cm:creator'},{'name':'sys:node-dbid'},{'name':'cm:hits'}],'aspects':[{'name':'cm:titled'}],"
                + "'compositeIndexes':{'a':['cm:name','cm:hits','cm:titled'],'b':['cm:name','cm:title'],'c':['cm:hits','cm:creator'],"
                + "'d':['cm:name','sys:node-dbid']}}");
        // validate returns nothing; its effects show in details itself.
        validator.validate(details);
        // Of the five properties only cm:name and cm:hits stay; cm:title, cm:creator and
        // sys:node-dbid go.
        assertEquals(Set.of("cm:name", "cm:hits"), details.getProperties().stream().map(QuerySetDetails.ColumnDetails::getName)
                .collect(Collectors.toSet()));
        // Index a keeps all its fields, including the aspect cm:titled; b, c and d each named a
        // property that was left out, so only a is left.
        assertEquals(Map.of("a", Set.of("cm:name", "cm:hits", "cm:titled")), details.getCompositeIndexes());
    }
}
