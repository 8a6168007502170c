/* Stand-in of the host (Alfresco) policy component: keeps the bound behaviours of each policy and calls them in order. */
package org.alfresco.repo.policy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.service.namespace.QName;

public class PolicyComponentImpl implements PolicyComponent
{
    private final Map<QName, List<JavaBehaviour>> behaviours = new ConcurrentHashMap<>();

    @Override
    public void bindClassBehaviour(QName policy, Object classRef, JavaBehaviour behaviour)
    {
        behaviours.computeIfAbsent(policy, p -> new CopyOnWriteArrayList<>()).add(behaviour);
    }

    @Override
    public void invokePolicy(QName policy, Object... args)
    {
        behaviours.getOrDefault(policy, List.of()).forEach(b -> b.invoke(args));
    }
}
