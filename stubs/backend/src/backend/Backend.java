// Stand-in for the app's backend, which can't be had here: an HTTP server on this machine that does
// the backend's work from a data file (stubs/backend/data.json), and an SSH endpoint (Apache MINA
// sshd) that takes the credentials of the magic items.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    public final HttpServer http;
    private final SshServer ssh = SshServer.setUpDefaultServer();
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static JsonObject read(String dataFile) throws IOException {
        return JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
    }

    /**
     * Starts the HTTP server on port (0: any free one) and the SSH endpoint on the data's ssh_port.
     */
    public Backend(JsonObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        JsonElement address = new JsonPrimitive(address());
        answer("/api/base_url", body -> object("server", address));
        answer("/api/base_url_fallback", body -> object("server", address));
        answer("/api/version", body -> object("applicationVersionData", data.get("version")));
        answer("/api/options", body -> object("data", object("system_settings", data.get("options"))));
        answer("/api/login", body -> body.equals(data.get("credentials")) ? object("data", object("token", newToken())) : null);
        answer("/api/servers", body -> known(body) ? object("dataEncrypted", encrypt(object("items", data.get("servers")))) : null);
        answer("/api/notifications", body -> known(body) ? object("data", object("items", data.get("notifications"))) : null);
        answer("/api/magic", body -> known(body) ? object("dataEncrypted", encrypt(data.get("magic"))) : null);
        http.start();
        ssh.setHost("127.0.0.1");
        ssh.setPort(data.get("ssh_port").getAsInt());
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((username, password, session) -> {
            for (JsonElement item : data.getAsJsonObject("magic").getAsJsonArray("items")) {
                JsonObject server = item.getAsJsonObject();
                if (server.get("username").getAsString().equals(username) && server.get("password").getAsString().equals(password))
                    return true;
            }
            return false;
        });
        ssh.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        http.stop(0);
        ssh.stop(true);
    }

    /**
     * Answers POSTs and GETs on path with work's JSON, or with 401 where work gives null.
     */
    private void answer(String path, Function<JsonObject, JsonElement> work) {
        http.createContext(path, exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement answer = work.apply(request.isEmpty() ? new JsonObject() : JsonParser.parseString(request).getAsJsonObject());
            if (answer == null) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private JsonElement newToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new JsonPrimitive(token);
    }

    private boolean known(JsonObject request) {
        return request.has("token") && tokens.contains(request.get("token").getAsString());
    }

    /**
     * Base64 of a random 16-byte IV and the AES-256-CBC cipher text of json under the app's key.
     */
    private JsonElement encrypt(JsonElement json) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = data.get("aes_key").getAsString().getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            byte[] payload = new byte[16 + cipherText.length];
            System.arraycopy(iv, 0, payload, 0, 16);
            System.arraycopy(cipherText, 0, payload, 16, cipherText.length);
            return new JsonPrimitive(Base64.getEncoder().encodeToString(payload));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
