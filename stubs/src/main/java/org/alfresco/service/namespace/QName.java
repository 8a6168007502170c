/* Stand-in of the host (Alfresco) type QName: a qualified name, {namespace uri}local name, compared by value. */
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Objects;

/**
 * A qualified name: a namespace URI and a local name.
 */
public final class QName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName)
    {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    /**
     * @return the qname of the given namespace URI and local name
     */
    public static QName createQName(String namespaceURI, String localName)
    {
        return new QName(namespaceURI, localName);
    }

    /**
     * @param qname a prefixed ("cm:name") or full ("{uri}name") name
     * @return the qname, its prefix resolved by the resolver
     * @throws NamespaceException when the prefix is unknown
     */
    public static QName createQName(String qname, NamespacePrefixResolver resolver)
    {
        if (qname.startsWith("{"))
        {
            int end = qname.indexOf('}');
            return new QName(qname.substring(1, end), qname.substring(end + 1));
        }
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String uri = resolver.getNamespaceURI(prefix);
        if (uri == null)
        {
            throw new NamespaceException("Namespace prefix " + prefix + " is not mapped to a namespace URI");
        }
        return new QName(uri, qname.substring(colon + 1));
    }

    /**
     * @return this qname: the stand-in's names keep no prefix, as nothing here prints one
     */
    public QName getPrefixedQName(NamespacePrefixResolver resolver)
    {
        return this;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public String getLocalName()
    {
        return localName;
    }

    /**
     * @return whether the two names are the same
     */
    public boolean isMatch(QName qname)
    {
        return equals(qname);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof QName))
        {
            return false;
        }
        QName other = (QName) o;
        return namespaceURI.equals(other.namespaceURI) && localName.equals(other.localName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(namespaceURI, localName);
    }

    @Override
    public String toString()
    {
        return "{" + namespaceURI + "}" + localName;
    }
}
