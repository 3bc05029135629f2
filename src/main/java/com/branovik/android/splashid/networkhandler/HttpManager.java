/*
 * Sends HTTP requests to the server with a common header set: appver, User-Agent, the session
 * token read from the application singleton, and a cookie where applicable. Each request method
 * builds a fresh client through getNewHttpClient. postRequest alone checks connectivity first and
 * turns failure statuses and I/O errors into typed SplashIDException values. The other request
 * methods print failures and return null, or return the raw response, which the caller must check.
 * The nested socket factory and trust manager pin TLS trust to a single supplied certificate, and
 * the trust manager flips a shared static flag each time that check fails.
 */
package com.branovik.android.splashid.networkhandler;

import android.content.Context;

import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * This class is used for all the network operations.
 */
public class HttpManager {

    /**
     * JSON content type set on request entities in executeGetWithCookie, postRequest and
     * saveSyncDiff.
     */
    private static final String CONTENT_TYPE = "application/json";

    /**
     * Inner class that routes socket creation through its own TLS context rather than the
     * parent's. Errors thrown while initialising that context are only printed, so construction
     * still completes.
     */
    class CustomSSLSocketFactory extends SSLSocketFactory {
        /**
         * This field initializer runs after super(truststore) and before the constructor body, so
         * the context exists by the time init is called.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CustomSSLSocketFactory(KeyStore truststore, X509Certificate cert)
                throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);
            try {
                // Trust manager that accepts only chains issued for the given certificate
                TrustManager cdtm = new CustomTrustManager(cert);

                // Null key managers and a null SecureRandom select the defaults. Only the trust
                // side is customised.
                sslContext.init(null, new TrustManager[] { cdtm }, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket. With autoClose true, closing the TLS
            // socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    class CustomTrustManager implements X509TrustManager {
        X509Certificate cert;

        CustomTrustManager(X509Certificate cert) {
            this.cert = cert;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Empty input raises IllegalArgumentException, not CertificateException, so these
            // cases bypass the "not trusted" handling below.
            if (chain == null || chain.length == 0)
                throw new IllegalArgumentException("null or zero-length certificate chain");

            if (authType == null || authType.length() == 0)
                throw new IllegalArgumentException("null or zero-length authentication type");

            try {
                // Only the leaf, chain[0], is examined. An exact match with the pinned certificate
                // skips the signature check. Otherwise the leaf must verify against the pinned
                // public key, and verify throws when it does not.
                if (!chain[0].equals(cert)) {
                    chain[0].verify(cert.getPublicKey());
                }
            } catch (Exception e) {
                // Toggles the static flag on every failed trust check. Starting from false, one
                // failure sets it to true and a second sets it back to false.
                SplashIDConstants.CERT_OLD = (SplashIDConstants.CERT_OLD) ? false : true;
                throw new CertificateException("Certificate not trusted", e);
            }

            try {
                // Validity is checked against the current time, and only after the trust check has
                // passed. A pinned but expired leaf gets its own message.
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not trusted. It has expired", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Appends the system http.agent property. If that property is unset, string concatenation
     * yields the text "null" there.
     */
    public static String getUserAgent() {
        return "SplashID/" + "8.4.2" + " "
                + System.getProperty("http.agent");
    }

