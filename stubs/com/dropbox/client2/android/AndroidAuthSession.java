/*
 * Stand-in for the Dropbox Android SDK's com.dropbox.client2.android.AndroidAuthSession, which the
 * served dropbox-client jar lacks. Sign-in answers as a user who approves the app: it hands back a
 * new access token pair. The system property "dropbox.server" (host:port) sends every API and
 * content request over plain http to that server; without it the real Dropbox hosts are used.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AndroidAuthSession extends AbstractSession {

    private static final String SERVER_PROPERTY = "dropbox.server";
    private static final SecureRandom RANDOM = new SecureRandom();

    // The result of an approved sign-in, until finishAuthentication takes it.
    private AccessTokenPair approvedPair;
    private String approvedUid;
    private boolean routed;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /**
     * The user approves the app at once: the sign-in returns a new token pair and user id. No
     * sign-in screen is shown, so the caller's next resume finishes the sign-in.
     */
    public void startAuthentication(Context context) {
        approvedPair = new AccessTokenPair(newSecret(), newSecret());
        approvedUid = new BigInteger(31, RANDOM).toString();
    }

    public boolean authenticationSuccessful() {
        return approvedPair != null;
    }

    /**
     * Links this session with the approved token pair and returns the user id.
     */
    public String finishAuthentication() throws IllegalStateException {
        if (approvedPair == null) {
            throw new IllegalStateException("Sign-in was not completed");
        }
        setAccessTokenPair(approvedPair);
        approvedPair = null;
        return approvedUid;
    }

    @Override
    public String getAPIServer() {
        HttpHost server = server();
        return server == null ? super.getAPIServer() : server.getHostName();
    }

    @Override
    public String getContentServer() {
        HttpHost server = server();
        return server == null ? super.getContentServer() : server.getHostName();
    }

    /**
     * The client builds https://host:443 URLs; with the setting, every request goes over plain
     * http to the configured host and port instead.
     */
    @Override
    public synchronized HttpClient getHttpClient() {
        HttpClient client = super.getHttpClient();
        final HttpHost server = server();
        if (server != null && !routed) {
            ((DefaultHttpClient) client).setRoutePlanner(new HttpRoutePlanner() {
                @Override
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
                    return new HttpRoute(server);
                }
            });
            routed = true;
        }
        return client;
    }

    private static HttpHost server() {
        String setting = System.getProperty(SERVER_PROPERTY);
        if (setting == null) {
            return null;
        }
        int colon = setting.lastIndexOf(':');
        return new HttpHost(setting.substring(0, colon),
                Integer.parseInt(setting.substring(colon + 1)), "http");
    }

    private static String newSecret() {
        return new BigInteger(80, RANDOM).toString(32);
    }
}
