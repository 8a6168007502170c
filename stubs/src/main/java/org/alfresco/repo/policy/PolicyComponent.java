/* Stand-in of the host (Alfresco) type PolicyComponent: binds behaviours to policies and fires them. */
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface PolicyComponent
{
    /**
     * Binds the behaviour to the policy.
     */
    void bindClassBehaviour(QName policy, Object classRef, JavaBehaviour behaviour);

    /**
     * Fires the policy: calls each behaviour bound to it with the arguments.
     */
    void invokePolicy(QName policy, Object... args);
}
