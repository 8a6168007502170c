/* Stand-in of the host (Alfresco) type JavaBehaviour: a named method of an object, called when its policy fires. */
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.alfresco.error.AlfrescoRuntimeException;

public class JavaBehaviour
{
    private final Object instance;
    private final String methodName;

    public JavaBehaviour(Object instance, String methodName)
    {
        this.instance = instance;
        this.methodName = methodName;
    }

    /**
     * Calls the behaviour's method with the policy's arguments.
     */
    public void invoke(Object... args)
    {
        // Only the name and argument count pick the method here, and the first public match wins;
        // the host's behaviour instead proxies the policy interface and matches its parameter
        // types.
        Method method = Arrays.stream(instance.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == args.length)
                .findFirst()
                .orElseThrow(() -> new AlfrescoRuntimeException("No method " + methodName + " on " + instance));
        try
        {
            method.invoke(instance, args);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) e.getCause();
            }
            throw new AlfrescoRuntimeException("Behaviour " + methodName + " failed", e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new AlfrescoRuntimeException("Behaviour " + methodName + " cannot be called", e);
        }
    }
}
