package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's REST backend (stubs/, see README): an HTTP server on 127.0.0.1 that
 * serves every path of APIService from the data files in stubs/data (candidates, users, and what
 * each candidate's ID card reads). Changes stay in memory. It encrypts with an AES key of its own,
 * reads uploads from the storage stand-in's bucket folder, and computes the textract and face
 * comparison answers from the request, the uploaded images and the stored data.
 */
public final class IdentifyBackend implements AutoCloseable {

    private static final String PREFIX = "/prod/identify";
    private static final String CANDIDATE = "/irdghr/hiring/v1/candidate";
    /** Face and card pictures at least this similar (0-100) count as the same person. */
    private static final double MATCH = 80;

    private final HttpServer server;
    private final File bucket;
    private final long executionTimeoutMillis;
    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> candidates = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final JsonObject documents;
    private final Map<String, JsonObject> readings = new HashMap<>();
    private final Map<String, Execution> executions = new HashMap<>();
    private final List<JsonObject> emails = new ArrayList<>();
    private final List<String> notices = new ArrayList<>();

    /**
     * @param data folder with candidates.json, users.json and documents.json
     * @param bucket folder the storage stand-in uploads to
     * @param executionTimeoutMillis a comparison not ended within this time is TIMED_OUT
     */
    public IdentifyBackend(File data, File bucket, long executionTimeoutMillis) throws IOException, GeneralSecurityException {
        this.bucket = bucket;
        this.executionTimeoutMillis = executionTimeoutMillis;
        key = KeyGenerator.getInstance("AES").generateKey();
        for (JsonElement candidate : read(new File(data, "candidates.json")).getAsJsonArray()) {
            candidates.put(text(candidate.getAsJsonObject(), "code"), candidate.getAsJsonObject());
        }
        for (JsonElement user : read(new File(data, "users.json")).getAsJsonArray()) {
            users.put(text(user.getAsJsonObject(), "username"), user.getAsJsonObject());
        }
        documents = read(new File(data, "documents.json")).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized JsonObject candidate(String code) {
        return candidates.get(code);
    }

    public synchronized List<JsonObject> emails() {
        return new ArrayList<>(emails);
    }

    /** Document numbers whose failed password reset was reported. */
    public synchronized List<String> notices() {
        return new ArrayList<>(notices);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = bodyText.isEmpty() ? new JsonObject() : JsonParser.parseString(bodyText).getAsJsonObject();
            boolean token = present(exchange, "Authorization");
            boolean apiKey = present(exchange, "x-api-key");
            if (path.startsWith(PREFIX + "/users/")) {
                reply = apiKey ? user(method, path.substring((PREFIX + "/users/").length())) : Reply.message(403, "Forbidden");
            } else if (path.equals(PREFIX + "/core/encryption")) {
                reply = encryption(body);
            } else if (!token) {
                reply = Reply.message(401, "Unauthorized");
            } else if (path.equals(PREFIX + "/intercorp/proxy-server")) {
                reply = proxy(body);
            } else if (path.equals(PREFIX + "/core/send-email/")) {
                emails.add(body);
                reply = Reply.message(200, "Correo enviado");
            } else if (path.equals(PREFIX + "/core/textract")) {
                reply = textract(body);
            } else if (path.equals(PREFIX + "/core/start-execution")) {
                String arn = "arn:identify:execution:" + UUID.randomUUID();
                executions.put(arn, new Execution(body));
                JsonObject answer = new JsonObject();
                answer.addProperty("executionArn", arn);
                reply = Reply.json(200, answer);
            } else if (path.equals(PREFIX + "/core/describe-execution")) {
                reply = describe(text(body, "executionArn"));
            } else {
                reply = Reply.message(404, "Not found");
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            reply = Reply.message(400, "Invalid request: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply encryption(JsonObject body) throws GeneralSecurityException {
        String operation = text(body, "operation");
        String data = text(body, "data");
        return Reply.text(200, operation.equals("decrypt") ? decrypt(data) : encrypt(data));
    }

    /** The candidate service behind the proxy; method and intercorpPath tell the calls apart. */
    private Reply proxy(JsonObject body) throws GeneralSecurityException {
        String method = text(body, "method").toUpperCase();
        String path = text(body, "intercorpPath");
        if (method.equals("GET") && path.startsWith(CANDIDATE + "/company/")) {
            return listed("companyCode", path.substring((CANDIDATE + "/company/").length()));
        }
        if (method.equals("GET") && path.startsWith(CANDIDATE + "/location/")) {
            return listed("location", path.substring((CANDIDATE + "/location/").length()));
        }
        if (!path.equals(CANDIDATE) || !(method.equals("PUT") || method.equals("PATCH"))) {
            return Reply.message(404, "Not found");
        }
        JsonObject candidate = candidates.get(text(body, "code"));
        if (candidate == null) {
            return Reply.message(404, "Candidato no encontrado");
        }
        if (method.equals("PUT")) {
            candidate.addProperty("status", "REJECTED");
            candidate.addProperty("obs", text(body, "obs"));
            return Reply.text(200, "Candidato rechazado");
        }
        List<String> updated = new ArrayList<>();
        for (String field : new String[]{"names", "paternalSurname", "maternalSurname", "dateOfBirth"}) {
            if (body.has(field) && !text(body, field).isEmpty()) {
                candidate.addProperty(field, text(body, field));
                updated.add(field);
            }
        }
        return Reply.text(200, updated.isEmpty() ? "No se actualizó ningún dato"
                : "Datos del candidato actualizados: " + String.join(", ", updated));
    }

    /** Candidates still waiting to be identified whose field equals value, encrypted. */
    private Reply listed(String field, String value) throws GeneralSecurityException {
        JsonArray list = new JsonArray();
        for (JsonObject candidate : candidates.values()) {
            if (text(candidate, field).equals(value) && text(candidate, "status").equals("PENDING")) {
                list.add(candidate);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("data", encrypt(list.toString()));
        return Reply.json(200, answer);
    }

    private Reply user(String method, String documento) throws GeneralSecurityException {
        JsonObject user = users.get(documento);
        if (user == null) {
            return Reply.message(404, "Usuario no encontrado");
        }
        if (method.equals("PATCH")) {
            notices.add(documento);
            return Reply.message(200, "Notificación registrada");
        }
        JsonObject attributes = user.getAsJsonObject("attributes");
        JsonObject record = new JsonObject();
        record.addProperty("identityNumber", documento);
        record.addProperty("name", text(attributes, "name"));
        record.addProperty("email", text(attributes, "email"));
        record.addProperty("status", text(user, "status"));
        return Reply.text(200, encrypt(record.toString()));
    }

    /**
     * Reads the uploaded card: what the candidate's card says in documents.json. Each reading
     * uses one of the candidate's attempts.
     */
    private Reply textract(JsonObject body) {
        JsonObject candidate = candidates.get(text(body, "code"));
        if (candidate == null) {
            return Reply.message(400, "Candidato no encontrado");
        }
        if (!new File(bucket, text(body, "person-id-card")).isFile()) {
            return Reply.message(400, "No se encontró la imagen del documento");
        }
        int attempt = Integer.parseInt(text(candidate, "attempt"));
        if (attempt >= Integer.parseInt(text(candidate, "maxAttempt"))) {
            return Reply.message(400, "El candidato superó el número máximo de intentos");
        }
        JsonObject reading = documents.has(text(candidate, "nationalId"))
                ? documents.getAsJsonObject(text(candidate, "nationalId")) : unreadable();
        String id = UUID.randomUUID().toString();
        readings.put(id, reading);
        candidate.addProperty("attempt", String.valueOf(attempt + 1));
        JsonObject answer = new JsonObject();
        answer.add("analysisIR", reading);
        answer.addProperty("id", id);
        answer.addProperty("attempt", text(candidate, "attempt"));
        return Reply.json(200, answer);
    }

    private static JsonObject unreadable() {
        JsonObject reading = new JsonObject();
        for (String field : new String[]{"names", "paternalSurname", "maternalSurname", "nationalId", "dateOfBirth"}) {
            reading.addProperty(field, "");
        }
        return reading;
    }

    /** The first look at an execution finds it RUNNING; the next ones find how it ended. */
    private Reply describe(String arn) {
        Execution execution = executions.get(arn);
        if (execution == null) {
            return Reply.message(404, "Ejecución no encontrada");
        }
        JsonObject message = new JsonObject();
        if (execution.status == null && execution.described++ > 0) {
            finish(execution);
        }
        message.addProperty("status", execution.status == null ? "RUNNING" : execution.status);
        if (execution.output != null) {
            message.addProperty("output", execution.output.toString());
        }
        JsonObject answer = new JsonObject();
        answer.add("message", message);
        return Reply.json(200, answer);
    }

    private void finish(Execution execution) {
        JsonObject input = execution.input;
        JsonObject candidate = candidates.get(text(input, "code"));
        if (candidate == null) {
            execution.status = "FAILED";
        } else if (text(candidate, "status").equals("REJECTED")) {
            execution.status = "ABORTED";
        } else if (System.currentTimeMillis() - execution.started > executionTimeoutMillis) {
            execution.status = "TIMED_OUT";
        } else if (!text(candidate, "identityType").equalsIgnoreCase("NATIONAL")) {
            execution.status = "SUCCEEDED";
            execution.output = output(candidate, "200", "Candidato procesado");
            candidate.addProperty("status", "VALIDATED");
        } else {
            compare(execution, candidate);
        }
    }

    /** A national candidate: the face against the card's picture, then the card's data against the candidate. */
    private void compare(Execution execution, JsonObject candidate) {
        JsonObject reading = readings.get(text(execution.input, "id"));
        double similarity = similarity(text(execution.input, "person-id-card"), text(execution.input, "person-face"));
        if (reading == null || similarity < 0) {
            execution.status = "FAILED";
            return;
        }
        execution.status = "SUCCEEDED";
        if (similarity < MATCH) {
            boolean left = Integer.parseInt(text(candidate, "attempt")) < Integer.parseInt(text(candidate, "maxAttempt"));
            execution.output = left ? output(candidate, "201", "El rostro no coincide con el documento")
                    : output(candidate, "409", "El rostro no coincide con el documento y no quedan intentos");
        } else if (!text(reading, "nationalId").equals(text(candidate, "nationalId"))) {
            execution.output = output(candidate, "406", "El documento no corresponde al candidato");
        } else {
            boolean same = true;
            for (String field : new String[]{"names", "paternalSurname", "maternalSurname", "dateOfBirth"}) {
                same &= text(reading, field).equalsIgnoreCase(text(candidate, field));
            }
            execution.output = same ? output(candidate, "200", "Identidad validada")
                    : output(candidate, "202", "Identidad validada; los datos del documento difieren");
            execution.output.addProperty("analysis", reading.toString().replace('"', '\''));
            candidate.addProperty("status", "VALIDATED");
        }
        execution.output.addProperty("similarity", String.format("%.1f", similarity));
    }

    private static JsonObject output(JsonObject candidate, String statusCode, String statusMessage) {
        JsonObject output = new JsonObject();
        output.addProperty("dni", text(candidate, "nationalId"));
        output.addProperty("statusCode", statusCode);
        output.addProperty("statusMessage", statusMessage);
        output.addProperty("attempt", text(candidate, "attempt"));
        return output;
    }

    /** 0-100 from the mean grey-level difference of both pictures at 16x16, or -1 if one can't be read. */
    private double similarity(String first, String second) {
        int[] a = grey(first), b = grey(second);
        if (a == null || b == null) {
            return -1;
        }
        double difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        return 100 * (1 - difference / a.length / 255);
    }

    private int[] grey(String object) {
        try {
            BufferedImage image = ImageIO.read(new File(bucket, object));
            if (image == null) {
                return null;
            }
            BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, 16, 16, null);
            graphics.dispose();
            return small.getRaster().getPixels(0, 0, 16, 16, (int[]) null);
        } catch (IOException e) {
            return null;
        }
    }

    private String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getMimeEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    private String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] all = Base64.getMimeDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    private static boolean present(HttpExchange exchange, String header) {
        String value = exchange.getRequestHeaders().getFirst(header);
        return value != null && !value.isEmpty();
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static final class Execution {
        final JsonObject input;
        final long started = System.currentTimeMillis();
        int described;
        String status;
        JsonObject output;

        Execution(JsonObject input) {
            this.input = input;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType, body;

        private Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String body) {
            return new Reply(status, "text/plain; charset=utf-8", body);
        }

        static Reply json(int status, JsonObject body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString());
        }

        static Reply message(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            return json(status, body);
        }
    }
}
