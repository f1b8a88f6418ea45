/*
 * Stands in for the management server the agent enrolls with and checks in to (the
 * /mdm/api/v1/... web services). It is not that server: a small HTTP server on a loopback port
 * that answers the requests the agent makes, from the files beside it:
 *   eula.html      the license agreement shown before enrollment
 *   accounts.txt   one "login password" a line; the login is an email, or a domain and a
 *                  user joined by a backslash
 *   policies.json  the policies every device gets; edit it, the next check-in fetches it
 *   packages/      the packages that software policies name, served at /packages/<name>
 * and keeps what devices send under <received>/devices/<uuid>/ (enrollment, properties,
 * task statuses, unlock token status), where its user can read it.
 *
 * Start: java server.ManagementServer [port [dataDir [receivedDir]]]
 *        (defaults 8080, stubs/server, target/standin-server)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A single handler picks an action from the request method and path, then answers through reply,
 * which returns the status so the handler can log it. Enrollment writes enrollment.json into the
 * device's folder, and every later device call (properties, policies, task statuses, unlock token
 * status) first checks that this file exists, so a device must enroll before anything else is
 * accepted. Unenrolling renames that file, which cuts the device off again and removes it from the
 * conflict check. Errors go out as JSON carrying errorCode and messages, and any exception becomes
 * a 500 reply.
 */
public class ManagementServer {
    /**
     * Prefix shared by every agent route; package downloads under /packages/ sit outside it.
     */
    private static final String API = "/mdm/api/v1";

