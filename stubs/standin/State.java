// Stand-in for the servers' databases: the one state object that standin.StandInServer keeps for the REST backend,
// the audio engine's content server and the tracking server (accounts with hashed passwords, lasso/session keys,
// cards, libraries, used token ids, tracking keys and events), persisted as JSON to the file given at start.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class State {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    String secret = randomHex(32);
    int nextId = 1;
    Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    Map<String, String> lassoKeys = new LinkedHashMap<String, String>();
    Map<String, String> sessionKeys = new LinkedHashMap<String, String>();
    Map<String, String> trackingKeys = new LinkedHashMap<String, String>();
    Set<String> usedTokens = new HashSet<String>();
    List<JsonObject> events = new ArrayList<JsonObject>();
    transient File file;

    static class Account {
        String account_id, cust_id, email, first_name, last_name;
        String salt, password_hash, answer_hash, audio_key;
        int question_id;
        List<Promo> promos = new ArrayList<Promo>();
        Card card;
        List<Owned> library = new ArrayList<Owned>();
    }

    static class Promo {
        String type;
        int limit;
        int used;

        Promo(String type, int limit, int used) {
            this.type = type;
            this.limit = limit;
            this.used = used;
        }
    }

    /** The card as the app reads it (Stripe Card's field names), never its number or cvc. */
    static class Card {
        String name, last4, type;
        Integer expMonth, expYear;
    }

    static class Owned {
        String book, last4, promo, time;
        double price;
    }

    static State load(File file) throws IOException {
        State s = file.exists() && file.length() > 0
                ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class)
                : new State();
        s.file = file;
        return s;
    }

    void save() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("cannot write state file " + file, e);
        }
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    Account byKey(Map<String, String> keys, String key) {
        String id = key == null ? null : keys.get(key);
        return id == null ? null : accounts.get(id);
    }

    String newKey(Map<String, String> keys, Account a) {
        String key = randomHex(32);
        keys.put(key, a.account_id);
        return key;
    }

    Promo promo(Account a, String type) {
        for (Promo p : a.promos) {
            if (p.type.equals(type)) return p;
        }
        return null;
    }

    List<Promo> activePromos(Account a) {
        List<Promo> out = new ArrayList<Promo>();
        for (Promo p : a.promos) {
            if (p.used < p.limit) out.add(p);
        }
        return out;
    }

    Owned owned(Account a, String bookId) {
        for (Owned o : a.library) {
            if (o.book.equals(bookId)) return o;
        }
        return null;
    }

    static String hash(String salt, String text) {
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int chars) {
        byte[] b = new byte[chars / 2];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
