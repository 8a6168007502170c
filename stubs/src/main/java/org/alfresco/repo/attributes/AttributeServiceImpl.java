/* Stand-in of the host (Alfresco) attribute service: values under key paths in the alf_attribute table (plain JDBC), shared by every server of the database. */
package org.alfresco.repo.attributes;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.alfresco.service.cmr.attributes.AttributeService;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class AttributeServiceImpl implements AttributeService
{
    private static final String SEPARATOR = "\u001F";

    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public boolean exists(Serializable... keys)
    {
        return jdbc.queryForObject("select count(*) from alf_attribute where key_path = ?", Long.class, path(keys)) > 0;
    }

    @Override
    public Serializable getAttribute(Serializable... keys)
    {
        List<byte[]> found = jdbc.queryForList("select value_data from alf_attribute where key_path = ?", byte[].class, path(keys));
        return found.isEmpty() ? null : SerializationUtils.deserialize(found.get(0));
    }

    @Override
    public void setAttribute(Serializable value, Serializable... keys)
    {
        if (jdbc.update("update alf_attribute set value_data = ? where key_path = ?", SerializationUtils.serialize(value), path(keys)) == 0)
        {
            jdbc.update("insert into alf_attribute (key_path, key_data, value_data) values (?, ?, ?)", path(keys), SerializationUtils.serialize(keys), SerializationUtils.serialize(value));
        }
    }

    @Override
    public void removeAttribute(Serializable... keys)
    {
        jdbc.update("delete from alf_attribute where key_path = ?", path(keys));
    }

    @Override
    public void getAttributes(AttributeQueryCallback callback, Serializable... keyPrefix)
    {
        String prefix = path(keyPrefix);
        List<Map<String, Object>> rows = jdbc.queryForList("select id, key_data, value_data from alf_attribute"
                + " where left(key_path, ?) = ? order by id", prefix.length(), prefix);
        for (Map<String, Object> row : rows)
        {
            Serializable[] keys = (Serializable[]) SerializationUtils.deserialize((byte[]) row.get("key_data"));
            if (!callback.handleAttribute(((Number) row.get("id")).longValue(), SerializationUtils.deserialize((byte[]) row.get("value_data")), keys))
            {
                break;
            }
        }
    }

    private static String path(Serializable[] keys)
    {
        // Keys are joined through String.valueOf, so the Integer 1 and the String "1" name the
        // same attribute here, unlike the host, which keeps key values typed.
        return Stream.of(keys).map(key -> String.valueOf(key) + SEPARATOR).collect(Collectors.joining());
    }
}
