package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.util.Pair;

/**
 * Overview of a query set table: its name, version, status and whether the table exists in the database.
 */
public class QuerySetOverview
{
    private String tableName;
    private String name;
    private Integer version;
    private QuerySetStatus status;
    private boolean tableInDb;

    /**
     * @param tableName the query set table name, from which the name and version are derived.
     */
    public QuerySetOverview(String tableName)
    {
        this.tableName = tableName;
        Pair<String, Integer> nameAndVersion = QuerySetUtils.getNameVersionPair(tableName);
        this.name = nameAndVersion.getFirst();
        this.version = nameAndVersion.getSecond();
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public QuerySetStatus getStatus()
    {
        return status;
    }

    public void setStatus(QuerySetStatus status)
    {
        this.status = status;
    }

    public boolean isTableInDb()
    {
        return tableInDb;
    }

    public void setTableInDb(boolean tableInDb)
    {
        this.tableInDb = tableInDb;
    }

    @Override
    public String toString()
    {
        return "QuerySetOverview[tableName=" + tableName + ", name=" + name + ", version=" + version + ", status="
                + status + ", tableInDb=" + tableInDb + "]";
    }
}
