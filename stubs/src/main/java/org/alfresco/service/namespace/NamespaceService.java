/* Stand-in of the host (Alfresco) type NamespaceService: the repository's namespace URIs and their prefixes. */
package org.alfresco.service.namespace;

public interface NamespaceService extends NamespacePrefixResolver
{
    String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";
    String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    String DICTIONARY_MODEL_1_0_URI = "http://www.alfresco.org/model/dictionary/1.0";
    String ALFRESCO_URI = "http://www.alfresco.org";
}
