/*
 * Starts a StandInServer on a fresh state path and points the engine's system-property URLs at it.
 * It then creates and signs in a random account over the server's REST routes, keeping the session
 * key, account id and lasso key. The constructor also lists the FREELAUNCHPROMO category's
 * audiobook ids, which buyPromoBook buys at price 0. call is the shared JSON request helper and
 * throws on any status but 200. Tests stop the server themselves.
 */
package com.norleno.audioengine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/**
 * Test setup: the stand-in server with the engine's settings pointed at it, and an account made the
 * way the app makes it (create, sign in, free promo books bought over the REST backend).
 */
final class StandInAccount {
    final StandInServer server;
    final String session;
    final String accountId;
    final String lasso;
    final List<String> promoBooks = new ArrayList<String>();

    StandInAccount() throws Exception {
        File state = File.createTempFile("standin", ".json");
        // Only a unique path is wanted, so the empty file is deleted at once and none exists when
        // the server starts.
        state.delete();
        server = StandInServer.start(state.getPath());
        String v2 = server.getBaseUrl() + "/v2";
        // The API and content URLs share the /v2 base, while tracking uses /v1.
        System.setProperty("audioengine.api.url", v2);
        System.setProperty("audioengine.content.url", v2);
        System.setProperty("audioengine.tracking.url", server.getBaseUrl() + "/v1");

        // A random local part makes each account new.
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        call("POST", "/v2/create_account", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\",\"first_name\":\"A\","
                + "\"last_name\":\"B\",\"security_question_id\":1,\"security_question_answer\":\"rover1\"}");
        JsonObject auth = call("POST", "/v2/auth", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\"}").getAsJsonObject();
        session = auth.get("session_key").getAsString();
        accountId = auth.get("account_id").getAsString();
        lasso = auth.get("lasso_key").getAsString();
        // Only the first page of ten categories is read, and buyPromoBook indexes into what it
        // finds, so index 1 needs at least two promo books there.
        for (JsonElement c : call("GET", "/v2/categories?page_num=1&page_size=10", lasso, null).getAsJsonObject().getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("type").getAsString().equals("FREELAUNCHPROMO")) {
                for (JsonElement b : c.getAsJsonObject().getAsJsonArray("audiobooks")) {
                    promoBooks.add(b.getAsJsonObject().get("id").getAsString());
                }
            }
        }
    }

    /** Adds a free promo book to the library; returns its id. */
    String buyPromoBook(int index) throws Exception {
        String id = promoBooks.get(index);
        // The purchase authenticates with the lasso key in the LASSO-KEY header, not the session
        // key.
        call("POST", "/v2/purchase", lasso, "{\"audioBookId\":\"" + id + "\",\"salePrice\":0}");
        return id;
    }

    JsonElement call(String method, String path, String lassoKey, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (lassoKey != null) {
            c.setRequestProperty("LASSO-KEY", lassoKey);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode also sends the request; any status but 200 throws with the method and
        // path, so setup fails at once.
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
