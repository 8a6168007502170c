/* Stand-in of the shared file store (an outside server of the host): keeps uploaded files in memory and serves them back over HTTP on localhost. */
package org.alfresco.store.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharedFileStoreServer
{
    private static final Log LOGGER = LogFactory.getLog(SharedFileStoreServer.class);

    /**
     * In this stub, uploads live only in this map. They are lost when the process stops, and no
     * request removes them. The real shared file store writes uploaded files to its disk store.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int port;
    private HttpServer server;

    public void setPort(int port)
    {
        this.port = port;
    }

    public void start() throws IOException
    {
        try
        {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        }
        catch (BindException e)
        {
            // another program on this machine already serves the port (e.g. a second repository): use that one
            LOGGER.warn("Shared file store port " + port + " is in use; not started here");
            return;
        }
        server.createContext("/", this::handle);
        server.start();
        LOGGER.info("Shared file store listening on localhost:" + port);
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody())
        {
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/file"))
            {
                byte[] content = filePart(in.readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
                if (content == null)
                {
                    reply(exchange, 400, error("No multipart 'file' part"));
                    return;
                }
                String fileRef = UUID.randomUUID().toString();
                files.put(fileRef, content);
                reply(exchange, 201, ("{\"entry\":{\"fileRef\":\"" + fileRef + "\"}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            int at = path.lastIndexOf("/file/");
            byte[] content = at < 0 ? null : files.get(path.substring(at + 6));
            if ("GET".equals(exchange.getRequestMethod()) && content != null)
            {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                reply(exchange, 200, content);
            }
            else
            {
                reply(exchange, 404, error("No file at " + path));
            }
        }
    }

    /** @return the content of the multipart body's part named "file", or null */
    private static byte[] filePart(byte[] body, String contentType)
    {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0)
        {
            return null;
        }
        String boundary = "\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", "");
        // ISO-8859-1 keeps one char a byte, so indexes hold for the bytes
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(boundary); part >= 0; part = text.indexOf(boundary, part + 1))
        {
            int start = text.indexOf("\r\n\r\n", part);
            int end = text.indexOf(boundary, part + 1);
            if (start >= 0 && end > start && text.substring(part, start).matches("(?is).*content-disposition:[^\r]*name=\"file\".*"))
            {
                return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] error(String briefSummary)
    {
        return ("{\"error\":{\"briefSummary\":\"" + briefSummary.replace("\"", "'") + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        if (!exchange.getResponseHeaders().containsKey("Content-Type"))
        {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
