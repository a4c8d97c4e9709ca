// Stand-in for the app's backend servers (api.example, backend.example, api.connect.example,
// service.example, faq.service.example, sms-gateway.example, reports.example), for tests and
// local runs. It is not the real backend: it answers from data.json and from what the app sent,
// and keeps everything it receives in memory; GET /_state shows it, POST /_reset clears it.
//
// Run:  java -cp <org.json jar> stubs/backend/Backend.java <keystore.jks> <storepass> <data.json>
// It listens with HTTPS on 127.0.0.1:443 (-Dbackend.port=N for another port). Clients reach it by
// name with -Djdk.net.hosts.file=stubs/backend/hosts and trust the keystore's certificate.
// Routes match the end of the path, whatever the host: see the routes map in the constructor.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    /** One request. args holds the path segments that matched the '*'s of the route. */
    record Req(String method, String host, String path, List<String> args, String contentType, JSONObject json) {
        /** A body field as trimmed text; "" when missing or null. Numbers come back as text. */
        String str(String key) {
            Object v = json.opt(key);
            return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
        }

        /** What gets stored: the body as sent, plus where and when it came in. */
        JSONObject record() {
            JSONObject r = new JSONObject(json.toMap());
            return r.put("_host", host).put("_path", path).put("_at", Instant.now().toString());
        }
    }

    record Reply(int status, Object body) {}

    interface Handler { Reply handle(Req req); }

    private final JSONObject data;
    /** "METHOD path/suffix" -> handler; '*' in the suffix matches one segment, '*' as method any. */
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    // In-memory state, shown by GET /_state.
    private JSONObject profiles, tokens;                 // by phone number
    private JSONObject verifications, registered;        // by phone number
    private JSONObject inbox;                            // by phone number: messages for its device
    private JSONArray questions, surveys, logs, acra;    // in arrival order
    private int lastQuestionId, lastCaseId;

    Backend(JSONObject data) {
        this.data = data;
        reset();
        routes.put("POST registerNewUserReq", this::registerNewUser);
        routes.put("POST departmentReq", this::departments);
        routes.put("POST registrationToken", this::registrationToken);
        routes.put("POST question", this::question);
        routes.put("POST surveyReq", this::survey);
        routes.put("GET faq/*/*", this::faq);
        routes.put("POST rapidpro/sms/infobipdr.php", r -> stored(logs, r));
        routes.put("* acra", r -> stored(acra, r));   // ACRA posts (or puts) form or JSON data
        routes.put("POST syncInboxReq", this::syncInbox);
        routes.put("POST _answer", this::answer);
        routes.put("GET _state", r -> ok(new JSONObject(state().toString())));   // a snapshot
        routes.put("POST _reset", r -> { reset(); return ok(done("state cleared")); });
        routes.put("POST newsletterReq", this::newsletter);
        routes.put("POST verificationCodeReq", this::verificationCode);
        routes.put("POST registrationPhoneReq", this::registrationPhone);
    }

    private void reset() {
        profiles = new JSONObject();
        tokens = new JSONObject();
        questions = new JSONArray();
        surveys = new JSONArray();
        logs = new JSONArray();
        acra = new JSONArray();
        verifications = new JSONObject();
        registered = new JSONObject();
        inbox = new JSONObject(data.has("inbox") ? data.getJSONObject("inbox").toString() : "{}");
        lastQuestionId = 1000;
        lastCaseId = 5000;
    }

    private JSONObject state() {
        return new JSONObject().put("profiles", profiles).put("tokens", tokens).put("questions", questions)
                .put("surveys", surveys).put("logs", logs).put("acra", acra).put("inbox", inbox)
                .put("verifications", verifications).put("registered", registered);
    }

    // ---- handlers -------------------------------------------------------------------------

    /** Welcome, InboxActivity, Registration: {phone, department, birthday, gender, factoryIDNumber, factoryID, from}. */
    private Reply registerNewUser(Req r) {
        String phone = r.str("phone"), factory = r.str("factoryID");
        if (phone.isEmpty()) return error(400, "phone is required");
        if (factory(factory) == null) return error(404, "unknown factory code: " + factory);
        JSONObject profile = r.record();
        profiles.put(phone, profile);
        return ok(done("profile stored").put("data", new JSONObject(r.json().toMap())));
    }

    /** SplashActivity: {factoryCode, from} -> data.msgData.departments (array of names; none for FAC003). */
    private Reply departments(Req r) {
        String code = r.str("factoryCode");
        JSONObject f = factory(code);
        if (f == null) return error(404, "unknown factory code: " + code);
        JSONObject msgData = new JSONObject().put("factoryCode", code).put("factoryName", f.getString("name"))
                .put("departments", f.optJSONArray("departments"));
        return ok(done("departments").put("data", new JSONObject().put("msgData", msgData)));
    }

    /** SplashActivity: {from, factoryCode, phone_number, registration_token, channel_id}. */
    private Reply registrationToken(Req r) {
        String phone = r.str("phone_number"), token = r.str("registration_token"), factory = r.str("factoryCode");
        if (token.isEmpty()) token = r.str("from");
        if (phone.isEmpty() || token.isEmpty()) return error(400, "phone_number and registration_token are required");
        if (factory(factory) == null) return error(404, "unknown factory code: " + factory);
        tokens.put(phone, r.record());
        return ok(done("token stored").put("data", new JSONObject().put("phone_number", phone).put("registration_token", token)));
    }

    /**
     * MessageUtil, ConnectivityService, QuestionDetail, GrievanceDetail: a new question
     * ("question") or grievance ("description"), or a reply in a case (case_id, parent_id).
     * Answers a new question_id; a message without a case_id (or "0") opens a new case.
     */
    private Reply question(Req r) {
        String type = r.str("type"), factory = r.str("factory");
        String text = r.str("question").isEmpty() ? r.str("description") : r.str("question");
        if (!type.equals("question") && !type.equals("grievance")) return error(400, "type must be question or grievance");
        if (text.isEmpty()) return error(400, "question (or description) is required");
        if (factory(factory) == null) return error(404, "unknown factory code: " + factory);
        String caseId = r.str("case_id");
        boolean newCase = caseId.isEmpty() || caseId.equals("0");
        if (newCase) caseId = String.valueOf(++lastCaseId);
        String questionId = String.valueOf(++lastQuestionId);
        questions.put(r.record().put("_question_id", questionId).put("_case_id", caseId).put("_new_case", newCase));
        return ok(done(type + " stored").put("question_id", questionId).put("case_id", caseId).put("type", type));
    }

    /** QuestionDetail, GrievanceDetail: {case_id, score ("1".."5"), factory_code, from}. */
    private Reply survey(Req r) {
        String caseId = r.str("case_id"), factory = r.str("factory_code");
        int score;
        try { score = Integer.parseInt(r.str("score")); } catch (NumberFormatException e) { score = 0; }
        if (caseId.isEmpty()) return error(400, "case_id is required");
        if (score < 1 || score > 5) return error(400, "score must be 1 to 5");
        if (factory(factory) == null) return error(404, "unknown factory code: " + factory);
        surveys.put(r.record());
        return ok(done("survey stored").put("data", new JSONObject().put("case_id", caseId).put("score", score)));
    }

    /** FactoryFAQ: GET faq/{factory}/{lang} -> [{question, answer, inserted_date}, ...]. */
    private Reply faq(Req r) {
        String code = r.args().get(0), lang = r.args().get(1);
        JSONObject f = factory(code);
        if (f == null) return error(404, "unknown factory code: " + code);
        JSONArray items = f.getJSONObject("faq").optJSONArray(lang);
        if (items == null) return error(404, "no FAQ in language: " + lang);
        return new Reply(200, items);
    }

    /** NewsService: {newsletterID} -> data {newsletterID, title, content, attachment_uri, shortURL} of that news item. */
    private Reply newsletter(Req r) {
        String id = r.str("newsletterID");
        for (Object o : data.getJSONArray("news")) {
            JSONObject n = (JSONObject) o;
            if (n.get("id").toString().equals(id)) {
                JSONObject item = new JSONObject().put("newsletterID", id).put("title", n.getString("title"))
                        .put("content", n.getString("content")).put("attachment_uri", n.getString("attachment_uri"))
                        .put("shortURL", n.getString("shortURL"));
                return ok(done("newsletter").put("data", item));
            }
        }
        return error(404, "unknown newsletter: " + id);
    }

    /**
     * SyncInbox: {lastMessageID, fromMe, contactfrom} -> data: the messages kept for that phone
     * number whose message_id is above lastMessageID, in the order they came, each in the form of
     * a push's "message" entry (see the README).
     */
    private Reply syncInbox(Req r) {
        long last;
        try { last = Long.parseLong(r.str("lastMessageID")); } catch (NumberFormatException e) { last = 0; }
        JSONArray kept = inbox.optJSONArray(r.str("contactfrom")), newer = new JSONArray();
        for (int i = 0; kept != null && i < kept.length(); i++) {
            if (kept.getJSONObject(i).getLong("message_id") > last) newer.put(kept.getJSONObject(i));
        }
        return ok(done(newer.length() + " messages").put("data", newer));
    }

    /**
     * The factory's side: {question_id, message, case_status} answers a question or grievance
     * the app sent (9 closes its case). The answer gets the next message id and is kept for the
     * sender's phone number until a sync asks for it; the reply is that answer, as pushed.
     */
    private Reply answer(Req r) {
        String questionId = r.str("question_id"), text = r.str("message"), status = r.str("case_status");
        if (text.isEmpty() || status.isEmpty()) return error(400, "message and case_status are required");
        JSONObject q = null;
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("_question_id").equals(questionId)) q = questions.getJSONObject(i);
        }
        if (q == null) return error(404, "unknown question_id: " + questionId);
        JSONObject message = new JSONObject().put("type", q.getString("type"))
                .put("message_id", String.valueOf(++lastQuestionId)).put("question_id", questionId)
                .put("case_id", q.getString("_case_id")).put("case_status", status).put("message", text)
                .put("datetime", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")))
                .put("from_me", 0);
        String phone = q.optString("contactfrom").trim();
        if (!inbox.has(phone)) inbox.put(phone, new JSONArray());
        inbox.getJSONArray(phone).put(message);
        return ok(done("answer kept for " + phone).put("data", message));
    }

    /** HttpLogUtil's {action, message} and ACRA's report: stored as sent. */
    private Reply stored(JSONArray list, Req r) {
        list.put(r.record().put("_content_type", r.contentType()));
        return ok(done("stored").put("id", list.length()));
    }

    /** LoginService.getVerificationCode: {phone, from}. */
    private Reply verificationCode(Req r) {
        String phone = r.str("phone");
        if (phone.isEmpty()) return error(400, "phone is required");
        verifications.put(phone, r.record());
        return ok(done("verification requested").put("data", new JSONObject().put("phone", phone)));
    }

    /**
     * LoginService.RegistrationPhone: {phone, factoryCode, oldNumber, from} -> data: the factory's
     * departments and emergency numbers. An old number must be one that registered before.
     */
    private Reply registrationPhone(Req r) {
        String phone = r.str("phone"), code = r.str("factoryCode"), old = r.str("oldNumber");
        JSONObject f = factory(code);
        if (phone.isEmpty()) return error(400, "phone is required");
        if (f == null) return error(404, "unknown factory code: " + code);
        if (!old.isEmpty() && !registered.has(old)) return error(404, "unknown old number: " + old);
        registered.put(phone, r.record());
        JSONObject data = new JSONObject().put("factoryCode", code).put("factoryName", f.getString("name"))
                .put("departments", f.getJSONArray("departments")).put("emergency", f.getJSONArray("emergency"));
        return ok(done("phone registered").put("data", data));
    }

    // ---- plumbing -------------------------------------------------------------------------

    private JSONObject factory(String code) {
        return data.getJSONObject("factories").optJSONObject(code);
    }

    /** The success envelope the app checks: responseStatus 200. */
    private static JSONObject done(String message) {
        return new JSONObject().put("responseStatus", 200).put("responseMessage", message);
    }

    private static Reply ok(JSONObject body) { return new Reply(200, body); }

    private static Reply error(int status, String message) {
        return new Reply(status, new JSONObject().put("responseStatus", status).put("error", message));
    }

    /** JSON object, form fields, or {"_raw": text} for anything else; an empty body is {}. */
    private static JSONObject parse(String contentType, String body) {
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (body.isBlank()) return new JSONObject();
        if (type.contains("x-www-form-urlencoded")) {
            JSONObject form = new JSONObject();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            return form;
        }
        if (type.contains("json") || body.trim().startsWith("{")) return new JSONObject(body);
        return new JSONObject().put("_raw", body);
    }

    private synchronized Reply dispatch(String method, String host, String path, String contentType, String body) {
        List<String> segs = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toList();
        String best = null;
        List<String> bestArgs = null;
        boolean pathKnown = false;
        for (String key : routes.keySet()) {   // the longest matching suffix wins
            String want = key.substring(0, key.indexOf(' '));
            String[] pat = key.substring(key.indexOf(' ') + 1).split("/");
            if (pat.length > segs.size()) continue;
            List<String> args = new ArrayList<>();
            List<String> tail = segs.subList(segs.size() - pat.length, segs.size());
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].equals("*")) args.add(tail.get(i));
                else match = pat[i].equals(tail.get(i));
            }
            if (!match) continue;
            pathKnown = true;
            if ((want.equals("*") || want.equals(method)) && (best == null || pat.length > best.split("/").length)) {
                best = key;
                bestArgs = args;
            }
        }
        if (best == null) return pathKnown ? error(405, method + " not allowed on " + path) : error(404, "no route for " + path);
        return routes.get(best).handle(new Req(method, host, path, bestArgs, contentType, parse(contentType, body)));
    }

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            reply = dispatch(method, host, path, ex.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (JSONException e) {
            reply = error(400, "bad request body: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        byte[] out = reply.body().toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.printf("%s https://%s%s -> %d%n", method, host, path, reply.status());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -cp <org.json jar> Backend.java <keystore.jks> <storepass> <data.json>");
            System.exit(2);
        }
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(args[0]), pass);   // JKS or PKCS12
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Backend backend = new Backend(new JSONObject(Files.readString(Path.of(args[2]))));
        int port = Integer.getInteger("backend.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::exchange);
        server.start();
        System.out.println("backend stand-in listening on https://127.0.0.1:" + port + " with " + args[2]);
    }
}
