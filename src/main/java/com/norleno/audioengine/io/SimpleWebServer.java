/*
 * Runs a small HTTP/1.1 server on the loopback interface that answers every path with the text
 * "Hello World", including byte-range requests. The constructor binds the socket and sets up an
 * HttpCore HttpService whose only handler, and last response interceptor, is this object. After
 * initWebServer starts the thread, run accepts connections and hands each one to a daemon
 * WorkerThread, which feeds its requests through the service. For each request, handle parses the
 * Range header, serves the body and records RangeStart, RangeEnd and FullLength in the request
 * context. The service then calls process after the handler, and process reads those attributes to
 * set Content-Range and status 206. shutdown closes the socket so the accept loop ends.
 */
package com.norleno.audioengine.io;

import com.norleno.audioengine.util.FindawayLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Basic local HTTP server which answers requests with a test response and
 * supports range requests.
 */
public class SimpleWebServer extends Thread implements HttpResponseInterceptor, HttpRequestHandler {
	
	private static final String TAG = "SimpleWebServer";
	
    /**
     * Set by the constructor to the port actually bound, so when port 0 is requested it holds the
     * one the system picked; being static, each newly constructed server overwrites it.
     */
    public static int PORT = 0;

    private ServerSocket serversocket;
    private HttpParams params;
    private HttpService httpService;

    /**
     * Set true by initWebServer before the thread starts and back to false when run leaves its
     * loop.
     */
    private boolean isRunning = false;
    /**
     * Starts true and is cleared in the constructor before anything else; shutdown sets it again,
     * and that is what ends the accept loop in run.
     */
    private boolean shouldStop = true;

    /**
     * Binds at once, so a port already in use makes construction fail; any checked exception is
     * rethrown unchecked through sneakyThrow.
     */
    public SimpleWebServer(int port_) {
        try {
            // make sure this is set before running the thread
            shouldStop = false;

            // create a local socket, bound to the loopback address and the given port
            serversocket = new ServerSocket(port_,0,InetAddress.getByAddress(new byte[] {127,0,0,1}));

            PORT = serversocket.getLocalPort();
            FindawayLog.d(TAG,"PORT set to " + PORT);

            params = new BasicHttpParams();
            // SO_TIMEOUT of 5000 ms reaches each accepted socket through conn.bind, so a worker
            // that waits 5 s for the next request gets a timeout IOException and closes the
            // connection.
            params
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "SimpleWebServer/1.1");

            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            // Added last so it runs after the standard interceptors have set Content-Length and
            // the connection headers; its log then shows the final header set, and it can still
            // switch the status to 206.
            httpproc.addInterceptor(this);


            // Set up request handlers
            HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
            // The "*" pattern sends every request URI to handle.
            reqistry.register("*", this);

            // Set up the HTTP service
            httpService = new HttpService(
                    httpproc,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            httpService.setParams(params);
            httpService.setHandlerResolver(reqistry);

        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that the
            // constructor ends here.
            throw SimpleWebServer.<RuntimeException>sneakyThrow(t);
        }
    }

