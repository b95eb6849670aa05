/*
 * Stand-in for MSAL (Microsoft Authentication Library), which is not rebuilt here: only what
 * AzureAdSignInActivity calls. See the README.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();
}
