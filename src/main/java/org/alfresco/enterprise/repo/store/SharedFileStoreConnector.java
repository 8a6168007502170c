package org.alfresco.enterprise.repo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.store.data.model.ErrorEntity;
import org.alfresco.store.data.model.ErrorResponse;
import org.alfresco.store.data.model.FileRefResponse;
import org.alfresco.util.ParameterCheck;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * This is responsible for connecting to sfs.
 * 
 * <p/>
 * It performs basic functions at the endpoint like:
 * <ul>
 * <li>upload a file to sfs and returns a file reference</li>
 * <li>downloads requested file from sfs as stream</li>
 * </ul>
 *
 */
public class SharedFileStoreConnector implements InitializingBean
{
    private static Log logger = LogFactory.getLog(SharedFileStoreConnector.class);
    
    private NodeService nodeService;
    private ContentService contentService;
    
    private CloseableHttpClient client;
    private HttpClientConnectionManager connectionManager;
    IdleConnectionMonitorThread monitorThread;
    
    /**
     * There is only one route (the SFS endpoint), so the per-route limit and the total limit are
     * the same.
     */
    private static final int MAX_CONNECTIONS = 20;
    /**
     * This value is also the wake-up period of the idle connection monitor thread.
     */
    private static final int CONNECTION_REQUEST_TIMEOUT = 5 * 1000;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;
    private static final int SOCKET_TIMEOUT = 5 * 1000;
    
    private String endpoint;
    
    private ObjectMapper objectMapper;
    
    /**
     * Sets the NodeService
     * 
     * @param nodeService NodeService
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    /**
     * Sets the ContentService
     * 
     * @param contentService ContentService
     */
    public void setContentService(ContentService contentService)
    {
        this.contentService = contentService;
    }
    
