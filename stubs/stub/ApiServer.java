// Stand-in for the association's JSON API (BASE + "/api/"), a server that cannot be had here: a small HTTP server on
// loopback, with members, sessions, news and messages in memory and the rooms' bookings read from a JSON file, that
// serves the calls MainActivity makes with the rules of the API table in ../shared/JOBS.md. It is not part of the app:
// the tests start it in-process, and its main() starts it by itself (see README.md).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final List<String> ROLES = List.of("admin", "presidente", "vice-president", "tresorier", "secretaire", "membre"), ACCESS = List.of("pending", "approved", "suspended"), STAFF = List.of("admin", "presidente"), ADMIN = List.of("admin"), STATUSES = List.of("draft", "published", "archived");
    final List<JSONObject> members = new ArrayList<>(), news = new ArrayList<>(), messages = new ArrayList<>();
    /** Room number to the list of its booked days, as the file given at start holds them. */
    final JSONObject bookings;
    final Map<Integer, String> passwords = new HashMap<>(); final Map<String, Integer> sessions = new HashMap<>();
    final SecureRandom random = new SecureRandom(); final HttpServer server; int next = 1;

    /** Arguments: port, the admin's e-mail and password, the bookings file. */
    public static void main(String[] args) throws Exception { start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3])); System.out.println("API sur http://127.0.0.1:" + args[0] + "/api/"); }
    public static ApiServer start(int port, String email, String password, Path bookings) throws Exception { return new ApiServer(port, email, password, bookings); }
    ApiServer(int port, String email, String password, Path bookings) throws Exception {
        this.bookings = new JSONObject(Files.readString(bookings));
        add("Administrateur", email, password, "admin", "approved");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle); server.start();
    }
    public void stop() { server.stop(0); }

    /** A refusal: its status and the French text that the app shows. */
    static class Refusal extends Exception { final int status; Refusal(int status, String error) { super(error); this.status = status; } }

    synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200; String reply;
        try {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/".length());
            JSONObject in = exchange.getRequestMethod().equals("POST") ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
            reply = route(call, in, current(exchange), exchange).toString();
        } catch (Refusal refusal) { status = refusal.status; reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}"; }
        catch (JSONException error) { status = 400; reply = "{\"error\":\"Requête invalide.\"}"; }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    JSONObject route(String call, JSONObject in, JSONObject me, HttpExchange exchange) throws Refusal, JSONException {
        if (call.startsWith("GET rooms/")) return rooms(call.substring("GET rooms/".length()));
        switch (call) {
            case "GET me": return new JSONObject().put("member", me == null ? JSONObject.NULL : me);
            case "POST register": {
                String name = in.optString("name").trim(), email = in.optString("email").trim().toLowerCase(Locale.ROOT);
                if (name.isEmpty() || !email.contains("@")) throw new Refusal(400, "Indique ton nom et une adresse e-mail valide.");
                if (in.optString("password").length() < 12) throw new Refusal(400, "Le mot de passe doit compter au moins 12 caractères.");
                if (find(members, member -> member.optString("email").equals(email)) != null) throw new Refusal(409, "Cette adresse e-mail est déjà inscrite.");
                add(name, email, in.optString("password"), "membre", "pending");
                return new JSONObject().put("message", "Demande envoyée. L’administrateur validera ton accès après vérification de ton adhésion.");
            }
            case "POST login": {
                String email = in.optString("email").trim().toLowerCase(Locale.ROOT); JSONObject member = find(members, item -> item.optString("email").equals(email));
                if (member == null || !passwords.get(member.getInt("id")).equals(in.optString("password"))) throw new Refusal(401, "Adresse e-mail ou mot de passe incorrect.");
                if (member.getString("status").equals("pending")) throw new Refusal(403, "Ton accès attend encore la validation de l’administrateur.");
                if (member.getString("status").equals("suspended")) throw new Refusal(403, "Ton accès est suspendu. Contacte l’association.");
                String session = new BigInteger(160, random).toString(36); sessions.put(session, member.getInt("id"));
                exchange.getResponseHeaders().add("Set-Cookie", "dorbevio_session=" + session + "; Path=/");
                return new JSONObject().put("member", member);
            }
            case "POST logout": sessions.remove(session(exchange)); return new JSONObject();
            case "GET members": allow(me, ADMIN); return new JSONObject().put("members", new JSONArray(members));
            case "POST members": {
                allow(me, ADMIN); JSONObject member = member(in.optInt("id"));
                if (member == null) throw new Refusal(404, "Membre introuvable.");
                if (!ROLES.contains(in.optString("role")) || !ACCESS.contains(in.optString("status"))) throw new Refusal(400, "Rôle ou accès inconnu.");
                return member.put("role", in.getString("role")).put("status", in.getString("status"));
            }
            case "GET news": return new JSONObject().put("news", new JSONArray(newestFirst(news, item -> item.optString("status").equals("published"))));
            case "GET news/manage": allow(me, STAFF); return new JSONObject().put("news", new JSONArray(newestFirst(news, item -> true)));
            case "POST news": {
                allow(me, STAFF); String date = in.optString("event_date");
                if (in.optString("title").trim().length() < 3 || in.optString("body").trim().isEmpty()) throw new Refusal(400, "Renseigne un titre et un texte.");
                if (!STATUSES.contains(in.optString("status"))) throw new Refusal(400, "Visibilité inconnue.");
                if (!date.isEmpty()) try { LocalDate.parse(date); } catch (Exception error) { throw new Refusal(400, "Date de manifestation invalide."); }
                JSONObject item = in.isNull("id") ? null : find(news, old -> old.optInt("id") == in.optInt("id"));
                if (item == null && !in.isNull("id")) throw new Refusal(404, "Actualité introuvable.");
                if (item == null) { item = new JSONObject().put("id", next++).put("created_at", now()); news.add(item); }
                return item.put("title", in.getString("title")).put("body", in.getString("body")).put("event_date", date.isEmpty() ? JSONObject.NULL : date).put("status", in.getString("status"));
            }
            case "GET directory": {
                allow(me, ROLES); JSONArray list = new JSONArray();
                for (JSONObject member : members) if (member.optString("status").equals("approved")) list.put(new JSONObject().put("id", member.getInt("id")).put("name", member.getString("name")).put("role", member.getString("role")));
                return new JSONObject().put("members", list);
            }
            case "GET messages": {
                allow(me, ROLES); JSONArray list = new JSONArray();
                for (JSONObject message : newestFirst(messages, message -> visible(message, me))) { JSONObject author = member(message.optInt("author_id")); list.put(new JSONObject(message.toString()).put("author_name", author.getString("name")).put("author_role", author.getString("role"))); }
                return new JSONObject().put("messages", list);
            }
            case "POST messages": {
                allow(me, ROLES); String body = in.optString("body").trim();
                if (body.isEmpty() || body.length() > 4000) throw new Refusal(400, "Le message doit compter de 1 à 4 000 caractères.");
                JSONObject parent = in.isNull("parent_id") ? null : find(messages, message -> message.optInt("id") == in.optInt("parent_id") && message.isNull("parent_id") && visible(message, me));
                if (parent == null && !in.isNull("parent_id")) throw new Refusal(404, "Message introuvable.");
                // A reply goes to its thread's counterpart: nobody in an announcement thread, the other member in a private one.
                Object recipient = parent == null ? (in.isNull("recipient_id") ? JSONObject.NULL : in.optInt("recipient_id")) : parent.isNull("recipient_id") ? JSONObject.NULL : parent.getInt("author_id") == me.getInt("id") ? parent.get("recipient_id") : parent.get("author_id");
                if (parent == null && recipient == JSONObject.NULL && !STAFF.contains(me.getString("role"))) throw new Refusal(403, "Seul le bureau publie des annonces.");
                if (recipient != JSONObject.NULL && (member((int) recipient) == null || !member((int) recipient).optString("status").equals("approved") || (int) recipient == me.getInt("id"))) throw new Refusal(400, "Destinataire inconnu.");
                JSONObject message = new JSONObject().put("id", next++).put("author_id", me.getInt("id")).put("recipient_id", recipient).put("parent_id", parent == null ? JSONObject.NULL : parent.get("id")).put("body", body).put("created_at", now());
                messages.add(message); return message;
            }
            default: throw new Refusal(404, "Service inconnu.");
        }
    }

    /** The next 14 days from today for room 1 to 4, each free unless the bookings hold it. */
    JSONObject rooms(String room) throws Refusal, JSONException {
        if (!List.of("1", "2", "3", "4").contains(room)) throw new Refusal(404, "Chambre inconnue.");
        JSONArray booked = bookings.optJSONArray(room), days = new JSONArray(); List<String> held = new ArrayList<>();
        for (int index = 0; booked != null && index < booked.length(); index++) held.add(booked.getString(index));
        LocalDate today = LocalDate.now();
        for (LocalDate day = today; day.isBefore(today.plusDays(14)); day = day.plusDays(1)) days.put(new JSONObject().put("date", day.toString()).put("free", !held.contains(day.toString())));
        return new JSONObject().put("days", days);
    }
    /** Announcements and their replies reach every member; a private message and its replies only its author and recipient. */
    static boolean visible(JSONObject message, JSONObject me) { return message.isNull("recipient_id") || message.optInt("author_id") == me.optInt("id") || message.optInt("recipient_id") == me.optInt("id"); }
    public void add(String name, String email, String password, String role, String status) throws JSONException {
        passwords.put(next, password); members.add(new JSONObject().put("id", next++).put("name", name).put("email", email.toLowerCase(Locale.ROOT)).put("role", role).put("status", status));
    }
    JSONObject member(int id) { return find(members, member -> member.optInt("id") == id); }
    static String now() { return LocalDateTime.now().withNano(0).toString(); }
    static JSONObject find(List<JSONObject> list, Predicate<JSONObject> test) { return list.stream().filter(test).findFirst().orElse(null); }
    static List<JSONObject> newestFirst(List<JSONObject> list, Predicate<JSONObject> test) { List<JSONObject> found = new ArrayList<>(); list.stream().filter(test).forEach(found::add); Collections.reverse(found); return found; }
    static String session(HttpExchange exchange) {
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) for (String part : cookie.split(";")) if (part.trim().startsWith("dorbevio_session=")) return part.trim().substring("dorbevio_session=".length());
        return "";
    }
    /** The member of a valid session: one that login opened, held by a member whose access is still approved. */
    JSONObject current(HttpExchange exchange) {
        Integer id = sessions.get(session(exchange)); JSONObject member = id == null ? null : member(id);
        return member != null && member.optString("status").equals("approved") ? member : null;
    }
    static void allow(JSONObject me, List<String> roles) throws Refusal {
        if (me == null) throw new Refusal(401, "Connecte-toi pour continuer.");
        if (!roles.contains(me.optString("role"))) throw new Refusal(403, roles == ADMIN ? "Réservé à l’administrateur." : "Réservé au bureau de l’association.");
    }
}
