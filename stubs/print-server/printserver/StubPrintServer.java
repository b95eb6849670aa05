/*
 * Stub print server: a small working replacement for the router and the Mobile Print Server, which
 * can't be had here. JDK only. It answers the router's and the server's paths on one base URL, and
 * the router sends each known user to that same base URL. Users and printers come from a JSON data
 * file that is read again at each request; accepted jobs are written to a spool folder.
 *
 * Alone:     java stubs/print-server/printserver/StubPrintServer.java PORT DATA_FILE SPOOL_DIR [TOKEN_SECONDS]
 * In-process: StubPrintServer.start(0, dataFile, spoolDir, tokenSeconds), then getBaseUrl() and stop().
 */
package printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubPrintServer {

    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final HttpServer mServer;
    private final Path mDataFile;
    private final Path mSpool;
    private final long mTokenLifetimeMillis;
    private final Map<String, Session> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<>();
    private final Map<String, String> mPinHashes = new ConcurrentHashMap<>();
    private final AtomicInteger mJobCount = new AtomicInteger();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());

    private static final class Session {
        final String user;
        final long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static final class Upload {
        final String user;
        final Path file;
        final int pages;

        Upload(String user, Path file, int pages) {
            this.user = user;
            this.file = file;
            this.pages = pages;
        }
    }

    /** An HTTP status and a JSON body (none when null). */
    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private StubPrintServer(int port, Path dataFile, Path spool, long tokenSeconds) throws IOException {
        mDataFile = dataFile;
        mSpool = spool;
        mTokenLifetimeMillis = tokenSeconds * 1000;
        Files.createDirectories(spool.resolve("uploads"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static StubPrintServer start(int port, Path dataFile, Path spool, long tokenSeconds) throws IOException {
        StubPrintServer server = new StubPrintServer(port, dataFile, spool, tokenSeconds);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: StubPrintServer PORT DATA_FILE SPOOL_DIR [TOKEN_SECONDS]");
            System.exit(2);
        }
        long tokenSeconds = args.length > 3 ? Long.parseLong(args[3]) : 3600;
        StubPrintServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), tokenSeconds);
        System.out.println("Stub print server on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** One line for each request answered and each job accepted. */
    public List<String> getLog() {
        return mLog;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void log(String line) {
        mLog.add(line);
        System.out.println("[print-server] " + line);
    }

    // Requests ------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = new Reply(500, failure(e.toString()));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply.status);
        byte[] body = reply.body == null ? new byte[0] : Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, Object> data = Json.object(Json.parse(Files.readString(mDataFile)));
        String name = exchange.getRequestHeaders().getFirst("Name");

        if (method.equals("GET") && path.equals("/api/routes/url")) {
            return findUser(data, name) == null ? new Reply(404, null) : ok(Map.of("Url", getBaseUrl()));
        }
        if (method.equals("GET") && path.equals("/api/identityproviders/username")) {
            Map<String, Object> user = findUser(data, name);
            return user == null ? new Reply(404, null) : new Reply(200, user.get("identityProviders"));
        }
        if (method.equals("POST") && path.equals("/api/account/login")) {
            Map<String, Object> body = readBody(exchange);
            Map<String, Object> user = findUser(data, (String) body.get("Username"));
            boolean match = user != null && user.get("password") != null && user.get("password").equals(body.get("Password"));
            return match ? ok(issueTokens((String) user.get("name"))) : new Reply(401, null);
        }
        if (method.equals("POST") && path.equals("/api/account/login/mobile")) {
            return loginMobile(data, readBody(exchange));
        }
        if (method.equals("POST") && path.equals("/api/account/refreshtoken")) {
            String user = mRefreshTokens.get(String.valueOf(readBody(exchange).get("RefreshToken")));
            return user == null ? new Reply(401, null) : ok(issueTokens(user));
        }
        if (path.startsWith("/api/print/")) {
            String user = authorizedUser(exchange);
            if (user == null) {
                return new Reply(401, null);
            }
            return print(exchange, data, user, method + " " + path.substring("/api/print".length()));
        }
        return new Reply(404, null);
    }

    private Reply print(HttpExchange exchange, Map<String, Object> data, String user, String request) throws IOException {
        if (request.equals("GET /printers")) {
            List<Object> printers = new ArrayList<>();
            for (Object printer : Json.list(data.get("printers"))) {
                Map<String, Object> info = new LinkedHashMap<>(Json.object(printer));
                info.remove("caps");
                printers.add(info);
            }
            log("printers for " + user + " from device '" + exchange.getRequestHeaders().getFirst("Device")
                    + "' at '" + exchange.getRequestHeaders().getFirst("Ip") + "'");
            return ok(Map.of("code", 0, "message", "", "printerInfos", printers));
        }
        if (request.startsWith("GET /printercaps/")) {
            Map<String, Object> printer = findPrinter(data, request.substring("GET /printercaps/".length()));
            return ok(printer == null ? failure("Unknown printer") : Map.of("code", 0, "caps", printer.get("caps")));
        }
        if (request.equals("POST /file")) {
            return upload(exchange, user);
        }
        if (request.equals("POST /printinfo")) {
            return printInfo(data, user, readBody(exchange));
        }
        if (request.equals("GET /getuserpin")) {
            String hash = mPinHashes.get(user);
            return ok(hash == null ? failure("No PIN stored") : Map.of("code", 0, "pinHash", hash));
        }
        if (request.equals("POST /setuserpin")) {
            String hash = pinHash(user, String.valueOf(readBody(exchange).get("Pin")));
            mPinHashes.put(user, hash);
            return ok(Map.of("code", 0, "pinHash", hash));
        }
        if (request.equals("POST /calcuserpinhash")) {
            return ok(Map.of("code", 0, "pinHash", pinHash(user, String.valueOf(readBody(exchange).get("Pin")))));
        }
        return new Reply(404, null);
    }

    // Accounts ------------------------------------------------------------------------------------

    /** The user is the email claim of the unsigned JWT, and must have a provider of that type. */
    private Reply loginMobile(Map<String, Object> data, Map<String, Object> body) {
        String[] parts = String.valueOf(body.get("IdentityToken")).split("\\.");
        if (parts.length < 2) {
            return new Reply(401, null);
        }
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Map<String, Object> user = findUser(data, (String) Json.object(Json.parse(claims)).get("email"));
        Object cloudType = body.get("CloudType");
        if (user != null && cloudType instanceof Number) {
            for (Object idp : Json.list(user.get("identityProviders"))) {
                Object type = Json.object(idp).get("IdpType");
                if (type instanceof Number && ((Number) type).intValue() == ((Number) cloudType).intValue()) {
                    return ok(issueTokens((String) user.get("name")));
                }
            }
        }
        return new Reply(401, null);
    }

    private Map<String, Object> issueTokens(String user) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        mAccessTokens.put(access, new Session(user, now + mTokenLifetimeMillis));
        mRefreshTokens.put(refresh, user);
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("AccessToken", access);
        tokens.put("TokenType", "bearer");
        tokens.put("ExpiresIn", mTokenLifetimeMillis / 1000);
        tokens.put("UserName", user);
        tokens.put("RefreshToken", refresh);
        tokens.put("Rts", Long.toString(now));
        tokens.put("Issued", java.time.Instant.ofEpochMilli(now).toString());
        tokens.put("Expires", java.time.Instant.ofEpochMilli(now + mTokenLifetimeMillis).toString());
        return tokens;
    }

    private String authorizedUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = exchange.getRequestHeaders().getFirst("UserId");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = mAccessTokens.get(authorization.substring("Bearer ".length()));
        if (session == null || session.expires <= System.currentTimeMillis() || !session.user.equalsIgnoreCase(userId)) {
            return null;
        }
        return session.user;
    }

    private static String pinHash(String user, String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((user.toLowerCase() + ":" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Jobs ----------------------------------------------------------------------------------------

    /** Keeps the multipart form's file part, counts its PDF pages and names it uniquely. */
    private Reply upload(HttpExchange exchange, String user) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (at < 0) {
            return ok(failure("Not a multipart form"));
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = start < 0 ? -1 : indexOf(body, delimiter, start);
        if (end < 0) {
            return ok(failure("No file part"));
        }
        byte[] file = java.util.Arrays.copyOfRange(body, start + 4, end);
        int pages = 0;
        Matcher matcher = PDF_PAGE.matcher(new String(file, StandardCharsets.ISO_8859_1));
        while (matcher.find()) {
            pages++;
        }
        String fileName = UUID.randomUUID() + ".pdf";
        Path path = mSpool.resolve("uploads").resolve(fileName);
        Files.write(path, file);
        mUploads.put(fileName, new Upload(user, path, pages));
        return ok(Map.of("code", 0, "message", "", "fileName", fileName, "pageCount", pages));
    }

    /** Accepts a job for this user's upload on a known printer: its ticket beside its document. */
    private Reply printInfo(Map<String, Object> data, String user, Map<String, Object> info) throws IOException {
        Upload upload = mUploads.get(String.valueOf(info.get("fileName")));
        Map<String, Object> job = Json.object(info.get("printJob"));
        if (upload == null || !upload.user.equals(user)) {
            return ok(failure("Unknown file"));
        }
        if (findPrinter(data, (String) job.get("printerId")) == null) {
            return ok(failure("Unknown printer"));
        }
        String id = "job-" + mJobCount.incrementAndGet();
        Map<String, Object> record = new LinkedHashMap<>(info);
        record.put("user", user);
        record.put("pageCount", upload.pages);
        Files.copy(upload.file, mSpool.resolve(id + ".pdf"));
        Files.writeString(mSpool.resolve(id + ".json"), Json.write(record));
        log(id + ": '" + job.get("title") + "' for " + user + " on " + job.get("printerId") + ", " + upload.pages + " pages");
        return ok(Map.of("code", 0, "message", ""));
    }

    // Helpers -------------------------------------------------------------------------------------

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Map<String, Object> failure(String message) {
        return Map.of("code", -1, "message", message);
    }

    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        return Json.object(Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> findUser(Map<String, Object> data, String name) {
        for (Object user : Json.list(data.get("users"))) {
            if (name != null && name.equalsIgnoreCase((String) Json.object(user).get("name"))) {
                return Json.object(user);
            }
        }
        return null;
    }

    private static Map<String, Object> findPrinter(Map<String, Object> data, String id) {
        for (Object printer : Json.list(data.get("printers"))) {
            if (Json.object(printer).get("id").equals(id)) {
                return Json.object(printer);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A small JSON reader and writer: objects as maps, arrays as lists, numbers as Long or Double. */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.mPos != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("JSON object expected");
            }
            return (Map<String, Object>) value;
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object value) {
            return value instanceof List ? (List<Object>) value : Collections.emptyList();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(item, out);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }

        private Object value() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error("value expected");
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                mPos++;
                if (!consume('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                        skipSpace();
                    } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                mPos++;
                if (!consume(']')) {
                    do {
                        list.add(value());
                        skipSpace();
                    } while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw error("unexpected character");
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (mPos < mText.length() && mText.charAt(mPos) != '"') {
                char c = mText.charAt(mPos++);
                if (c == '\\') {
                    char escaped = mText.charAt(mPos++);
                    if (escaped == 'u') {
                        out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        mPos += 4;
                    } else {
                        out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(escaped)));
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private boolean consume(char c) {
            skipSpace();
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!consume(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + mPos);
        }
    }
}
