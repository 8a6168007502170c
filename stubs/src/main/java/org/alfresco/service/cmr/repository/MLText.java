/* Stand-in of the host (Alfresco) type MLText: a text in several locales. */
package org.alfresco.service.cmr.repository;

import java.util.HashMap;
import java.util.Locale;

public class MLText extends HashMap<Locale, String>
{
    private static final long serialVersionUID = 1L;
}
