/*
 * Wraps one shared HTTP client that fetches images, whole response bodies and raw response
 * streams. The constructor reads the API root, the timeouts and the socket setup from resources.
 * Each fetch builds an HttpGet and sends it through the synchronized getResponse. Failures from
 * the client or the response entity are rethrown as MelvaLinException carrying the
 * connection_error string, mostly after being logged and reported. getImage builds its URL from
 * the API root and asset path, while getResponseData and getResponseStream use the caller's full
 * URL as given.
 */
package com.melvalin.webservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.melvalin.R;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.IOUtils;
import com.melvalin.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class WebService {

    private static final String TAG = WebService.class.getSimpleName();

    /**
     * Shared by every request. Its connection manager is thread-safe, but getResponse also
     * serializes the execute calls on this instance.
     */
    private DefaultHttpClient mClient;

    private Resources mResources;

    /**
     * Used only as the prefix of image URLs in getImage.
     */
    private String mApiRoot;

    /**
     * Create an instance of WebService.
     * 
     * @return A new instance
     */
    public static WebService create(Context context) {
        return new WebService(context);
    }

    /**
     * Create the HTTP client used to make requests.
     * 
     * @param context The program context
     */
    private WebService(Context context) {
        mResources = context.getResources();
        mApiRoot = context.getString(R.string.apiRoot);
        // HttpConnectionParams reads both timeouts as milliseconds, and a resource value of 0
        // means waiting without limit.
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = mResources.getInteger(R.integer.connection_timeout);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = mResources.getInteger(R.integer.socket_timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        SchemeRegistry supportedSchemes = new SchemeRegistry();
        // Only plain http on port 80 is registered, so an https URL has no scheme to connect with.
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(httpParameters, supportedSchemes);
        mClient = new DefaultHttpClient(connManager, httpParameters);
        mClient.getConnectionManager().closeExpiredConnections();
        // Returning true keeps each connection for reuse whatever the response headers say,
        // including a server's request to close.
        mClient.setReuseStrategy(new ConnectionReuseStrategy() {
            @Override
            public boolean keepAlive(HttpResponse response, HttpContext context) {
                return true; // always keep the same connection alive.
            }
        });
    }

    public BitmapDrawable getImage(Context context, String path) throws MelvaLinException {
        // With root A, asset path P and path "x.png", the URL is A + P + "/x.png". No separator is
        // added between A and P, so the resources must supply it. ResponseParser.toBitmapDrawable
        // passes the image path with its first 8 characters removed.
        String url = mApiRoot + context.getString(R.string.assetPath) + "/" + path;

        InputStream stream = null;

        BitmapDrawable drawable;
        try {
            HttpResponse httpResponse = getResponse(getGetRequest(url));
            stream = getInputStream(httpResponse);
            // The constructor decodes the bitmap from the stream, so the body is read before the
            // close on the next line.
            drawable = new BitmapDrawable(context.getResources(), stream);
            // Closing here lets an IOException from close be reported as a connection error. The
            // finally block also hands the stream to IOUtils.close, which covers the paths where
            // the fetch or decode threw.
            stream.close();
        } catch (IOException e) {
            Logger.logAndReportException(TAG, "IOException in getImage(String)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } finally {
            IOUtils.close(stream);
        }
        return drawable;
    }

    /**
     * The returned stream is the live response body, so the caller owns it and must close it.
     */
    private InputStream getInputStream(HttpResponse httpResponse) throws Resources.NotFoundException,
            MelvaLinException {
        InputStream inputStream;
        try {
            HttpEntity entity = httpResponse.getEntity();
            inputStream = entity.getContent();
        } catch (IllegalStateException e) {
            Logger.logAndReportException(TAG, "IllegalStateException in getInputStream(HttpResponse", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } catch (IOException e) {
            Logger.logAndReportException(TAG, "IOException in getInputStream(HttpResponse)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        }
        return inputStream;
    }

    /**
     * Synchronized.execute!!!
     * 
     * @param httpRequest The HttpRequest to execute
     * @return The HttpResposne
     * @throws MelvaLinException
     */
    private synchronized HttpResponse getResponse(HttpRequestBase httpRequest) throws MelvaLinException {
        // The null checks only guard the debug log line.
        if (httpRequest != null && httpRequest.getURI() != null) {
            Logger.logDebug(TAG, "Enter getResponse(HttpRequestBase) : " + httpRequest.getURI().toASCIIString());
        }
        try {
            // The lock is released as soon as execute returns the response. Reading the body
            // therefore happens outside synchronization, in the caller.
            return mClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            Logger.logAndReportException(TAG, "ClientProtocolException in getResponse(HttpReqeustBase)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } catch (IOException e) {
            Logger.logAndReportException(TAG, "IOException in getResponse(HttpReqeustBase)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        }
    }

    private HttpGet getGetRequest(String url) {
        return new HttpGet(url);
    }

    /**
     * Convert the supplied InputStream into a string equivalent.
     * 
     * @param inputStream The InputStream to convert
     * @return String
     * @throws MelvaLinException
     */
    protected String convertInputStreamToString(InputStream inputStream) throws Resources.NotFoundException,
            MelvaLinException {
        StringBuilder sb = new StringBuilder();
        try {
            // Each read returns one UTF-16 unit decoded as UTF-8, and -1 ends the loop at end of
            // stream. The reader is not buffered, so a long body costs one read call per
            // character.
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            int c;
            while ((c = reader.read()) >= 0) {
                sb.append((char) c);
            }
            inputStream.close();
        } catch (IOException e) {
            // Unlike the other handlers, this one rethrows without logging or reporting the
            // exception.
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } finally {
            IOUtils.close(inputStream);
        }
        return sb.toString();
    }

    /**
     * Returns the entire body as one string. It also writes the whole body to the debug log, which
     * can be large.
     */
    public String getResponseData(String url) throws MelvaLinException {
        Logger.logDebug(TAG, ">> getResponseData() - url: " + url);
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = getResponse(httpGet);
        try {
            HttpEntity entity = httpResponse.getEntity();
            InputStream inputStream = entity.getContent();
            String responseData = convertInputStreamToString(inputStream);
            Logger.logDebug(TAG, "<< getResponseData() - responseData: " + responseData);
            return responseData;
        } catch (IllegalStateException e) {
            Logger.logAndReportException(TAG, "IllegalStateException in getResponseData(String)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } catch (IOException e) {
            Logger.logAndReportException(TAG, "IOException in getResponseData(String)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        }
    }

    /**
     * Unlike getResponseData, this returns the open entity stream unread, so closing it is left to
     * the caller.
     */
    public InputStream getResponseStream(String url) throws MelvaLinException {
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResponse = getResponse(httpGet);
        try {
            HttpEntity entity = httpResponse.getEntity();
            return entity.getContent();
        } catch (IllegalStateException e) {
            Logger.logAndReportException(TAG, "IllegalStateException in getResponseStreamString)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        } catch (IOException e) {
            Logger.logAndReportException(TAG, "IOException in getResponseStreamString)", e);
            throw new MelvaLinException(mResources.getString(R.string.connection_error), e);
        }
    }
}
