/* Stand-in of the host (Alfresco) type ResourceBundleBootstrapComponent: a Spring bean that registers message bundles with I18NUtil. */
package org.alfresco.i18n;

import java.util.List;

import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Registers the given resource bundle base names with {@link I18NUtil}.
 */
public class ResourceBundleBootstrapComponent
{
    /**
     * @param resourceBundles the bundle base names to register
     */
    public void setResourceBundles(List<String> resourceBundles)
    {
        for (String name : resourceBundles)
        {
            I18NUtil.registerResourceBundle(name);
        }
    }
}
