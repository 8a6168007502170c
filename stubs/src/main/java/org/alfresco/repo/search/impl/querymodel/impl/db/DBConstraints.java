/* Stand-in of the host (Alfresco) query parser's DB constraints (conjunction, disjunction, negation; property equals, in, like; aspect; type): each gives its predicate parts as the host's does. */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import static org.alfresco.repo.search.impl.querymodel.impl.db.DBQueryBuilderPredicatePartCommandType.*;

import java.io.Serializable;
import java.util.Date;

import org.alfresco.repo.domain.qname.QNameDAO;
import org.alfresco.repo.search.impl.querymodel.Constraint;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.alfresco.util.Pair;

public final class DBConstraints
{
    private DBConstraints()
    {
    }

    public static Constraint and(Constraint... constraints)
    {
        return junction(AND, constraints);
    }

    public static Constraint or(Constraint... constraints)
    {
        return junction(OR, constraints);
    }

    public static Constraint not(Constraint constraint)
    {
        return (dao, parts) -> {
            parts.add(part(NOT, null, null));
            constraint.buildPredicateCommands(dao, parts);
        };
    }

    public static Constraint eq(QName property, Serializable value)
    {
        return property(EQUALS, property, value);
    }

    public static Constraint like(QName property, String pattern)
    {
        return property(LIKE, property, pattern);
    }

    public static Constraint in(QName property, Serializable... values)
    {
        return property(IN, property, values);
    }

    /** A node has the aspect: its qname id (-1 when unknown) among the node's aspects. */
    public static Constraint aspect(QName aspect)
    {
        return (dao, parts) -> parts.add(part(ASPECT, null, null, id(dao, aspect)));
    }

    /** A node is of the type: an IN on the node's type_qname_id (-1 when unknown). */
    public static Constraint type(QName type)
    {
        return (dao, parts) -> parts.add(part(IN, "node", "type_qname_id", id(dao, type)));
    }

    private static Constraint junction(DBQueryBuilderPredicatePartCommandType type, Constraint... constraints)
    {
        return (dao, parts) -> {
            parts.add(part(OPEN, null, null));
            for (int i = 0; i < constraints.length; i++)
            {
                if (i > 0)
                {
                    parts.add(part(type, null, null));
                }
                constraints[i].buildPredicateCommands(dao, parts);
            }
            parts.add(part(CLOSE, null, null));
        };
    }

    /** A property's value in alf_node_properties (alias "prop"), in the column where the node service persists it. */
    private static Constraint property(DBQueryBuilderPredicatePartCommandType type, QName property, Object value)
    {
        // The column comes only from the Java class of the value, or of the first value for IN.
        // The host's query engine uses the property's data type from the dictionary, which this
        // does not look up. For example, a Date lands in string_value as ISO 8601 text, and an
        // Integer is compared as a Long in long_value.
        return (dao, parts) -> {
            Object first = value instanceof Object[] ? ((Object[]) value)[0] : value;
            String column = first instanceof Boolean ? "boolean_value" : first instanceof Integer || first instanceof Long ? "long_value"
                    : first instanceof Float ? "float_value" : first instanceof Double ? "double_value" : "string_value";
            DBQueryBuilderPredicatePartCommand part = part(type, "prop", column, value instanceof Object[] ? (Object[]) value : null);
            if (part.getValues() == null)
            {
                part.setValue(value instanceof Date ? ISO8601DateFormat.format((Date) value) : value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
            part.setQName(property);
            part.setQnameId(id(dao, property));
            parts.add(part);
        };
    }

    private static DBQueryBuilderPredicatePartCommand part(DBQueryBuilderPredicatePartCommandType type, String alias, String fieldName, Object... values)
    {
        DBQueryBuilderPredicatePartCommand part = new DBQueryBuilderPredicatePartCommand();
        part.setType(type);
        part.setAlias(alias);
        part.setFieldName(fieldName);
        part.setValues(values);
        return part;
    }

    private static Long id(QNameDAO dao, QName qname)
    {
        Pair<Long, QName> pair = dao.getQName(qname);
        return pair == null ? -1L : pair.getFirst();
    }
}
