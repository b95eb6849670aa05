/*
 * Stand-in for MSAL (Microsoft Authentication Library), which is not rebuilt here: only what
 * AzureAdSignInActivity calls. See the README.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PublicClientApplication implements IPublicClientApplication {

    private static String sChosenUsername;
    private static IAccount sCurrentAccount;

    final String mClientId;

    PublicClientApplication(String clientId) {
        mClientId = clientId;
    }

    /**
     * Plays the user on the provider's page: the account picked there, or null to cancel.
     */
    public static void chooseAccount(String username) {
        sChosenUsername = username;
    }

    /** Callbacks come on the main thread, after the caller returns. */
    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * Reads the client id from the raw configuration and reports the application on the main
     * thread.
     */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final ISingleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            String clientId = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("client_id");
            final SingleAccountApplication application = new SingleAccountApplication(clientId);
            post(() -> listener.onCreated(application));
        } catch (Exception e) {
            final MsalClientException exception = new MsalClientException("Invalid configuration: " + e.getMessage());
            post(() -> listener.onError(exception));
        }
    }

    private static final class SingleAccountApplication extends PublicClientApplication
            implements ISingleAccountPublicClientApplication {

        SingleAccountApplication(String clientId) {
            super(clientId);
        }

        @Override
        public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
            final IAccount account = sCurrentAccount;
            post(() -> callback.onAccountLoaded(account));
        }

        @Override
        public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
            final String username = sChosenUsername;
            post(() -> {
                if (null == username) {
                    callback.onCancel();
                    return;
                }
                final IAccount account = new Account(username, mClientId);
                sCurrentAccount = account;
                callback.onSuccess(() -> account);
            });
        }

        @Override
        public void signOut(final SignOutCallback callback) {
            sCurrentAccount = null;
            post(callback::onSignOut);
        }
    }

    /**
     * The id token is an unsigned JWT whose email claim is the account and whose audience is the
     * client id.
     */
    private static final class Account implements IAccount {
        private final String mUsername;
        private final String mIdToken;

        Account(String username, String clientId) {
            mUsername = username;
            mIdToken = new PlainJWT(new JWTClaimsSet.Builder().claim("email", username).audience(clientId).build()).serialize();
        }

        @Override
        public String getUsername() {
            return mUsername;
        }

        @Override
        public String getIdToken() {
            return mIdToken;
        }
    }
}
