/*
 * Sends JSON requests over HttpURLConnection and returns each outcome as a map with two string
 * entries, "code" and "response", instead of throwing. get, post and put prefix the given path
 * with the production or development base, chosen by comparing their last argument with
 * Application.PRODUCTIVO. post_dispositivos instead targets a fixed devices host after installing
 * a process-wide TLS socket factory. Every method reads non-200 answers through cuerpo and turns
 * any exception into code 401 or 404, with the exception message as the response. The timeout and
 * the trust managers are static state shared by all calls.
 */
package zalleria.inventariadofarmacias.utils;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zalleria.inventariadofarmacias.Application;

public class RestClient {

    /**
     * The path is appended directly to the base, which ends in "api/": "productos" gives
     * "api/productos", while "/productos" would give "api//productos".
     */
    public static String BASEULR_DESARROLLO = "http://dev-api.example/api/";
    public static String BASEULR_PRODUCTIVO = "https://prod-api.example/api/";

    private static final String LOGTAG = "RestClient";
    /**
     * Non-final and static, so it is read afresh by every request method and any change affects
     * all later calls.
     */
    private static int TIMEOUT = 30000;

    /**
     * With a null TOKEN no Authorization header is sent. With PRODUCTIVO equal to
     * Application.PRODUCTIVO and url "productos", the production base followed by "productos" is
     * opened; any other int selects the development base.
     */
    public static HashMap<String,String> get(String url,String TOKEN, int PRODUCTIVO){

        try {
            URL myurl = new URL(((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO ) +url);
            Log.d(LOGTAG,"RestClient "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url );

            HashMap<String,String> data = new HashMap<String,String>();
            HttpURLConnection con = (HttpURLConnection) myurl.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            // Connecting and each wait for response data are limited to 30000 ms (30 s).
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            if(TOKEN != null){
                con.setRequestProperty("Authorization", "Bearer "+TOKEN);
            }

            // Any code other than exactly 200 takes this branch, including success codes such as
            // 201, so callers must not treat every other code as a failure.
            if (con.getResponseCode() != 200) {
                Log.d(LOGTAG,"RestClient GET "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url +" Failed : HTTP error code : " + con.getResponseCode());

                // The real code is kept, with an empty response when the server sends no body.
                BufferedReader br = new BufferedReader(new InputStreamReader(cuerpo(con)));
                String output = "";
                String line;

                // readLine strips line terminators and nothing re-adds them, so a body with the
                // lines "a" and "b" comes back as "ab".
                while ((line = br.readLine()) != null) {
                    output += line;
                }

                // The code is stored as decimal text, for example 404 becomes "404", so callers
                // must parse it back to compare numerically.
                data.put("code",con.getResponseCode()+"");
                data.put("response",output);
                con.disconnect();

                return data;

            }
            // Only reached on 200, where getInputStream holds the body.
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            String output = "";
            String line;

            while ((line = br.readLine()) != null) {
                output +=  line;
            }

            con.disconnect();

            data.put("code",con.getResponseCode()+"");
            data.put("response",output);
            return data;
        }catch (Exception e){
            e.printStackTrace();

            HashMap<String,String> data = new HashMap<String,String>();

            // An exception whose message equals this text, ignoring case, is reported as 401.
            // Every other exception, including one with a null message, a timeout or an
            // unreachable host, becomes 404. The response entry then holds the message, which may
            // be null.
            if(e.getMessage()!=null && e.getMessage().equalsIgnoreCase("No authentication challenges found")){
                data.put("code","401");
            }else
                data.put("code","404");

            Log.d(LOGTAG,"RestClient get "+e.getMessage());
            data.put("response",e.getMessage());
            return data;
        }

    }

    /**
     * Same flow as get, but it writes data as the request body first. getOutputStream opens the
     * connection, so every header has to be set before it.
     */
    public static HashMap<String,String> post(String url, String data,String TOKEN, int PRODUCTIVO){

        try {
            URL myurl = new URL(((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url);
            Log.d(LOGTAG,"RestClient POST "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url);
            // Only whether a token is present is logged, never its value.
            Log.d(LOGTAG,"RestClient TOKEN "+ (TOKEN != null ? "<hidden>" : "null"));
            HashMap<String,String> response = new HashMap<String,String>();

            HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            if(TOKEN != null){
                con.setRequestProperty("Authorization", "Bearer "+TOKEN);
            }
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // The body is encoded as UTF-8, as in put().
            wr.write(data.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // The status is read only after the body stream is closed, so the whole request has
            // been sent by then.
            if (con.getResponseCode() != 200) {
                Log.d(LOGTAG,"RestClient "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url+" Failed : HTTP error code : " + con.getResponseCode());

                BufferedReader br = new BufferedReader(new InputStreamReader(cuerpo(con)));
                String output = "";
                String line;

                while ((line = br.readLine()) != null) {
                    output += line;
                }

                response.put("code",""+con.getResponseCode());
                response.put("response",output);
                con.disconnect();
                return response;

            }
            // As in get, only a 200 reaches getInputStream directly.
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            String output = "";
            String line;

            while ((line = br.readLine()) != null) {
                output +=  line;
            }

            con.disconnect();
            response.put("code",""+con.getResponseCode());
            response.put("response",output);
            return response;
        }catch (Exception e){
            e.printStackTrace();

            HashMap<String,String> data2 = new HashMap<String,String>();

            if(e.getMessage()!=null && e.getMessage().equalsIgnoreCase("No authentication challenges found"))
                data2.put("code","401");
            else
                data2.put("code","404");

            Log.d(LOGTAG,"RestClient post "+e.getMessage());
            data2.put("response",e.getMessage());
            return data2;
        }

    }

    /**
     * Same flow as post with method PUT. The body goes through a UTF-8 writer instead of raw
     * bytes, and this catch block prints no stack trace.
     */
    public static HashMap<String,String> put(String url, String data,String TOKEN, int PRODUCTIVO){

        try {
            URL myurl = new URL(((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO ) +url);
            // This log line includes the full request body.
            Log.d(LOGTAG,"RestClient PUT "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url +" data: "+data );

            HashMap<String,String> response = new HashMap<String,String>();
            HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            if(TOKEN != null){
                con.setRequestProperty("Authorization", "Bearer "+TOKEN);
            }
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(),"UTF-8"));
            wr.write(data);
            wr.flush();
            wr.close();

            if (con.getResponseCode() != 200) {
                Log.d(LOGTAG,"RestClient "+((PRODUCTIVO == Application.PRODUCTIVO) ? BASEULR_PRODUCTIVO : BASEULR_DESARROLLO )+url+" Failed : HTTP error code : " + con.getResponseCode());

                BufferedReader br = new BufferedReader(new InputStreamReader(cuerpo(con)));
                String output = "";
                String line;

                while ((line = br.readLine()) != null) {
                    output += line;
                }

                response.put("code",""+con.getResponseCode());
                response.put("response",output);
                con.disconnect();
                return response;

            }
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            String output = "";
            String line;

            while ((line = br.readLine()) != null) {
                output +=  line;
            }

            response.put("code",""+con.getResponseCode());
            response.put("response",output);
            con.disconnect();
            return response;
        }catch (Exception e){
            HashMap<String,String> data2 = new HashMap<String,String>();

            if(e.getMessage()!=null && e.getMessage().equalsIgnoreCase("No authentication challenges found"))
                data2.put("code","401");
            else
                data2.put("code","404");

            Log.d(LOGTAG,"RestClient put "+e.getMessage());
            data2.put("response",e.getMessage());
            return data2;
        }

    }

    /**
     * The body of an answer other than 200: the input stream below 400 (201, 204...), the error
     * stream from 400 on, or an empty stream when the server sent no body.
     */
    private static InputStream cuerpo(HttpURLConnection con) throws IOException {
        // getErrorStream returns null when the server sent no error body. The empty-stream
        // fallback below lets the callers' read loops end at once with an empty string.
        InputStream stream = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Only prefixes the label. A null message yields the label followed by "null", since string
     * concatenation prints null that way.
     */
    public static String getErrormessage(String message){
        return "Mensaje de error: "+message;
    }

    /**
     * Posts params to a fixed devices host; after the SSL and StrictMode setup the flow matches
     * post. A null params throws inside the try, and since its message never equals the 401 text,
     * it comes back as code 404.
     */
    public static HashMap<String,String> post_dispositivos(String request, String params, String TOKEN, int PRODUCTIVO){
        try {
            // Must run before openConnection: the new default factory only applies to HTTPS
            // connections created afterwards, and it stays the default for the whole process.
            instalarSSL();

            // Replaces the calling thread's policy with one that permits everything, so network
            // I/O here is not flagged even on the main thread. The relaxed policy stays on that
            // thread after the call returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL("https://devices-api.example/api/" + request);
            Log.d("RestClient",
                    "RestClient https://devices-api.example/api/" + request);
            Log.d("RestClient", "RestClient params " + params);
            HashMap<String, String> data = new HashMap<String, String>();

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            if (TOKEN != null) {
                con.setRequestProperty("Authorization", "Bearer " + TOKEN);
            }

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // Encoded as UTF-8, as in post().
            wr.write(params.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            if (con.getResponseCode() != 200) {
                Log.d("ERROR", "ERROR: " + con.getResponseCode());
                BufferedReader br = new BufferedReader(new InputStreamReader(cuerpo(con)));

                String output = "";
                String line;

                while ((line = br.readLine()) != null) {
                    output += line;
                }
                data.put("code", con.getResponseCode() + "");
                data.put("response", output);
                con.disconnect();

                return data;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream())));
            String output = "";
            String line;

            while ((line = br.readLine()) != null) {
                output +=  line;
            }

            con.disconnect();

            data.put("code", con.getResponseCode() + "");
            data.put("response", output);
            // Logs the full response body on success.
            Log.d("RestClient", "RestClient " + output);
            return data;
        }catch (Exception e){
            e.printStackTrace();

            HashMap<String, String> data2 = new HashMap<String, String>();

            if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("No authentication challenges found")) {
                data2.put("code", "401");
            } else
                data2.put("code", "404");

            Log.d("RestClient", "RestClient post " + e.getMessage());
            data2.put("response", e.getMessage());
            return data2;
        }

    }

    // Trust manager that checks certificates with the platform's default trust manager
    static  final TrustManager[] platformTrustManagers = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                    // Each check fetches a fresh platform manager and delegates to it. If none can
                    // be obtained, the resulting CertificateException rejects the chain.
                    platformTrustManager().checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                    platformTrustManager().checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    try {
                        return platformTrustManager().getAcceptedIssuers();
                    } catch (CertificateException e) {
                        return new X509Certificate[0];
                    }
                }
            }
    };

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store, and the first X509TrustManager found is returned. Any GeneralSecurityException,
     * including the one thrown when none is found, is rethrown wrapped as CertificateException,
     * the only checked type the trust-manager callers may throw.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new KeyStoreException("No X509TrustManager available");
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    // Installs the certificate-checking trust manager as default for every HTTPS connection
    private static void instalarSSL(){
        // If TLSv1.2 is unavailable or init fails, the exception is swallowed and the previous
        // default socket factory stays in place.
        try {
            // No key managers are given, so no client certificate is offered; server chains are
            // checked by the delegating trust manager above.
            SSLContext sc = SSLContext
                    .getInstance("TLSv1.2");
            sc.init(null, platformTrustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (Exception ignored) {
        }
    }
}
