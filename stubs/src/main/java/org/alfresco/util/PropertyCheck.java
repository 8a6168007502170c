/* Stand-in of the host (Alfresco) type PropertyCheck: rejects null mandatory bean properties. */
package org.alfresco.util;

/**
 * Bean property checks.
 */
public final class PropertyCheck
{
    private PropertyCheck()
    {
    }

    /**
     * @param target       the bean being checked
     * @param propertyName the property name
     * @param value        the property value
     * @throws IllegalArgumentException if the value is null
     */
    public static void mandatory(Object target, String propertyName, Object value)
    {
        if (value == null)
        {
            String owner = target == null ? "" : " on " + target.getClass().getName();
            throw new IllegalArgumentException("Property '" + propertyName + "' must be set" + owner);
        }
    }
}
