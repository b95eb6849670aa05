/*
 * Stand-in for MSAL (Microsoft Authentication Library), which is not rebuilt here: only what
 * AzureAdSignInActivity calls. See the README.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
