/* Stand-in of the host (Alfresco) type DBQueryBuilderPredicatePartCommand: one part of a DB query's where clause (an operand, an operator or a bracket). */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.service.namespace.QName;

public class DBQueryBuilderPredicatePartCommand
{
    protected DBQueryBuilderPredicatePartCommandType type;
    protected String fieldName;
    protected Object value;
    protected Object[] values;
    protected String alias;
    protected QName qName;
    protected DBQueryBuilderJoinCommandType joinCommandType;
    protected String function;
    protected Long qnameId;

    public String getType()
    {
        return type.name();
    }

    public void setType(DBQueryBuilderPredicatePartCommandType type)
    {
        this.type = type;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Object[] getValues()
    {
        return values;
    }

    public void setValues(Object[] values)
    {
        this.values = values;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public QName getQName()
    {
        return qName;
    }

    public void setQName(QName qName)
    {
        this.qName = qName;
    }

    public Long getQnameId()
    {
        return qnameId;
    }

    public void setQnameId(Long qnameId)
    {
        this.qnameId = qnameId;
    }
}