    /**
     * Returns null on any I/O or protocol failure, so callers must check the result. A handshake
     * failure also ends as null.
     */
    HttpResponse executeGetWithCookie(String baseUrl, String cookie, Context context) {
        HttpClient httpClient = getNewHttpClient(context);
        HttpGet get;
        get = new HttpGet(baseUrl);

        try {
            StringEntity se = new StringEntity("", "UTF-8");
            se.setContentType(CONTENT_TYPE);
            get.setHeader("Cookie", cookie);

            // 5000 ms connect timeout, set through the request's legacy params. postRequest uses
            // 30000 ms instead.
            HttpConnectionParams.setConnectionTimeout(get.getParams(), 5000);

            get.setHeader("appver", "8.4.2");
            get.setHeader("User-Agent", getUserAgent());
            // The token is read from the singleton at call time, so whatever value it holds at
            // that moment is sent.
            get.setHeader("sesstkn", SplashIDApplication.app.checkUserSessionToken);
            // Returned whatever the status is. The caller must check the status and consume the
            // entity.
            return httpClient.execute(get);
        } catch (SSLHandshakeException ex) {
            ex.printStackTrace();
            // A handshake failure is not retried.
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts an XML body and returns the response body as a string. BasicResponseHandler throws for
     * statuses of 300 or more, and that exception is caught, so error statuses yield null. Any
     * other exception also yields null. The client comes from a new HttpManager and a null
     * context.
     */
    String postXml(String baseUrl, String params) {
        String responseString = null;
        HttpManager httpMgr = new HttpManager();
        HttpClient httpClient = httpMgr.getNewHttpClient(null);
        HttpPost post;
        post = new HttpPost(baseUrl);
        // The content type is set both as a request header and on the entity.
        post.addHeader("Content-Type", "application/xml");
        try {
            StringEntity se = new StringEntity(params, "UTF-8");
            se.setContentType("application/xml");
            post.setEntity(se);

            post.setHeader("appver", "8.4.2");
            post.setHeader("User-Agent", getUserAgent());
            post.setHeader("sesstkn", SplashIDApplication.app.checkUserSessionToken);

            HttpResponse httpResponse = httpClient.execute(post);
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            if (httpResponse != null) {
                try {
                    responseString = basicResponseHandler.handleResponse(httpResponse);
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * Sends a GET with the given cookie and returns the raw response, unconsumed, for any status.
     * No connection timeout is set here, so the client default applies. A caught failure returns
     * null.
     */
    public HttpResponse downloadZipFile(String baseUrl, JSONObject object, Context context, String cookie) {
        HttpResponse httpResp = null;
        HttpClient httpClient = getNewHttpClient(context);
        HttpGet get;
        get = new HttpGet(baseUrl);

        try {
            StringEntity se = new StringEntity("", "UTF-8");
            se.setContentType("application/zip");
            get.setHeader("Cookie", cookie);
            get.setHeader("appver", "8.4.2");
            get.setHeader("User-Agent", getUserAgent());
            get.setHeader("sesstkn", SplashIDApplication.app.checkUserSessionToken);
            httpResp = httpClient.execute(get);
        } catch (SSLHandshakeException ex) {
            ex.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpResp;
    }

    /**
     * Every call builds a new client with the builder's defaults. Timeouts are not configured
     * here; callers set them per request.
     */
    public HttpClient getNewHttpClient(Context ctx) {

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        HttpClient httpClient = httpClientBuilder.build();

        return  httpClient;
    }

    /**
     * This method used to do an HTTP post operation.
     *
     * @param url    - Url to process.
     * @param params - Request params.
     * @return - Request response.
     */
    public HttpResponse postRequest(String url, JSONObject params, Context context) throws SplashIDException {

        // Connectivity is checked before any client is built. No network raises
        // SERVER_RESPONSE_EXCEPTION with code "400". The context must be non-null, because this
        // path and the error paths call context.getString.
        if (!SplashIDUtils.isNetworkAvailable(context)) {
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "400",
                    context.getString(R.string.no_internet_connection_error_message));
        }

        HttpResponse httpResp = null;
        HttpClient httpClient = getNewHttpClient(context);
        HttpPost post;
        post = new HttpPost(url);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), 30000);

        try {

            // params must be non-null, since toString() is called on it.
            StringEntity se = new StringEntity(params.toString(), "UTF-8");
            se.setContentType(CONTENT_TYPE);
            post.setEntity(se);

            // Adds the stored cookie only for the listed scripts. The match is a substring test,
            // so a URL such as ".../api/login.php?x=1" qualifies wherever the name appears.
            if(url.contains("savePassword.php")
                    || url.contains("deleteAccount.php")
                    || url.contains("2factor_recreate.php")
                    || url.contains("2factor.php")
                    || url.contains("sendRecords.php")
                    || url.contains("receiveRecordSummary.php")
                    || url.contains("receiveRecordDetails.php")
                    || url.contains("receiveRecordDelete.php")
                    || url.contains("saveFavouriteRecord.php")
                    || url.contains("checkUser.php")
                    || url.contains("login.php")) {
                post.setHeader("Cookie", SplashIDSharedPreferences.getCookie(context));
            }
            post.setHeader("appver", "8.4.2");
            post.setHeader("User-Agent", getUserAgent());
            post.setHeader("sesstkn", SplashIDApplication.app.checkUserSessionToken);

            httpResp = httpClient.execute(post);

            SplashIDUtils.SplashLog("Headers", "URL : " + url);
            // Headers are logged only after the request has run, so a request that throws is never
            // logged. The JSON params are then logged in full.
            for(Header header : post.getAllHeaders()) {
                // Session credentials are not written to the log
                String headerValue = ("Cookie".equalsIgnoreCase(header.getName())
                        || "sesstkn".equalsIgnoreCase(header.getName())) ? "***" : header.getValue();
                SplashIDUtils.SplashLog("Headers", header.getName() + " : " + headerValue);
            }
            SplashIDUtils.SplashLog("PARAMS", "" + params);

            // Only 200, 201 and 204 count as success. The response is returned with its entity
            // unread, and the caller owns it from then on.
            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    || httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED
                    || httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                return httpResp;
            } else {

                // The status and reason phrase are read before the entity is consumed. Consuming
                // it releases the connection before the exception is thrown.
                String errorCode = "" + httpResp.getStatusLine().getStatusCode();
                String errorMessage = httpResp.getStatusLine().getReasonPhrase();
                EntityUtils.consumeQuietly(httpResp.getEntity());

                // 429 maps to CLOUDFLARE_EXCEPTION and 403 to DEVICE_EXCEPTION, and both use the
                // same localized message. Any other status carries its number and reason phrase.
                // For example, 500 "Internal Server Error" becomes code "500" with that phrase as
                // the message. SplashIDException is not an IOException, so these pass straight
                // through the catches below.
                if (httpResp.getStatusLine().getStatusCode() == 429) {
                    throw new SplashIDException(SplashIDException.ExceptionType.CLOUDFLARE_EXCEPTION,
                            "429",
                            context.getString(R.string.server_temp_block));
                } else if (httpResp.getStatusLine().getStatusCode() == 403) {
                    throw new SplashIDException(SplashIDException.ExceptionType.DEVICE_EXCEPTION,
                            "403",
                            context.getString(R.string.server_temp_block));
                } else {
                    throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                            "" + errorCode,
                            "" + errorMessage);
                }
            }


        } catch (SocketException e) {
            // Catch order matters. SocketException, UnsupportedEncodingException,
            // ClientProtocolException and SSLHandshakeException are all IOException subclasses, so
            // each must come before the final IOException catch. All of them report an empty error
            // code and keep the cause.
            e.printStackTrace();
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "",
                    context.getString(R.string.server_not_reachable), e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "",
                    context.getString(R.string.internal_server_error), e);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "",
                    context.getString(R.string.internal_server_error), e);
        } catch (SSLHandshakeException e) {
            // A handshake failure is reported as an unreachable server.
            e.printStackTrace();
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "",
                    context.getString(R.string.server_not_reachable), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION,
                    "",
                    context.getString(R.string.server_not_reachable), e);
        }

    }

    /**
     * Always sends the cookie the caller passes in, with a 5000 ms connect timeout. Returns the
     * response for any status without checking it, or null when the request fails.
     */
    public HttpResponse saveSyncDiff(String baseUrl, JSONObject params, Context context, String cookie) {
        HttpResponse httpResp = null;
        HttpClient httpClient = getNewHttpClient(context);
        HttpPost post;
        post = new HttpPost(baseUrl);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), 5000);
        try {

            StringEntity se = new StringEntity(params.toString(), "UTF-8");
            se.setContentType(CONTENT_TYPE);
            post.setEntity(se);

            post.setHeader("Cookie", cookie);
            post.setHeader("appver", "8.4.2");
            post.setHeader("User-Agent", getUserAgent());
            post.setHeader("sesstkn", SplashIDApplication.app.checkUserSessionToken);

            httpResp = httpClient.execute(post);
            // Logged only when execute returns. A failed request skips this line and goes straight
            // to a catch.
            SplashIDUtils.SplashLog("SaveSyncDiff", baseUrl + " : " + params);
        } catch (SSLHandshakeException ex) {
            ex.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return httpResp;

    }
}
