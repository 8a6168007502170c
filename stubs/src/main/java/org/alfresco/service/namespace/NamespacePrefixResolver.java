/* Stand-in of the host (Alfresco) type NamespacePrefixResolver: maps namespace prefixes to URIs. */
package org.alfresco.service.namespace;

public interface NamespacePrefixResolver
{
    String getNamespaceURI(String prefix);
}