    private final File dataDir;
    private final File devicesDir;
    private final HttpServer server;
    /**
     * Pretty printing applies both to the files kept per device and to the response bodies.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final SecureRandom random = new SecureRandom();

    public ManagementServer(int port, File dataDir, File receivedDir) throws IOException {
        this.dataDir = dataDir;
        this.devicesDir = new File(receivedDir, "devices");
        // Bound to the loopback address only, so other machines cannot reach it; a backlog of 0
        // leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for "/" sends every path to handle, which does all routing itself.
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        // A port argument that is not a number throws NumberFormatException before anything
        // starts.
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File((args.length > 1) ? args[1] : "stubs/server");
        File receivedDir = new File((args.length > 2) ? args[2] : "target/standin-server");
        ManagementServer standIn = new ManagementServer(port, dataDir, receivedDir);
        standIn.start();
        System.out.println("Management server stand-in on http://127.0.0.1:" + standIn.getPort()
                + ", data from " + dataDir.getAbsolutePath() + ", received data in " + standIn.devicesDir.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        // The bound port, which differs from the requested one when port 0 asked the system to
        // pick a free one.
        return server.getAddress().getPort();
    }

    /** Where the data a device sent is kept. */
    public File deviceDir(String uuid) {
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a/b" and "a:b" both map to the folder "a_b".
        return new File(devicesDir, uuid.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            // The body is read in full before routing, even for GET requests that never use it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Fixed routes match the path exactly; routes ending in a device uuid match by prefix
            // and take the uuid from the last segment.
            if (method.equals("GET") && path.equals(API + "/enroll/eula")) {
                status = reply(exchange, 200, "text/html; charset=utf-8", read("eula.html"));
            } else if (method.equals("POST") && path.equals(API + "/enroll/AndroidEnroll")) {
                // A body that is not a JSON object throws here, and the catch below turns that
                // into a 500.
                status = enroll(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (method.equals("POST") && path.equals(API + "/enroll/AndroidUnenrollStandard")) {
                status = unenrollStandard(exchange, JsonParser.parseString(body).getAsJsonObject());
            } else if (method.equals("POST") && path.startsWith(API + "/properties/AndroidProperties/")) {
                status = properties(exchange, lastSegment(path), body);
            } else if (method.equals("POST") && path.equals(API + "/properties/AndroidUnlockTokenStatus")) {
                JsonObject report = JsonParser.parseString(body).getAsJsonObject();
                // This route takes the uuid from the JSON body, not from the path.
                status = keep(exchange, string(report, "uuid"), "unlock-token-status.json", report);
            } else if (method.equals("GET") && path.startsWith(API + "/policies/AndroidPolicies/")) {
                // Every enrolled device gets the same policies.json, read fresh on each request.
                status = isEnrolled(lastSegment(path))
                        ? reply(exchange, 200, "application/json", read("policies.json"))
                        : error(exchange, 404, 0, "Unknown device " + lastSegment(path));
            } else if (method.equals("PUT") && path.startsWith(API + "/policies/AndroidPolicies/")) {
                status = taskStatus(exchange, lastSegment(path), JsonParser.parseString(body).getAsJsonObject());
            } else if (method.equals("GET") && path.startsWith("/packages/")
                    && new File(dataDir, "packages/" + lastSegment(path)).isFile()) {
                // the software policies' packages, from the packages folder
                status = reply(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(new File(dataDir, "packages/" + lastSegment(path)).toPath()));
            } else {
                // Also reached when a /packages/ name has no matching file.
                status = error(exchange, 404, 0, "No such resource: " + method + " " + path);
            }
        } catch (Exception e) {
            // Covers malformed JSON, missing data files and keytool failures; the exception text
            // becomes the message.
            status = error(exchange, 500, 0, String.valueOf(e));
        }
        System.out.println(method + " " + path + " -> " + status);
    }

    /**
     * A known account with its password gets a new identity certificate; a device of another
     * agent type already enrolled with the same Wi-Fi address gets a conflict (171) with the
     * uuid and token that unenroll it.
     */
    private int enroll(HttpExchange exchange, JsonObject request) throws Exception {
        // A non-empty email wins; otherwise the domain login such as "corp\alice" is used.
        String login = string(request, "email").isEmpty() ? string(request, "domainUsername") : string(request, "email");
        String password = accountPassword(login);
        // An unknown login (null) and a wrong password get the same 401 with error code 131.
        if (password == null || !password.equals(string(request, "password"))) {
            return error(exchange, 401, 131, "Unknown account or wrong password for " + login);
        }
        String uuid = string(request, "uuid");
        // The uuid is required because it names the folder where the enrollment is kept.
        if (uuid.isEmpty()) {
            return error(exchange, 400, 0, "No device uuid");
        }
        // Runs before this device's own enrollment is written, and a device matches only when its
        // agent type differs, so re-enrolling the same agent never conflicts with itself.
        JsonObject other = enrolledWithOtherAgent(request);
        if (other != null) {
            JsonObject conflict = errorBody(171, "Another agent is enrolled on this device");
            JsonObject detail = new JsonObject();
            detail.addProperty("uuid", string(other, "uuid"));
            // A fresh token on every conflict replaces any token handed out earlier.
            detail.addProperty("token", newSecret());
            conflict.add("responseDetail", detail);
            other.addProperty("unenrollToken", string(detail, "token"));
            // The token is saved into the other device's enrollment, where unenrollStandard checks
            // it.
            write(string(other, "uuid"), "enrollment.json", other);
            // The enrolling device is not recorded; it must retry after the other agent unenrolls.
            return reply(exchange, 409, "application/json", gson.toJson(conflict));
        }

        String certificatePassword = newSecret();
        byte[] certificate = newIdentityCertificate(uuid, certificatePassword);
        // The account password is dropped before the request is kept on disk.
        request.remove("password");
        // This file is what isEnrolled looks for; re-enrolling overwrites it.
        write(uuid, "enrollment.json", request);

        JsonObject policies = JsonParser.parseString(read("policies.json")).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.addProperty("identityCertificateData", Base64.getEncoder().encodeToString(certificate));
        response.addProperty("identityCertificatePassword", certificatePassword);
        // Sent as strings: "true" or "false", and the delay as text, "0" when policies.json lacks
        // it.
        response.addProperty("androidForWorkRequired", String.valueOf(bool(policies, "androidForWorkRequired")));
        response.addProperty("androidForWorkResponseDelayMinutes", String.valueOf(policies.has("androidForWorkResponseDelayMinutes") ? policies.get("androidForWorkResponseDelayMinutes").getAsInt() : 0));
        response.addProperty("googleProjectId", string(policies, "googleProjectId"));
        return reply(exchange, 200, "application/json", gson.toJson(response));
    }

    private int unenrollStandard(HttpExchange exchange, JsonObject request) throws IOException {
        String uuid = string(request, "uuid");
        File enrollment = new File(deviceDir(uuid), "enrollment.json");
        // A missing uuid and an unknown device both get 404.
        if (uuid.isEmpty() || !enrollment.isFile()) {
            return error(exchange, 404, 0, "Unknown device " + uuid);
        }
        JsonObject enrolled = JsonParser.parseString(Files.readString(enrollment.toPath())).getAsJsonObject();
        String token = string(enrolled, "unenrollToken");
        // An empty stored token always refuses, so only a device that another enrollment
        // conflicted with can be unenrolled this way.
        if (token.isEmpty() || !token.equals(string(request, "token"))) {
            return error(exchange, 401, 131, "Wrong unenroll token for " + uuid);
        }
        // Renaming keeps the data but makes isEnrolled false and hides the device from
        // enrolledWithOtherAgent, so the conflicting enrollment can then go through.
        Files.move(enrollment.toPath(), new File(deviceDir(uuid), "unenrolled.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return reply(exchange, 200, "application/json", "\"Success\"");
    }

    /**
     * Keeps the inventory; answers "Success", or the work-profile upgrade request when
     * policies.json asks for it.
     */
    private int properties(HttpExchange exchange, String uuid, String body) throws IOException {
        if (!isEnrolled(uuid)) {
            return error(exchange, 404, 0, "Unknown device " + uuid);
        }
        // The body is parsed before anything is written, so malformed JSON leaves the earlier
        // properties file in place.
        write(uuid, "properties.json", JsonParser.parseString(body));
        JsonObject policies = JsonParser.parseString(read("policies.json")).getAsJsonObject();
        // False when the key is missing or JSON null.
        if (!bool(policies, "androidForWorkRequired")) {
            return reply(exchange, 200, "application/json", "\"Success\"");
        }
        JsonObject response = new JsonObject();
        // A JSON boolean here, while enroll sends the same flag as the string "true".
        response.addProperty("androidForWorkRequired", true);
        // When policies.json has no delay, this field becomes JSON null rather than the 0 that
        // enroll sends.
        response.add("androidForWorkResponseDelayMinutes", policies.get("androidForWorkResponseDelayMinutes"));
        return reply(exchange, 200, "application/json", gson.toJson(response));
    }

    /**
     * Keeps the latest status of each task: 2 succeeded, 3 failed.
     */
    private int taskStatus(HttpExchange exchange, String uuid, JsonObject update) throws IOException {
        if (!isEnrolled(uuid)) {
            return error(exchange, 404, 0, "Unknown device " + uuid);
        }
        File file = new File(deviceDir(uuid), "task-statuses.json");
        // Merges with the statuses kept so far, so tasks absent from this update keep their last
        // value.
        JsonObject statuses = file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        // A comma-separated list: "12, 15" stores the same taskStatus under "12" and "15",
        // replacing any earlier value for those ids.
        for (String taskId : string(update, "taskIdList").split(",")) {
            statuses.add(taskId.trim(), update.get("taskStatus"));
        }
        write(uuid, "task-statuses.json", statuses);
        return reply(exchange, 200, "application/json", "\"Success\"");
    }

    private int keep(HttpExchange exchange, String uuid, String name, JsonElement data) throws IOException {
        if (!isEnrolled(uuid)) {
            return error(exchange, 404, 0, "Unknown device " + uuid);
        }
        write(uuid, name, data);
        return reply(exchange, 200, "application/json", "\"Success\"");
    }

    private JsonObject enrolledWithOtherAgent(JsonObject request) throws IOException {
        String mac = string(request, "macAddress");
        // Null until the first write creates the devices folder.
        File[] devices = devicesDir.listFiles();
        // Without a Wi-Fi address no conflict is checked.
        if (mac.isEmpty() || devices == null) return null;
        for (File device : devices) {
            File enrollment = new File(device, "enrollment.json");
            if (!enrollment.isFile()) continue;
            JsonObject enrolled = JsonParser.parseString(Files.readString(enrollment.toPath())).getAsJsonObject();
            // Addresses compare ignoring case; agent types compare exactly, with a missing type
            // counting as "".
            if (mac.equalsIgnoreCase(string(enrolled, "macAddress"))
                    && !string(enrolled, "agentType").equals(string(request, "agentType"))) {
                // The first match in folder-listing order is returned.
                return enrolled;
            }
        }
        return null;
    }

    private boolean isEnrolled(String uuid) {
        return !uuid.isEmpty() && new File(deviceDir(uuid), "enrollment.json").isFile();
    }

    private String accountPassword(String login) throws IOException {
        // Read on each call, so edits to accounts.txt apply to the next enrollment without a
        // restart.
        List<String> lines = Files.readAllLines(new File(dataDir, "accounts.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] account = line.split("\\s+", 2);
            // The first matching line wins; the login compares ignoring case, the password
            // exactly.
            if (account.length == 2 && account[0].equalsIgnoreCase(login)) return account[1];
        }
        return null;
    }

    /**
     * A password-protected PKCS12 store with a new key pair and self-signed certificate for the
     * device, made by the JDK's keytool.
     */
    private byte[] newIdentityCertificate(String uuid, String password) throws Exception {
        File store = File.createTempFile("identity", ".p12");
        // Only the unique name is wanted; keytool refuses to use an existing empty file as a
        // keystore.
        store.delete();
        try {
            // Uses the keytool of the running JDK; the uuid is cut down to letters, digits and
            // hyphens so it cannot break the distinguished name.
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + uuid.replaceAll("[^A-Za-z0-9-]", "") + ", O=Management server stand-in",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            // Output is drained before waiting so keytool cannot block on a full pipe; stderr is
            // merged into this one stream.
            byte[] output = keytool.getInputStream().readAllBytes();
            // Taking longer than 60 seconds counts as failure just like a nonzero exit.
            if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
            return Files.readAllBytes(store.toPath());
        } finally {
            // The store is removed whether or not keytool succeeded.
            store.delete();
        }
    }

    private String newSecret() {
        // 12 random bytes encode to 16 URL-safe characters, needing no padding because 12 is a
        // multiple of 3.
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void write(String uuid, String name, JsonElement data) throws IOException {
        File dir = deviceDir(uuid);
        // Creates the devices folder and the device folder on first use.
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), gson.toJson(data));
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(dataDir, name).toPath());
    }

    private static String lastSegment(String path) {
        // With no slash, lastIndexOf gives -1, so the whole string is returned; a trailing slash
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Missing keys and JSON null both read as ""; a number reads as its text.
        return (value == null || value.isJsonNull()) ? "" : value.getAsString();
    }

    private static boolean bool(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private JsonObject errorBody(int errorCode, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", errorCode);
        error.addProperty("userMessage", message);
        error.addProperty("developerMessage", message);
        error.addProperty("moreInfo", "");
        return error;
    }

    private int error(HttpExchange exchange, int status, int errorCode, String message) throws IOException {
        return reply(exchange, status, "application/json", gson.toJson(errorBody(errorCode, message)));
    }

    private static int reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        return reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact length is declared before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        return status;
    }
}
