/* Stand-in of the host (Alfresco) namespace component: the prefixes of the host's built-in models (sys, cm, d). */
package org.alfresco.repo.dictionary;

import java.util.Map;

import org.alfresco.service.namespace.NamespaceService;

public class DictionaryNamespaceComponent implements NamespaceService
{
    private static final Map<String, String> PREFIXES = Map.of("sys", SYSTEM_MODEL_1_0_URI,
            "cm", CONTENT_MODEL_1_0_URI, "d", DICTIONARY_MODEL_1_0_URI);

    @Override
    public String getNamespaceURI(String prefix)
    {
        return PREFIXES.get(prefix);
    }
}
