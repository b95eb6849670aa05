/*
 * Holds one identity provider's settings: a numeric id, a tenant id and a type code drawn from the
 * IDP_TYPE constants, each with a plain getter and setter. The fields keep the Java defaults, 0
 * and null, until they are set, and type 0 matches none of the constants.
 */
package com.calroro.printservice;

public class IdentityProvider {

    public static final int IDP_TYPE_AZURE_AD         = 1;
    public static final int IDP_TYPE_GOOGLE_WORKSPACE = 2;
    public static final int IDP_TYPE_BUILT_IN         = 3;
    public static final int IDP_TYPE_OKTA             = 4;

    private int mIdentityProviderId;
    private String mTenantId;
    private int mIdpType;

    public int getIdentityProviderId() {
        return mIdentityProviderId;
    }

    public void setIdentityProviderId(int identityProviderId) {
        this.mIdentityProviderId = identityProviderId;
    }

    public String getTenantId() {
        return mTenantId;
    }

    public void setTenantId(String tenantId) {
        this.mTenantId = tenantId;
    }

    public int getIdpType() {
        return mIdpType;
    }

    public void setIdpType(int idpType) {
        this.mIdpType = idpType;
    }
}
