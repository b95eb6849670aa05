/*
 * Reads a UTF-8 JSON array of provider objects from a stream into a list of IdentityProvider at
 * construction time. For each object, IdentityProviderId, TenantId and IdpType are read with names
 * matched case-insensitively, and every other member is skipped.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GetIdpsByUserNameResponse {

    private static String LOG_TAG = GetIdpsByUserNameResponse.class.getSimpleName();

    private static boolean LOCAL_LOGD = false;

    private List<IdentityProvider> mIdentityProviders;

    public List<IdentityProvider> getIdentityProviders() {
        return mIdentityProviders;
    }

    public GetIdpsByUserNameResponse(final InputStream is) throws IOException {
        // The list exists before parsing, so "[]" gives an empty list; a parse error makes the
        // constructor throw IOException instead.
        mIdentityProviders = new ArrayList<>();
        parse(is);
    }

    private void parse(final InputStream is) throws IOException {

        JsonReader reader = null;
        try {

            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            // The top level must be an array; an object or other value throws here.
            reader.beginArray();
            while (reader.hasNext()) {
                readIdentityProvider(reader);
            }
            reader.endArray();

        }
        finally {
            if (null != reader) {
                try {
                    // Closing the JsonReader also closes the InputStreamReader and the underlying
                    // stream.
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "parse(): " + e.getMessage());
                }
            }
        }

    }

    private void readIdentityProvider(JsonReader reader) throws IOException {
        // Fields absent from the object keep the IdentityProvider's default values.
        final IdentityProvider identityProvider = new IdentityProvider();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Example: "identityproviderid" matches as well, since names are compared ignoring
            // case.
            if (name.equalsIgnoreCase("IdentityProviderId")) {
                identityProvider.setIdentityProviderId(reader.nextInt());
            } else if (name.equalsIgnoreCase("TenantId")) {
                identityProvider.setTenantId(reader.nextString());
            } else if (name.equalsIgnoreCase("IdpType")) {
                identityProvider.setIdpType(reader.nextInt());
            } else {
                // Unknown members are skipped whole, including nested objects and arrays.
                reader.skipValue();
            }
        }
        reader.endObject();

        // Providers are kept in array order, and duplicates are not removed.
        mIdentityProviders.add(identityProvider);
    }
}