    @Override
    public void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) {

        // Check for requested content-range and set response (if applicable)
        long rangeStart = -1;
        long rangeEnd = -1;

        // Only the last Range header counts, since each one overwrites rangeStart and rangeEnd;
        // with none, both stay -1 and the full body is served.
        Header[] headers = request.getAllHeaders();
        for(Header header : headers) {
            FindawayLog.d(TAG,"Request Header: " + header.getName() + " => " + header.getValue());

            if(header.getName().equalsIgnoreCase("range")) {
                // For "bytes=0-4" this takes "0-4" after the equals sign, which then splits into
                // ["0","4"].
                String rangeType = header.getValue().split("=")[1];
                String[] rangeSplit = rangeType.split("-");
                // "-5" splits to ["", "5"], giving start -1 and end 5: the last 5 bytes.
                if(rangeType.startsWith("-")) {
                    rangeEnd = Long.valueOf(rangeSplit[1]);
                    rangeStart = -1;
                } else if(rangeSplit.length == 1 && rangeType.endsWith("-")) {
                    // An open range such as "5-" splits to just ["5"] because split drops the
                    // trailing empty string, giving start 5 and end -1.
                    rangeEnd = -1;
                    rangeStart = Long.valueOf(rangeSplit[0]);
                } else {
                    // A closed range keeps both numbers as given and inclusive, so "0-4" means
                    // five bytes.
                    rangeStart = Long.valueOf(rangeSplit[0]);
                    rangeEnd = Long.valueOf(rangeSplit[1]);
                }
            }
        }

        long fullLen;
        if(rangeStart == -1 && rangeEnd == -1) {
            fullLen = handleRequest(request,response,context);
        } else {
            // These attributes exist only for range requests, and process uses their presence to
            // decide whether to add Content-Range.
            context.setAttribute("RangeStart",new Long(rangeStart));
            context.setAttribute("RangeEnd",new Long(rangeEnd));

            fullLen = handleRangeRequest(request,response,context,rangeStart,rangeEnd);
        }

        // Set for both kinds of request and autoboxed to Long, the type process casts it back to.
        context.setAttribute("FullLength",fullLen);
    }

    /** Partial content response (code 200); returns the full content length */
    public long handleRangeRequest(HttpRequest request, HttpResponse response, HttpContext context, long rangeStart, long rangeEnd) {
        // Status stays 200 here; process switches it to 206 and adds Content-Range after the
        // handler returns.
        response.setStatusCode(HttpStatus.SC_OK);
        int fullLen = 0;
        try {
            String testString = new String("Hello World");
            fullLen = testString.length();
            // A start of -1 asks for the last rangeEnd bytes, an end of -1 for all from the start.
            if (rangeStart == -1) {
                // Suffix example: fullLen 11 and rangeEnd 5 give start 6, then end becomes 10
                // below, so substring(6, 11) returns "World".
                rangeStart = fullLen - rangeEnd;
                rangeEnd = -1;
            }
            if (rangeEnd == -1) {
                rangeEnd = fullLen - 1;
            }
            // rangeEnd is inclusive, hence the +1 for substring's exclusive end; "bytes=0-4"
            // yields "Hello".
            String respString = testString.substring((int)rangeStart,(int)rangeEnd+1);
            StringEntity entity = new StringEntity(respString);
            response.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            FindawayLog.e(TAG,"UnsupportedEncoding...");
        }
        // Returns the length of the whole text, 11, not of the slice; it becomes the total after
        // the slash in Content-Range.
        return fullLen;
    }

    /** Full content response (code 200) */
    public long handleRequest(final HttpRequest request,
                              final HttpResponse response,
                              final HttpContext context) {
        response.setStatusCode(HttpStatus.SC_OK);
        long fullLen = 0;
        try {
            StringEntity entity = new StringEntity("Hello World");
            fullLen = entity.toString().length();
            try {
                // Holds the worker for ten seconds before the body is attached; an interrupt
                // during the wait is swallowed and the response is still sent.
                Thread.sleep(10000);
            } catch(Exception exception) {

            }
            response.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            FindawayLog.e(TAG,"UnsupportedEncoding...");
        }
        return fullLen;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Response interceptor callback; sets the content-range header for range requests
     */
    public void process(final HttpResponse response, final HttpContext context) {
        // All three are null unless handle took the range branch for this very request, so a plain
        // request goes straight to the logging below.
        Long rangeStart = (Long)context.getAttribute("RangeStart");
        Long rangeEnd = (Long)context.getAttribute("RangeEnd");
        Long fullLen = (Long)context.getAttribute("FullLength");

        // if setup for range request, override response as applicable; an error status stays
        if(rangeStart != null && rangeEnd != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            long start = rangeStart;
            long end = rangeEnd;

            // A start of -1 (suffix "-5") gives the last end bytes; an end of -1 (or a suffix)
            // gives fullLen - 1. "bytes=0-4" gives "bytes 0-4/11", "bytes=-5" "bytes 6-10/11".
            long startRange = (start == -1) ? fullLen - end : start;
            long endRange = (start == -1 || end == -1) ? fullLen - 1 : end;

            String rangeString = "bytes " + startRange + "-" + endRange + "/" + fullLen;
            response.setHeader("Content-Range",rangeString);
            // Replaces the 200 from handleRangeRequest; the entity already holds only the
            // requested slice.
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
        }

        Header[] headers = response.getAllHeaders();
        for(Header header : headers) {
            FindawayLog.d(TAG,"Response Header: " + header.getName() + " => " + header.getValue());
        }
        FindawayLog.d(TAG,"RESPONSE CODE: " + response.getStatusLine().getStatusCode());
    }

    public void run() {
        // accept blocks until a client connects or shutdown closes the socket; the close shows up
        // as a SocketException, after which the loop re-checks shouldStop and exits.
        while (!shouldStop) {
            try {
                FindawayLog.i(TAG,"Listening for connection on port " + serversocket.getLocalPort());
                Socket socket = serversocket.accept();
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                FindawayLog.i(TAG,"Incoming connection from " + socket.getInetAddress());
                conn.bind(socket, params);

                // One daemon thread per connection, so open connections do not keep the process
                // alive and the loop returns to accept at once.
                Thread t = new WorkerThread(httpService, conn);
                t.setDaemon(true);
                t.start();

            } catch (SocketException e) {
                FindawayLog.i(TAG, "Streaming server caught socket exception, likely due to close. " + e.getMessage());
                continue;
                // socket exception thrown and server stopping
            } catch (InterruptedIOException ex) {
                FindawayLog.e(TAG, "Streaming server caught interrupted I/O exception: " + ex.getMessage());
                continue;
            } catch (IOException e) {
                // Other I/O errors are logged and the loop keeps accepting rather than ending the
                // server.
                FindawayLog.e(TAG, "Streaming server caught I/O error making connection thread: " + e.getMessage());
                continue;
            }
        }

        FindawayLog.i(TAG,"Shutting down steaming server.");
        this.isRunning = false;
    }

    /**
     * Starts serving on the bound port.
     */
    public void initWebServer() {
        // Set before start so isRunning already reports true while the thread is still starting
        // up.
        this.isRunning = true;
        start();
    }

    /**
     * Stops serving and frees the port.
     */
    public void destroy() {
        shutdown();
    }

    public void shutdown() {
        FindawayLog.d(TAG,"Shutdown requested...");
        // Set before the close below, so that when the blocked accept fails with a
        // SocketException, the loop sees shouldStop and ends instead of listening again.
        this.shouldStop = true;

        try {
            this.serversocket.close();
        } catch (IOException e) {
            FindawayLog.e(TAG,"Error closing socket!");
        }
    }

    // rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves with its own type and no
        // checked-exception declaration is needed.
        throw (T) thrown;
    }

    /**
     * Serves successive requests on one connection until an I/O error or interrupt. Each request
     * gets its own context, so range attributes never carry over to the next one.
     */
    static class WorkerThread extends Thread {

        private static final String TAG = "SimpleWebServer.WorkerThread";
        private final HttpService httpservice;
        private final HttpServerConnection conn;

        public WorkerThread(
                final HttpService httpservice,
                final HttpServerConnection conn) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
        }

        public void run() {
            // Each worker raises its own priority to the maximum before serving.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            boolean killThread = false;
            // One request per pass, all over the same connection, which stays open between
            // requests.
            while(!Thread.interrupted() && !killThread) {
                try {
                    HttpContext context = new BasicHttpContext(null);
                    // HttpService reads the request, calls handle, runs the interceptors including
                    // process, and writes the response.
                    httpservice.handleRequest(conn,context);
                } catch(SocketException exc) {
                    // this is thrown when we're stopping
                    killThread = true;
                } catch(IOException exc) {
                    // Thread.interrupted also clears the interrupt flag; the error is logged only
                    // when no interrupt came with it.
                    if(!Thread.interrupted()) {
                        FindawayLog.e(TAG, "IOException thrown, shutting down thread: " + exc.getMessage());
                    }

                    killThread = true;
                } catch(Exception exc) {

                }
            }
            try {
                // Closes the connection however the loop ended; a failure while closing is
                // ignored.
                this.conn.shutdown();
            } catch(IOException ex) {
                // no op
            }

            if(killThread) {
                FindawayLog.d(TAG,"Thread ending...");
            }

            // End thread
            return;
        }
    }
}
