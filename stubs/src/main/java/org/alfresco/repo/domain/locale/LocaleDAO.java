/* Stand-in of the host (Alfresco) type LocaleDAO: the ids of locales in the alf_locale table. */
package org.alfresco.repo.domain.locale;

import java.util.Locale;

import org.alfresco.util.Pair;

public interface LocaleDAO
{
    /**
     * @return the id of the default locale, the one that properties without a locale are stored with
     */
    Pair<Long, Locale> getDefaultLocalePair();
}
