/*
 * Unit tests for the small helpers, run under Robolectric so Android classes such as JsonWriter
 * work on the JVM. They cover the cipher round trip, base URL clean-up, reading server replies
 * from JSON streams, the printers filter's JSON, the process-wide TempSettings store, StopWatch
 * and the FieldValidator patterns. Each test builds its own input, and only the TempSettings test
 * touches shared state.
 */
package com.calroro.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void rc4EncryptsToBase64AndDecryptsBack() {
        // The classic RC4 test vector: key "Key", plain text "Plaintext", cipher BBF316E8D940AF0AD3.
        assertEquals("u/MW6NlArwrT", RC4Cipher.encrypt("Plaintext", "Key"));
        assertEquals("Plaintext", RC4Cipher.decrypt("u/MW6NlArwrT", "Key"));
        // Text that is not base64 decrypts to an empty string instead of throwing.
        assertEquals("", RC4Cipher.decrypt("not base64!", "Key"));
    }

    @Test
    public void baseUrlsGetAProtocol() {
        // Surrounding spaces are trimmed and a missing scheme becomes https, while the path keeps
        // its case.
        assertEquals("https://router.example.com/Print", BaseUrl.verify("  router.example.com/Print "));
        assertEquals("http://127.0.0.1:8080", BaseUrl.verify("http://127.0.0.1:8080"));
        // Blank input gives an empty string, not a bare scheme.
        assertEquals("", BaseUrl.verify(" "));
    }

    @Test
    public void repliesWithOtherFieldsOrNullListsAreRead() throws Exception {
        // Unknown members such as scope are skipped, so the tokens are still read from their own
        // keys.
        TokenDescriptor tokens = new TokenDescriptor(stream("{\"AccessToken\":\"a\",\"scope\":\"print\",\"RefreshToken\":\"r\"}"));
        assertEquals("a", tokens.getAccessToken());
        assertEquals("r", tokens.getRefreshToken());
        UploadFileStatus upload = new UploadFileStatus(stream("{\"code\":0,\"id\":7,\"fileName\":\"f.pdf\"}"));
        assertEquals("f.pdf", upload.getFileName());

        // Null paper and resolution lists do not stop the parse, so the color flag is still read.
        GetPrinterCapsResponse caps = new GetPrinterCapsResponse(stream("{\"code\":0,\"caps\":{\"papers\":null,\"resolutions\":null,\"color\":true}}"));
        assertTrue(caps.getPrinterCaps().color);
    }

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aPrintersFilterWritesOnlyTheFieldsThatAreSet() throws Exception {
        PrintersFilter filter = new PrintersFilter("device-1", "", "alice@example.com", null);
        StringWriter out = new StringWriter();
        filter.writeJsonStream(new JsonWriter(out));

        // The filter is written as key/value objects under filter; putting them in a map makes the
        // check ignore their order, and the empty and null values are left out.
        JSONArray fields = new JSONObject(out.toString()).getJSONArray("filter");
        Map<String, String> written = new HashMap<>();
        for (int i = 0; i < fields.length(); i++) {
            written.put(fields.getJSONObject(i).getString("key"), fields.getJSONObject(i).getString("value"));
        }
        assertEquals(Map.of("deviceId", "device-1", "email", "alice@example.com"), written);
        assertNull(filter.getUserId());
    }

    @Test
    public void tempSettingsKeepValuesForTheProcess() {
        TempSettings.getInstance().put("key", "value");
        assertEquals("value", TempSettings.getInstance().get("key"));
        // TempSettings is a single instance, so the key is removed to leave nothing for later
        // tests.
        TempSettings.getInstance().remove("key");
        assertNull(TempSettings.getInstance().get("key"));
    }

    @Test
    public void aStopWatchTimesOneInterval() throws Exception {
        StopWatch stopWatch = new StopWatch();
        assertFalse(stopWatch.isRunning());
        stopWatch.start();
        assertTrue(stopWatch.isRunning());
        Thread.sleep(20);
        stopWatch.stop();
        assertFalse(stopWatch.isRunning());
        // Only a lower bound is checked, because the sleep may last longer than 20 ms.
        assertTrue(stopWatch.elapsedMilliseconds() >= 20);
        // The microsecond reading is the nanosecond reading divided by 1000 and truncated, e.g.
        // 20345678 ns gives 20345 µs.
        assertEquals(stopWatch.elapsedNanoseconds() / 1000, stopWatch.elapsedMicroseconds());
    }

    @Test
    public void routerUrlsUserNamesAndPasswordsAreChecked() {
        for (String url : Arrays.asList("https://router.example.com", "http://127.0.0.1:8080", "HTTPS://Router-1.Example.com:443")) {
            assertTrue(url, FieldValidator.isUrl(url));
        }
        // Each fails one rule: no scheme, another scheme, no host, an empty label, a colon with no
        // port, a leading hyphen, a space.
        for (String url : Arrays.asList("router.example.com", "ftp://router.example.com", "https://", "https://router..com",
                "https://router.example.com:", "https://-router.example.com", "https://router example.com")) {
            assertFalse(url, FieldValidator.isUrl(url));
        }
        assertTrue(FieldValidator.isUpn("alice@example.com"));
        assertFalse(FieldValidator.isUpn("@example.com"));
        assertFalse(FieldValidator.isUpn("alice@example@com"));
        assertTrue(FieldValidator.isPassword("x"));
        assertFalse(FieldValidator.isPassword(""));
    }
}
