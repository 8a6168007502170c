/* Stand-in of the host (Spring Surf) type ParameterCheck: rejects null mandatory parameters. */
package org.springframework.extensions.surf.util;

/**
 * Parameter checks.
 */
public final class ParameterCheck
{
    private ParameterCheck()
    {
    }

    /**
     * @param name  the parameter name
     * @param value the value
     * @throws IllegalArgumentException if the value is null
     */
    public static void mandatory(String name, Object value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(name + " is a mandatory parameter");
        }
    }
}