    /**
     * Sets the endpoint.
     * 
     * @param endpoint String
     */
    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }
    
    /**
     * Sets the object mapper.
     * 
     * @param objectMapper {@link ObjectMapper}
     */
    public void setObjectMapper(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }
    
    /**
     * Allow property injection of the HttpClient rather than creating this component locally.
     * 
     * @param client
     */
    public void setClient(CloseableHttpClient client)
    {
        this.client = client;
    }
    
    public void setConnectionManager(HttpClientConnectionManager connectionManager) 
    {
        this.connectionManager = connectionManager;
    }
    
    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "contentService", contentService);
        PropertyCheck.mandatory(this, "endpoint", endpoint);
        PropertyCheck.mandatory(this, "objectMapper", objectMapper);
        
        // A connection manager is created only when no client was injected. When a client is
        // supplied, any injected connection manager is left unused and no monitor thread is
        // started.
        if (this.client == null && this.connectionManager == null)
        {
            /* No client provided by caller so create a connectionManager if not provided */
            connectionManager = createDefaultConnectionManager();
        }

        if (this.client == null)
        {
            /* If the client has not been set then create a default client */
            client = createDefaultClient();
        }
    }
    
    /**
     * This method uploads file for a given node.
     * 
     * @param sourceNodeRef NodeRef
     * @return String which is the file reference
     */
    public String uploadFile(NodeRef sourceNodeRef) 
    {
        ParameterCheck.mandatory("sourceNodeRef", sourceNodeRef);
        
        // This existence check comes first, so a missing node is reported as gone rather than as
        // having no content.
        if(!nodeService.exists(sourceNodeRef))
        {
            throw new IllegalArgumentException("The supplied sourceNodeRef " + sourceNodeRef + " does not exist any more.");
        }
  
        ContentReader reader = getContentReader(sourceNodeRef);
        // A null reader means getContentReader swallowed a failure and already logged a warning.
        // That case is treated the same as absent content.
        if(null == reader || !reader.exists()) 
        {
            throw new IllegalArgumentException("The supplied sourceNodeRef " + sourceNodeRef + " has no content.");
        }
        
        return postRequest(reader);
    }

    HttpEntity createPostRequestEntity(ContentReader reader)
    {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The node's content stream is passed to the entity unread and is consumed only when the
        // request is sent. A stream body cannot be resent, so a POST that has already been
        // transmitted is not replayed. The part name "file" and the fixed file name are what the
        // upload request carries.
        builder.addBinaryBody("file", reader.getContentInputStream(), ContentType.DEFAULT_BINARY, "tmp.bin");
        return builder.build();
    }

    private String postRequest(ContentReader reader)
    {
        HttpEntity reqEntity = createPostRequestEntity(reader);
        return postRequest(reqEntity);
    }

    /**
     * Uploads the given request entity.
     * 
     * @param reqEntity
     * 
     * @return the file reference as provided by SFS
     */
    public String postRequest(HttpEntity reqEntity)
    {
        // The endpoint is used as given. An endpoint "E" posts to "E/file", so a trailing slash in
        // the configuration would produce a double slash.
        String url = endpoint + "/file";

        HttpPost httppost = new HttpPost(url);

        httppost.setEntity(reqEntity);
        try
        {
            HttpClientContext context = HttpClientContext.create();

            // Only 201 Created counts as success. A 201 whose body lacks an entry or a file
            // reference is still treated as a failure.
            return makeRequest(httppost, HttpStatus.SC_CREATED, (resEntity) ->
            {
                FileRefResponse fileRefResponse = getFileRefResponse(resEntity);
                if (fileRefResponse != null && fileRefResponse.getEntry() != null)
                {
                    return fileRefResponse.getEntry().getFileRef();
                }

                String msg = "Remote SharedFileStore (" + endpoint + ") did not return an valid entity response";
                logger.error(msg);
                throw new AlfrescoRuntimeException(msg);
            }, context);
        }
        catch (AlfrescoRuntimeException e)
        {
            // The exception is only logged at debug level and then rethrown unchanged. Callers
            // still see the original message.
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getMessage());
            }
            throw e;
        }
      
    }

    CloseableHttpResponse execute(CloseableHttpClient httpclient, HttpPost httppost) throws IOException
    {
        return httpclient.execute(httppost);
    }

    CloseableHttpResponse execute(CloseableHttpClient httpclient, HttpRequestBase request, HttpClientContext context) throws IOException
    {
        return httpclient.execute(request, context);
    }

    /**
     * Deserialize a {@link FileRefResponse} object from the given response body.
     * 
     * @param resEntity HttpEntity response from the SharedFileStore.
     * 
     * @return the deserialized {@link FileRefResponse}.
     */
    private FileRefResponse getFileRefResponse(HttpEntity resEntity)
    {
        return getValue(resEntity, FileRefResponse.class);
    }

    /**
     * Deserialize a {@link ErrorResponse} object from the given response body.
     * 
     * @param response
     */
    private ErrorResponse getErrorResponse(HttpEntity response)
    {
        return getValue(response, ErrorResponse.class);
    }
    
    /**
     * Deserialize an object of the specified type from the given response body.
     * 
     * @param response
     * 
     * @return the value read from the JSON response.
     */
    private <T> T getValue(HttpEntity response, Class<T> valueType)
    {
        // This reads the whole body into memory and consumes the entity, so the same entity cannot
        // be read again afterwards.
        String content = getContent(response);
        if (logger.isDebugEnabled())
        {
            logger.debug("Remote SharedFileStore returned message: " + content);
        }

        try
        {
            return objectMapper.readValue(content, valueType);
        }
        catch (IOException e)
        {
            throw new AlfrescoRuntimeException("SharedFileStoreConnector failed to deserialize JSON content from given JSON content String",
                        e);
        }
    }

    /**
     * Retrieves the string content of given {@link HttpEntity}
     * 
     * @param resEntity HttpEntity
     * @return String content.
     */
    String getContent(HttpEntity resEntity)
    {
        try
        {
            return EntityUtils.toString(resEntity);
        }
        catch (IOException e)
        {
            throw new AlfrescoRuntimeException("SharedFileStoreConnector failed to read the returned content", e);
        }
    }

    /**
     * Fetches the data from sfs for the given file reference and passes its InputStream to the given consumer.
     * 
     * @param sfsFileRef String
     * @param inputStreamConsumer consumer of the returned InputStream
     */
    public void readFile(String sfsFileRef, Consumer<InputStream> inputStreamConsumer)
    {
        HttpClientContext context = HttpClientContext.create();
        
        // The file reference is appended without URL encoding, so it must already be a valid path
        // segment.
        String url = endpoint + "/file/" + sfsFileRef;

        HttpGet httpGet = new HttpGet(url);
        
        if (logger.isDebugEnabled()) 
        {
            logger.debug("Reading file from: "+url);
        }
        
        makeRequest(httpGet, HttpStatus.SC_OK, (resEntity)->
            {
                // The consumer must finish reading before it returns. Both this stream and the
                // enclosing response are closed as soon as accept returns.
                try (InputStream responseInputStream = resEntity.getContent())
                {
                    inputStreamConsumer.accept(responseInputStream);
                    return null;
                }
                catch (IOException e)
                {
                    String msg = "SharedFileStore (" + endpoint + ") failed to read the returned content";
                    logger.error(msg);
                    throw new AlfrescoRuntimeException(msg, e);
                }

            }, context);
        
    }

    /**
     * Execute the request return the result of applying the successHandler to the response or throw an
     * {@link AlfrescoRuntimeException} if any error is encountered or the response status code is not the success code.
     * 
     * @param request The request to get.
     * @param successCode The success code to allow.
     * @param successHandler The function to apply the good response.
     * @param context optional http context used to control the request.
     * @return the result of applying the successHandler to the response.
     */
    <T> T makeRequest(HttpRequestBase request, int successCode, Function<HttpEntity, T> successHandler, HttpClientContext context)
    {
        String url = request.getURI().toString();
        // Closing the response releases the connection back to the pool. Because of this, the
        // success handler must fully use the entity before makeRequest returns.
        try (CloseableHttpResponse response = execute(client, request, context))
        {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine == null)
            {
                throw new AlfrescoRuntimeException("Remote SharedFileStore returned no status " + url);
            }

            HttpEntity resEntity = response.getEntity();
            // The entity is checked before the status code because the error path below needs the
            // body to parse an ErrorResponse.
            if (resEntity == null)
            {
                throw new AlfrescoRuntimeException("Remote SharedFileStore did not return an entity " + url);
            }

            int statusCode = statusLine.getStatusCode();
            if (statusCode != successCode)
            {
                // A non-JSON error body makes getValue throw its own deserialization exception
                // before this null check is reached.
                ErrorResponse errorResponse = getErrorResponse(resEntity);
                if (errorResponse== null || errorResponse.getError() == null)
                {
                    throw new AlfrescoRuntimeException("Remote SharedFileStore did not return a valid error response");
                }
                ErrorEntity error = errorResponse.getError();
                String msg = ("Remote SharedFileStore returned a " + statusCode + " status " + error.getBriefSummary() + " " + url).trim();
                
                throw new AlfrescoRuntimeException(msg);
            }

            if (logger.isDebugEnabled())
            {
                long responseContentLength = resEntity.getContentLength();
                Header responseContentEncoding = resEntity.getContentEncoding();
                Header responseContentType = resEntity.getContentType();
                logger.debug("Remote SharedFileStore returned." + " length=" + responseContentLength + " type=" + responseContentType + " encoding="
                            + responseContentEncoding);
            }

            return successHandler.apply(resEntity);
        }
        catch (IOException e)
        {
            throw new AlfrescoRuntimeException("SharedFileStoreConnector failed to connect or to read the response", e);
        }
    }
    
    /**
     * Helper method to get ContentReader for source NodeRef.
     * 
     * @param sourceNodeRef NodeRef
     * @return ContentReader
     */
    private ContentReader getContentReader(NodeRef sourceNodeRef)
    {
        ContentReader reader = null;
        try
        {
            // Any failure here is logged and turned into a null return. uploadFile then reports
            // the node as having no content.
            reader = contentService.getReader(sourceNodeRef, ContentModel.PROP_CONTENT);
        }
        catch (Exception e)
        {
            logger.warn("Cannot get content reader for " + sourceNodeRef + ". Please verify if it is available in the content store.", e);
        }
        return reader;
    }
    
    /**
     * Helper method to create an HTTP client with default configuration.
     * 
     * @return HttpClient
     */
    private CloseableHttpClient createDefaultClient()
    {
        RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();

        // On I/O errors the client retries up to 5 times. With requestSentRetryEnabled set to
        // false, a POST whose request was already fully sent is not retried.
        return HttpClients.custom()
                    .setRetryHandler(new StandardHttpRequestRetryHandler(5, false))
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
    }

    /**
     * Helper method to create a connection manager with default configuration.
     * 
     * @return HttpClientConnectionManager
     */
    private HttpClientConnectionManager createDefaultConnectionManager()
    {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // Increase max total connection to MAX_CONNECTIONS
        cm.setMaxTotal(MAX_CONNECTIONS);
        // Increase default max connection per route to MAX_CONNECTIONS (just one route)
        cm.setDefaultMaxPerRoute(MAX_CONNECTIONS);
       
        // The thread is a daemon so it cannot keep the JVM alive if shutDown is never called.
        monitorThread = new IdleConnectionMonitorThread(cm);
        monitorThread.setDaemon(true);
        monitorThread.start();
        
        return cm;
    }
    
    /**
     * This also closes a client that was injected rather than created here.
     */
    public synchronized void shutDown() 
    {
        if(this.monitorThread != null) 
        {
            monitorThread.shutdown();
        }
        
        if(this.client != null)
        {
            try 
            {
                client.close();
            }
            catch(IOException ioe) 
            {
                ioe.printStackTrace();
            }
        }
        
    }
    
    /**
     * Monitors connections for idleness or expiry and then closes them.
     */
    public class IdleConnectionMonitorThread extends Thread 
    {
        private final HttpClientConnectionManager connMgr;
        /**
         * The flag is volatile so the loop in run sees a value set from another thread.
         */
        private volatile boolean shutdown;
        
        public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) 
        {
            super();
            this.connMgr = connMgr;
        }
        @Override
        public void run() 
        {
            try 
            {
                while (!shutdown) 
                {
                    synchronized (this) 
                    {
                        // The thread waits up to CONNECTION_REQUEST_TIMEOUT milliseconds (5 s), or
                        // less if shutdown() calls notifyAll. A sweep still runs once after that
                        // wake-up, before the flag is checked again.
                        wait(CONNECTION_REQUEST_TIMEOUT);
                        connMgr.closeExpiredConnections();
                        // Connections idle for more than 30 seconds are closed, in addition to
                        // those past their keep-alive expiry.
                        connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
                    }
                }
            } 
            catch (InterruptedException ex) 
            {
                // terminate
            }
        }
        public void shutdown() 
        {
            shutdown = true;
            synchronized (this) 
            {
                // notifyAll must hold this object's monitor, and it wakes the wait in run so the
                // thread exits without waiting out the full period.
                notifyAll();
            }
        }        
    }
}
