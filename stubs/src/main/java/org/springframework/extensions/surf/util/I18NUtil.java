/* Stand-in of the host (Spring Surf) type I18NUtil: looks message keys up in the resource bundles registered by the host and the project. */
package org.springframework.extensions.surf.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to the registered message bundles.
 */
public final class I18NUtil
{
    private static final Log LOGGER = LogFactory.getLog(I18NUtil.class);

    private static final List<String> BUNDLE_NAMES = new CopyOnWriteArrayList<>();

    private I18NUtil()
    {
    }

    /**
     * Registers a resource bundle by its base name, e.g. "alfresco.messages.my-messages".
     *
     * @param bundleBaseName the bundle base name
     */
    public static void registerResourceBundle(String bundleBaseName)
    {
        if (bundleBaseName != null && !BUNDLE_NAMES.contains(bundleBaseName))
        {
            BUNDLE_NAMES.add(bundleBaseName);
        }
    }

    /**
     * Looks a message up in the registered bundles for the default locale.
     *
     * @param key    the message key
     * @param params the parameters, formatted with MessageFormat when any are given
     * @return the message, or null when the key is not found
     */
    public static String getMessage(String key, Object... params)
    {
        if (key == null)
        {
            return null;
        }
        for (String name : BUNDLE_NAMES)
        {
            ResourceBundle bundle;
            try
            {
                bundle = ResourceBundle.getBundle(name, Locale.getDefault());
            }
            catch (MissingResourceException e)
            {
                LOGGER.warn("Resource bundle not found: " + name);
                continue;
            }
            if (bundle.containsKey(key))
            {
                String message = bundle.getString(key);
                return (params == null || params.length == 0) ? message : MessageFormat.format(message, params);
            }
        }
        return null;
    }
}
