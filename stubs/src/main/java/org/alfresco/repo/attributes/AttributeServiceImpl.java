/* Stand-in of the host (Alfresco) type AttributeServiceImpl: in-memory attribute storage that keeps serialized copies of the values, like the host's database. */
package org.alfresco.repo.attributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.attributes.AttributeService;

/**
 * In-memory {@link AttributeService}. Values are stored serialized so callers never share instances.
 */
public class AttributeServiceImpl implements AttributeService
{
    private final Map<List<Serializable>, StoredValue> attributes = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    public boolean exists(Serializable... keys)
    {
        return attributes.containsKey(toKey(keys));
    }

    @Override
    public Serializable getAttribute(Serializable... keys)
    {
        StoredValue stored = attributes.get(toKey(keys));
        return stored == null ? null : deserialize(stored.bytes);
    }

    @Override
    public void setAttribute(Serializable value, Serializable... keys)
    {
        byte[] bytes = serialize(value);
        attributes.compute(toKey(keys), (k, old) -> new StoredValue(old == null ? ids.incrementAndGet() : old.id, bytes));
    }

    @Override
    public void removeAttribute(Serializable... keys)
    {
        attributes.remove(toKey(keys));
    }

    @Override
    public void getAttributes(AttributeQueryCallback callback, Serializable... keyPrefix)
    {
        List<Serializable> prefix = toKey(keyPrefix);
        List<Map.Entry<List<Serializable>, StoredValue>> matches = new ArrayList<>();
        for (Map.Entry<List<Serializable>, StoredValue> entry : attributes.entrySet())
        {
            List<Serializable> keys = entry.getKey();
            if (keys.size() >= prefix.size() && keys.subList(0, prefix.size()).equals(prefix))
            {
                matches.add(entry);
            }
        }
        matches.sort((a, b) -> Long.compare(a.getValue().id, b.getValue().id));
        for (Map.Entry<List<Serializable>, StoredValue> match : matches)
        {
            Serializable[] keys = match.getKey().toArray(new Serializable[0]);
            StoredValue stored = match.getValue();
            if (!callback.handleAttribute(stored.id, deserialize(stored.bytes), keys))
            {
                break;
            }
        }
    }

    private static List<Serializable> toKey(Serializable[] keys)
    {
        return keys == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(keys)));
    }

    private static byte[] serialize(Serializable value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out))
        {
            oos.writeObject(value);
        }
        catch (IOException e)
        {
            throw new AlfrescoRuntimeException("Cannot serialize attribute value.", e);
        }
        return out.toByteArray();
    }

    private static Serializable deserialize(byte[] bytes)
    {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            return (Serializable) ois.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new AlfrescoRuntimeException("Cannot deserialize attribute value.", e);
        }
    }

    private record StoredValue(long id, byte[] bytes)
    {
    }
}
