/*
 * Stand-in for MSAL (Microsoft Authentication Library), which is not rebuilt here: only what
 * AzureAdSignInActivity calls. See the README.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
