/* Stand-in of the host (Alfresco) type org.alfresco.repo.content.MimetypeMap: a mimetype service over a small built-in table; unknown mimetypes give "bin". */
package org.alfresco.repo.content;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.alfresco.service.cmr.repository.MimetypeService;

public class MimetypeMap implements MimetypeService
{
    public static final String MIMETYPE_BINARY = "application/octet-stream";
    private static final String EXTENSION_BINARY = "bin";

    private final Map<String, String> extensionsByMimetype = new HashMap<>();

    /**
     * Only these ten mimetypes are known, so others like text/csv give bin; the host loads a far
     * larger table.
     */
    public MimetypeMap()
    {
        add("text/plain", "txt");
        add("application/pdf", "pdf");
        add("image/png", "png");
        add("image/jpeg", "jpg");
        add("image/gif", "gif");
        add("text/html", "html");
        add("application/json", "json");
        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add(MIMETYPE_BINARY, EXTENSION_BINARY);
    }

    private void add(String mimetype, String extension)
    {
        extensionsByMimetype.put(mimetype, extension);
    }

    @Override
    public String getExtension(String mimetype)
    {
        String extension = mimetype == null ? null : extensionsByMimetype.get(mimetype.toLowerCase(Locale.ROOT));
        return extension == null ? EXTENSION_BINARY : extension;
    }
}
