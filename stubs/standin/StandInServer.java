// Stand-in for the servers the app and its audio engine reach, in one local program (JDK HTTP server + Gson):
//  - /v2/...   the REST backend of com.bn.nook.api.NookService (accounts, sessions, store, search, cards, purchases)
//              and the audio engine's content server (library pages, book info, playlists, audio keys);
//  - /audio/.. signed chapter downloads, served as MrCrypto-encrypted tones made here, and plain sample tones;
//  - /covers/.. a plain placeholder cover per book (one solid colour, no art);
//  - /v1/...   the listening tracker (tracking keys; events kept in the state and listed by GET /v1/events).
// One state (standin.State) is shared by all and saved to the given JSON file; the catalogue is catalogue.json beside
// this file. Payments go through the billing stand-in (standin.Billing), which answers unpaid.
// In-process: StandInServer.start(stateFile) -> getBaseUrl() -> stop(). Alone: java standin.StandInServer FILE [PORT].
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norleno.audioengine.crypt.MrCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private static final String PROMO = "FREELAUNCHPROMO";
    private static final int RATE = 8000;
    private static final int CHUNK = 20480;

    private final Gson gson = new Gson();
    private final State state;
    private final JsonObject catalogue;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    private StandInServer(File stateFile, int port) throws IOException {
        state = State.load(stateFile);
        InputStream in = StandInServer.class.getResourceAsStream("catalogue.json");
        if (in == null) in = new FileInputStream("stubs/standin/catalogue.json");
        try {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        // Binds to the loopback address only, and port 0 lets the system pick a free port, so each
        // start can get a different base URL and only clients on this machine reach it, unlike the
        // public services it imitates.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 with an ephemeral port, keeping its state in stateFile (made if missing). */
    public static StandInServer start(String stateFile) throws IOException {
        return new StandInServer(new File(stateFile), 0);
    }

    /** "http://127.0.0.1:PORT"; the REST backend and the engine's API are at + "/v2", the tracker at + "/v1". */
    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The listening events received so far: {"account_id", "received", "bundle": the body as posted}. */
    public synchronized List<JsonObject> trackingEvents() {
        return new ArrayList<JsonObject>(state.events);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.StandInServer STATE_FILE [PORT]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getBaseUrl());
    }

    // ---- HTTP plumbing ----

    private static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Req {
        final HttpExchange ex;
        final String method;
        final List<String> path = new ArrayList<String>();
        final Map<String, String> query = new LinkedHashMap<String, String>();
        final Map<String, String> rawQuery = new LinkedHashMap<String, String>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                    rawQuery.put(k, v);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != path.size()) return false;
            for (int i = 0; i < p.length; i++) {
                if (!p[i].equals("*") && !p[i].equals(path.get(i))) return false;
            }
            return true;
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "invalid_request", "The request body is not valid JSON.");
            }
        }

        int number(String name, int fallback) {
            try {
                return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
            } catch (NumberFormatException e) {
                throw new Fail(400, "invalid_request", "Bad number for " + name + ".");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            // Every request is routed under this one lock, so requests are answered one at a time
            // and each sees the state left by the previous one, where a public backend would serve
            // clients concurrently; trackingEvents takes the same lock.
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = error(f.status, f.code, f.getMessage());
        } catch (Exception e) {
            reply = error(500, "server_error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** One error shape for both clients: NookError reads code/message, the engine's error adapter error_number too. */
    private Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("error_number", status == 401 ? 4011 : status);
        return new Reply(status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply route(Req r) throws Exception {
        List<String> p = r.path;
        if (r.is("POST", "v2/create_account")) return createAccount(r.json());
        if (r.is("POST", "v2/security_questions")) return json(obj("security_questions", catalogue.get("security_questions")));
        if (r.is("POST", "v2/auth")) return login(r.json());
        if (r.is("POST", "v2/my_security_question")) return securityQuestion(r.json());
        if (r.is("POST", "v2/password_reset")) return resetPassword(r.json());
        if (r.is("GET", "v2/categories")) return store(r);
        if (r.is("GET", "v2/categories/*")) return category(r, p.get(2));
        if (r.is("GET", "v2/search")) return search(r);
        if (r.is("GET", "v2/audiobooks/*")) return json(bookJson(book(p.get(2)), lassoOrSession(r)));
        if (r.is("GET", "v2/customer/*/card") || r.is("POST", "v2/customer/*/card") || r.is("DELETE", "v2/customer/*/card")) {
            return card(r, p.get(2));
        }
        if (r.is("POST", "v2/purchase")) return purchase(lasso(r), r.json());
        if (r.is("GET", "v2/accounts/*/audiobooks")) return library(r, p.get(2));
        if (r.is("GET", "v2/playlist/*")) return playlist(session(r), p.get(2));
        if (r.is("GET", "v2/audioKey")) return audioKey(session(r));
        if (r.is("GET", "covers/*")) return cover(p.get(1));
        if (r.is("GET", "audio/samples/*")) return sample(p.get(2));
        if (r.is("GET", "audio/*")) return chapterAudio(r, p.get(1));
        if (r.is("GET", "v1/keys")) return trackingKey(r);
        if (r.is("POST", "v1/events")) return trackEvents(r);
        if (r.is("GET", "v1/events")) return json(state.events);
        throw new Fail(404, "not_found", "No such resource: " + r.method + " /" + String.join("/", p));
    }

    // ---- accounts and sessions (REST backend) ----

    private Reply createAccount(JsonObject b) {
        String email = str(b, "email"), password = str(b, "password"), answer = str(b, "security_question_answer");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "invalid_request", "Please enter a valid email address.");
        }
        if (!lengthOk(password)) throw new Fail(400, "invalid_request", "Passwords must be 6 to 15 characters long.");
        if (answer == null || !lengthOk(answer.trim())) {
            throw new Fail(400, "invalid_request", "Security answers must be 6 to 15 characters long.");
        }
        if (question(integer(b, "security_question_id")) == null) {
            throw new Fail(400, "invalid_security_question", "Please choose a security question.");
        }
        if (state.byEmail(email) != null) throw new Fail(409, "email_exists", "An account already exists for this email address.");
        State.Account a = new State.Account();
        int n = state.nextId++;
        a.account_id = "acct-" + n;
        a.cust_id = String.valueOf(100000 + n);
        a.email = email.trim();
        a.first_name = str(b, "first_name");
        a.last_name = str(b, "last_name");
        a.salt = State.randomHex(32);
        a.password_hash = State.hash(a.salt, password);
        a.question_id = integer(b, "security_question_id");
        a.answer_hash = State.hash(a.salt, answer.trim().toLowerCase(Locale.ROOT));
        a.audio_key = State.randomHex(32);
        a.promos.add(new State.Promo(PROMO, 2, 0));
        state.accounts.put(a.account_id, a);
        state.save();
        return json(obj("cust_id", a.cust_id));
    }

    private Reply login(JsonObject b) {
        State.Account a = state.byEmail(str(b, "email"));
        String password = str(b, "password");
        if (a == null || password == null || !State.hash(a.salt, password).equals(a.password_hash)) {
            throw new Fail(401, "lasso_email_password_mismatch", "The email or password you entered is incorrect.");
        }
        JsonObject o = new JsonObject();
        o.addProperty("authed", true);
        o.addProperty("message", "OK");
        o.addProperty("lasso_key", state.newKey(state.lassoKeys, a));
        o.addProperty("session_key", state.newKey(state.sessionKeys, a));
        o.addProperty("account_id", a.account_id);
        o.addProperty("cust_id", a.cust_id);
        o.add("promos", gson.toJsonTree(state.activePromos(a)));
        state.save();
        return json(o);
    }

    private State.Account accountByEmail(JsonObject b) {
        State.Account a = state.byEmail(str(b, "email"));
        if (a == null) throw new Fail(404, "account_not_found", "No account was found for this email address.");
        return a;
    }

    private Reply securityQuestion(JsonObject b) {
        return json(question(accountByEmail(b).question_id));
    }

    private Reply resetPassword(JsonObject b) {
        State.Account a = accountByEmail(b);
        String answer = str(b, "security_question_answer"), password = str(b, "new_password");
        if (answer == null || !State.hash(a.salt, answer.trim().toLowerCase(Locale.ROOT)).equals(a.answer_hash)) {
            throw new Fail(403, "security_answer_mismatch", "The answer to the security question is not correct.");
        }
        if (!lengthOk(password)) throw new Fail(400, "invalid_password", "Passwords must be 6 to 15 characters long.");
        a.password_hash = State.hash(a.salt, password);
        state.save();
        return json(new JsonObject());
    }

    private State.Account lasso(Req r) {
        State.Account a = state.byKey(state.lassoKeys, r.header("LASSO-KEY"));
        if (a == null) throw new Fail(401, "invalid_lasso_key", "Your session has expired. Please sign in again.");
        return a;
    }

    private State.Account session(Req r) {
        State.Account a = state.byKey(state.sessionKeys, r.header("Session-Key"));
        if (a == null) throw new Fail(401, "not_authorized", "Your session has expired. Please sign in again.");
        return a;
    }

    /** GET /v2/audiobooks/{id} is both the store's details call (LASSO-KEY) and the engine's book info (Session-Key). */
    private State.Account lassoOrSession(Req r) {
        return r.header("Session-Key") != null ? session(r) : lasso(r);
    }

    // ---- store, categories, search (REST backend) ----

    private Reply store(Req r) {
        State.Account a = lasso(r);
        List<JsonObject> shown = new ArrayList<JsonObject>();
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            if (!str(c.getAsJsonObject(), "type").equals(PROMO) || promoActive(a)) shown.add(c.getAsJsonObject());
        }
        JsonArray categories = new JsonArray();
        for (JsonObject c : page(shown, r.number("page_num", 1), r.number("page_size", 5))) {
            List<JsonObject> books = booksOf(c);
            categories.add(categoryJson(c, a, books.subList(0, Math.min(6, books.size()))));
        }
        JsonObject o = new JsonObject();
        o.addProperty("store_id", str(catalogue, "store_id"));
        o.add("categories", categories);
        o.add("promos", gson.toJsonTree(state.activePromos(a)));
        return json(o);
    }

    private Reply category(Req r, String id) {
        State.Account a = lasso(r);
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            if (str(c.getAsJsonObject(), "id").equals(id)) {
                List<JsonObject> books = sorted(booksOf(c.getAsJsonObject()), a, r);
                return json(categoryJson(c.getAsJsonObject(), a, page(books, r.number("page_num", 1), r.number("page_size", 10))));
            }
        }
        throw new Fail(404, "category_not_found", "That category could not be found.");
    }

    private Reply search(Req r) {
        State.Account a = lasso(r);
        String q = r.query.get("query") == null ? "" : r.query.get("query").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<JsonObject>();
        for (JsonElement e : catalogue.getAsJsonArray("audiobooks")) {
            JsonObject b = e.getAsJsonObject();
            String text = "";
            for (String key : new String[] {"title", "author", "narrator", "series", "genre", "description"}) {
                JsonElement v = b.get(key);
                for (JsonElement x : v == null ? new JsonArray() : v.isJsonArray() ? v.getAsJsonArray() : Arrays.asList(v)) {
                    text += "\n" + x.getAsString();
                }
            }
            if (!q.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q)) hits.add(b);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", "search");
        c.addProperty("name", "Search");
        c.addProperty("type", "DEFAULT");
        return json(categoryJson(c, a, page(sorted(hits, a, r), r.number("page_num", 1), r.number("page_size", 10))));
    }

    private JsonObject categoryJson(JsonObject c, State.Account a, List<JsonObject> books) {
        JsonObject o = c.deepCopy();
        o.remove("books");
        JsonArray ids = new JsonArray(), list = new JsonArray();
        for (JsonObject b : books) {
            ids.add(str(b, "id"));
            list.add(bookJson(b, a));
        }
        State.Promo promo = state.promo(a, PROMO);
        o.add("audiobook_ids", ids);
        o.add("audiobooks", list);
        o.add("promos", gson.toJsonTree(state.activePromos(a)));
        o.addProperty("promo_used", promo == null ? 0 : promo.used);
        o.addProperty("promo_limit", promo == null ? 0 : promo.limit);
        return o;
    }

    private List<JsonObject> sorted(List<JsonObject> books, State.Account a, Req r) {
        List<JsonObject> out = new ArrayList<JsonObject>(books);
        String sort = r.query.get("sort");
        Comparator<JsonObject> by = "sale_price".equals(sort) ? Comparator.comparingDouble(b -> price(b, a))
                : "title".equals(sort) ? Comparator.comparing(b -> str(b, "title").toLowerCase(Locale.ROOT)) : null;
        if (by != null) out.sort("desc".equals(r.query.get("order")) ? by.reversed() : by);
        return out;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * Math.max(size, 0));
        return from >= all.size() || size <= 0 ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- audiobooks: one JSON shape for the store and the engine ----

    private JsonObject book(String id) {
        for (JsonElement e : catalogue.getAsJsonArray("audiobooks")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        throw new Fail(404, "audiobook_not_found", "That audiobook could not be found.");
    }

    private List<JsonObject> booksOf(JsonObject category) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement id : category.getAsJsonArray("books")) out.add(book(id.getAsString()));
        return out;
    }

    private boolean promoActive(State.Account a) {
        State.Promo p = a == null ? null : state.promo(a, PROMO);
        return p != null && p.used < p.limit;
    }

    private boolean promoPrice(JsonObject book, State.Account a) {
        return book.has("promo_eligible") && book.get("promo_eligible").getAsBoolean() && promoActive(a);
    }

    /** The price this account pays now: 0 for a promo book while its promo lasts, else the sale or list price. */
    private double price(JsonObject book, State.Account a) {
        if (promoPrice(book, a)) return 0;
        return (book.has("sale_price") ? book.get("sale_price") : book.get("listprice_retail")).getAsDouble();
    }

    private JsonObject bookJson(JsonObject book, State.Account a) {
        String id = str(book, "id");
        boolean owned = a != null && state.owned(a, id) != null;
        JsonObject o = book.deepCopy();
        o.remove("promo_eligible");
        JsonArray chapters = new JsonArray();
        long ms = 0, size = 0;
        for (JsonElement e : book.getAsJsonArray("chapters")) {
            JsonObject c = chapterJson(id, e.getAsJsonObject(), a, owned);
            int duration = Integer.parseInt(str(c, "duration"));
            ms += duration;
            // actual_size is the encrypted size of the synthesized tones rather than of recorded
            // files: a 2000 ms chapter is a 32044-byte WAV, split into two 20480-byte chunks of 16
            // extra bytes each, giving 32076 bytes, and it matches a download only when chunk_size
            // is left at its default.
            size += encryptedSize(wavLength(duration));
            chapters.add(c);
        }
        o.add("chapters", chapters);
        o.addProperty("runtime", String.format("%d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60));
        o.addProperty("actual_size", size);
        o.addProperty("sample_url", base + "/audio/samples/" + id + ".wav");
        o.addProperty("cover_url", base + "/covers/" + id + ".png");
        o.addProperty("type", promoPrice(book, a) ? PROMO : "DEFAULT");
        o.addProperty("sale_price", price(book, a));
        return o;
    }

    private JsonObject chapterJson(String id, JsonObject chapter, State.Account a, boolean withKey) {
        JsonObject c = chapter.deepCopy();
        String file = id + "-" + c.get("part_number").getAsInt() + "-" + c.get("chapter_number").getAsInt() + ".wav";
        c.addProperty("path", base + "/audio/" + file);
        if (withKey) c.addProperty("key", chapterKey(a, file));
        return c;
    }

    /** The per-chapter AES-128 key (32 hex chars), derived from the server's secret, the account and the file. */
    private String chapterKey(State.Account a, String file) {
        return State.hex(hmac("HmacSHA256", state.secret, a.account_id + "/" + file)).substring(0, 32);
    }

    // ---- cards and purchases (REST backend) ----

    private Reply card(Req r, String email) {
        State.Account a = lasso(r);
        if (!a.email.equalsIgnoreCase(email)) throw new Fail(403, "forbidden", "This card belongs to another account.");
        if (r.method.equals("POST")) {
            JsonObject token = r.json();
            String id = str(token, "id");
            JsonObject c = token.has("card") && token.get("card").isJsonObject() ? token.getAsJsonObject("card") : null;
            if (id == null || !id.startsWith("tok_") || c == null) {
                throw new Fail(400, "invalid_token", "The card could not be read. Please try again.");
            }
            if (state.usedTokens.contains(id)) throw new Fail(400, "token_already_used", "This card token was already used.");
            String number = str(c, "number");
            String last4 = number != null && number.length() >= 4 ? number.substring(number.length() - 4) : str(c, "last4");
            Integer month = integer(c, "expMonth"), year = integer(c, "expYear");
            if (last4 == null || !last4.matches("\\d{4}")) throw new Fail(402, "card_declined", "Your card was declined.");
            if (month == null || year == null || expired(month, year < 100 ? 2000 + year : year)) {
                throw new Fail(402, "card_declined", "Your card has expired.");
            }
            state.usedTokens.add(id);
            State.Card card = new State.Card();
            card.name = str(c, "name");
            card.last4 = last4;
            card.type = str(c, "type") == null ? "Unknown" : str(c, "type");
            card.expMonth = month;
            card.expYear = year < 100 ? 2000 + year : year;
            a.card = card;
            state.save();
        } else if (a.card == null) {
            throw new Fail(404, "card_not_found", "No card is on file for this account.");
        } else if (r.method.equals("DELETE")) {
            a.card = null;
            state.save();
            return json(new JsonObject());
        }
        return json(obj("card", gson.toJsonTree(a.card)));
    }

    private static boolean expired(int month, int year) {
        Calendar now = Calendar.getInstance();
        return month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    private Reply purchase(State.Account a, JsonObject b) {
        String id = str(b, "audioBookId");
        JsonObject book = book(id);
        if (state.owned(a, id) != null) throw new Fail(409, "already_purchased", "This audiobook is already in your library.");
        double price = price(book, a);
        boolean promo = promoPrice(book, a);
        if (!b.has("salePrice") || b.get("salePrice").isJsonNull() || Math.abs(b.get("salePrice").getAsDouble() - price) > 0.005) {
            throw new Fail(409, "price_changed", "The price of this audiobook has changed. Please try again.");
        }
        String last4 = str(b, "last4");
        if (price > 0) {
            if (a.card == null) throw new Fail(402, "card_required", "Please add a credit card to buy this audiobook.");
            if (!a.card.last4.equals(last4)) throw new Fail(402, "card_mismatch", "The card does not match the card on file.");
            if (!Billing.charge(a.account_id, price, last4)) {
                throw new Fail(402, "payment_declined", "Your payment was not completed. Please check your card and try again.");
            }
        }
        State.Owned owned = new State.Owned();
        owned.book = id;
        owned.price = price;
        owned.last4 = price > 0 ? last4 : null;
        owned.promo = promo ? PROMO : null;
        owned.time = String.valueOf(System.currentTimeMillis());
        a.library.add(owned);
        JsonArray promos = new JsonArray();
        if (promo) {
            State.Promo p = state.promo(a, PROMO);
            p.used++;
            promos.add(gson.toJsonTree(p));
        }
        state.save();
        return json(obj("promos", promos));
    }

    // ---- the audio engine's content server ----

    private Reply library(Req r, String accountId) {
        State.Account a = session(r);
        if (!a.account_id.equals(accountId)) throw new Fail(403, "not_authorized", "This is not your account.");
        List<JsonObject> books = new ArrayList<JsonObject>();
        for (State.Owned o : a.library) books.add(book(o.book));
        JsonArray out = new JsonArray();
        for (JsonObject b : page(books, r.number("page", 1), r.number("page_size", 50))) out.add(bookJson(b, a));
        return json(out);
    }

    private Reply playlist(State.Account a, String id) {
        JsonObject book = book(id);
        if (state.owned(a, id) == null) throw new Fail(403, "not_authorized", "This audiobook is not in your library.");
        return json(obj("playlist", bookJson(book, a).get("chapters")));
    }

    private Reply audioKey(State.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("audio_date", String.valueOf(System.currentTimeMillis() / 1000));
        o.addProperty("audio_key", a.audio_key);
        return json(o);
    }

    /** A signed chapter download: checks sid, the signature over file + audio_date, and ownership; sends ciphertext. */
    private Reply chapterAudio(Req r, String file) throws Exception {
        State.Account a = state.byKey(state.sessionKeys, r.rawQuery.get("sid"));
        if (a == null) throw new Fail(401, "not_authorized", "Your session has expired. Please sign in again.");
        String signature = r.rawQuery.get("signature"), date = r.query.get("audio_date");
        String hex = date == null ? "" : State.hex(hmac("HmacSHA1", a.audio_key, file + date));
        if (signature == null || !signature.equals(Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII)))) {
            throw new Fail(403, "invalid_signature", "The download link is not valid.");
        }
        String[] parts = file.replaceAll("\\.wav$", "").split("-");
        String id = String.join("-", Arrays.copyOf(parts, Math.max(0, parts.length - 2)));
        JsonObject chapter = null;
        for (JsonElement e : book(id).getAsJsonArray("chapters")) {
            if ((id + "-" + e.getAsJsonObject().get("part_number") + "-" + e.getAsJsonObject().get("chapter_number") + ".wav").equals(file)) {
                chapter = e.getAsJsonObject();
            }
        }
        if (chapter == null) throw new Fail(404, "chapter_not_found", "That chapter could not be found.");
        if (state.owned(a, id) == null) throw new Fail(403, "not_authorized", "This audiobook is not in your library.");
        int part = chapter.get("part_number").getAsInt(), number = chapter.get("chapter_number").getAsInt();
        // Chapter audio is synthesized on each request rather than read from stored recordings: a
        // sine tone as long as the chapter's duration, pitched at 330 Hz times 2^(k/12) with k =
        // (part - 1) * 3 + chapter - 1, so part 1 chapter 1 plays 330 Hz and part 2 chapter 1 (k =
        // 3) about 392 Hz.
        byte[] wav = tone(Integer.parseInt(str(chapter, "duration")), 330 * Math.pow(2, ((part - 1) * 3 + number - 1) / 12.0));
        MrCrypto crypto = new MrCrypto(r.number("chunk_size", CHUNK));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.encryptTo(out, chapterKey(a, file));
        for (int off = 0; off < wav.length; off += crypto.getChunkSize()) {
            crypto.write(wav, off, Math.min(crypto.getChunkSize(), wav.length - off));
        }
        return new Reply(200, "application/octet-stream", out.toByteArray());
    }

    /** A book's cover: a small PNG of one solid colour, its own per book. */
    private Reply cover(String file) throws IOException {
        // Any lowercase suffix after an underscore is dropped along with the extension, so
        // "b1_large.jpg" resolves to book "b1"; a .jpg request still receives PNG bytes.
        String id = file.replaceAll("(_[a-z]+)?\\.(png|jpg)$", "");
        book(id);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The colour is derived from the id's hash alone, so the same book always gets the same
        // colour; the 0xBFBFBF mask keeps each channel at or below 191.
        int colour = (id.hashCode() * 0x9E3779B1) & 0xBFBFBF;
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 90; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private Reply sample(String file) {
        book(file.replaceAll("\\.wav$", ""));
        // Every book in the catalogue gets the same 2-second 440 Hz tone as its sample rather than
        // an excerpt of its own audio; the file name only has to match a catalogue id, or book()
        // answers 404.
        return new Reply(200, "audio/wav", tone(2000, 440));
    }

    private static int wavLength(int ms) {
        return 44 + 2 * (int) ((long) RATE * ms / 1000);
    }

    /** A mono 16-bit PCM WAV holding a sine tone of the given length and pitch. */
    private static byte[] tone(int ms, double hz) {
        int n = (wavLength(ms) - 44) / 2;
        ByteBuffer b = ByteBuffer.allocate(wavLength(ms)).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 9000));
        return b.array();
    }

    /** MrCrypto's size on the wire: a 16-byte IV in front of every chunk. */
    private static long encryptedSize(long plain) {
        return plain + 16 * ((plain + CHUNK - 1) / CHUNK);
    }

    // ---- the listening tracker ----

    private Reply trackingKey(Req r) {
        State.Account a = state.byKey(state.sessionKeys, r.query.get("session_key"));
        if (a == null) throw new Fail(401, "not_authorized", "Unknown session.");
        JsonObject o = new JsonObject();
        o.addProperty("partner_name", "NOOK Audiobooks");
        o.addProperty("key", state.newKey(state.trackingKeys, a));
        state.save();
        return json(o);
    }

    private Reply trackEvents(Req r) {
        State.Account a = state.byKey(state.trackingKeys, r.header("DAILYPLANET-KEY"));
        if (a == null) throw new Fail(401, "not_authorized", "Unknown tracking key.");
        JsonObject e = new JsonObject();
        e.addProperty("account_id", a.account_id);
        e.addProperty("received", System.currentTimeMillis());
        e.add("bundle", r.json());
        state.events.add(e);
        state.save();
        return json(new JsonObject());
    }

    // ---- small helpers ----

    private JsonObject question(Integer id) {
        for (JsonElement q : catalogue.getAsJsonArray("security_questions")) {
            if (id != null && q.getAsJsonObject().get("id").getAsInt() == id) return q.getAsJsonObject();
        }
        return null;
    }

    private static boolean lengthOk(String s) {
        return s != null && s.length() >= 6 && s.length() <= 15;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static Integer integer(JsonObject o, String key) {
        try {
            return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        return o;
    }

    private static byte[] hmac(String algorithm, String key, String text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
