/*
 * Signs audio requests and fetches chapter playlists through a Retrofit service built on a
 * configurable API endpoint. getSignature fetches the current audio key and date, keeps the date
 * in shared state and returns a signature; buildURL and buildRetailURL then read that stored date,
 * so getSignature or setAudioDate has to run before either builder. getPlaylist calls the service
 * directly and turns Retrofit failures into AudioEngineException. Construction needs the platform
 * context to be available and a properties asset to be readable.
 */
package com.norleno.audioengine.util;

import android.content.res.AssetManager;
import android.util.Base64;

import com.norleno.audioengine.AudioEngine;
import com.norleno.audioengine.AudioEngineService;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.AudioEngineError;
import com.norleno.audioengine.model.AudioKey;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Playlist;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class ContentAuthenticationManager {
    private static final String TAG = "ContentAuthenticationManager";
    public static final String ENCRYPTION_LOCATION = "1";
    public static final String CLIENT_ENCRYPTION = "0";
    public static final String SERVER_ENCRYPTION = "1";
    /**
     * Set by getSignature or setAudioDate and read by both URL builders; it stays null until one
     * of them runs.
     */
    private String audioDate;
    private AssetManager assetManager = AudioEngine.getContext().getResources().getAssets();
    private Properties props = new Properties();
    private ContentUtils contentUtils = new ContentUtils();
    /**
     * The endpoint comes from the audioengine.api.url system property and falls back to the
     * built-in default when that property is unset.
     */
    private RestAdapter audioRestAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("audioengine.api.url", "https://api.audiobooks.example/v2")).build();
    private AudioEngineService audioEngineService = audioRestAdapter.create(AudioEngineService.class);

    /**
     * Any I/O failure while opening or loading the properties asset, including a missing asset, is
     * rethrown as AudioEngineException with the same message.
     */
    public ContentAuthenticationManager() throws AudioEngineException {
        try {
            InputStream in = this.assetManager.open("findaway.properties");
            try {
                this.props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new AudioEngineException(e.getMessage());
        }
    }

    /**
     * Returns the HMAC-SHA1 of stringToSign under key as lowercase hex, two characters per byte,
     * so the 20-byte digest always gives 40 characters. Both strings are read as ASCII bytes.
     */
    public static String stringToHmacSha1(String stringToSign, String key) throws AudioEngineException {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("ASCII"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(stringToSign.getBytes("ASCII"));

            StringBuffer stringBuffer = new StringBuffer();
            for (int i=0; i < rawHmac.length; i++) {
                String hex = Integer.toHexString(0xFF & rawHmac[i]);
                // toHexString drops leading zeros, so byte 0x0A gives "a"; padding turns it into
                // "0a" and keeps every byte two characters wide.
                if (hex.length() == 1) {
                    stringBuffer.append('0');
                }
                stringBuffer.append(hex);
            }
            return stringBuffer.toString();
        } catch (UnsupportedEncodingException e) {
            FindawayLog.e(TAG, "Exception ["+e.getMessage()+"]");
            throw new AudioEngineException(e.getMessage());
        } catch (InvalidKeyException e) {
            FindawayLog.e(TAG, "Exception ["+e.getMessage()+"]");
            throw new AudioEngineException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            FindawayLog.e(TAG, "Exception ["+e.getMessage()+"]");
            throw new AudioEngineException(e.getMessage());
        }
    }

    /**
     * Differs from buildURL only by sending account_id instead of checkout_id. Only the audio date
     * is URL-encoded; the signature, session key and other values are appended as given.
     */
    public String buildRetailURL(String rootURL, String signature, String sessionKey, String encryptionLocation, String accountId) throws UnsupportedEncodingException {
        String wholeURL = rootURL;
        wholeURL = wholeURL + "?signature=" + signature;
        wholeURL = wholeURL + "&audio_date=" + URLEncoder.encode(this.audioDate, "UTF-8");
        wholeURL = wholeURL + "&sid=" + sessionKey;
        wholeURL = wholeURL + "&account_id=" + accountId;
        wholeURL = wholeURL + "&encryption=" + encryptionLocation;
        wholeURL = wholeURL + "&chunk_size=20480";
        return wholeURL;
    }

    public String buildURL(String rootURL, String signature, String sessionKey, String encryptionLocation, String checkoutId) throws UnsupportedEncodingException {
        String wholeURL = rootURL;
        wholeURL = wholeURL + "?signature=" + signature;
        wholeURL = wholeURL + "&audio_date=" + URLEncoder.encode(this.audioDate, "UTF-8");
        wholeURL = wholeURL + "&sid=" + sessionKey;
        wholeURL = wholeURL + "&checkout_id=" + checkoutId;
        wholeURL = wholeURL + "&encryption=" + encryptionLocation;
        wholeURL = wholeURL + "&chunk_size=20480";

        return wholeURL;
    }

    protected String getAudioDate() {
        return this.audioDate;
    }

    /**
     * Sends the same fixed chunk size that both URL builders append.
     */
    public List<Chapter> getPlaylist(String contentId, String sessionKey, String encryptionLocation, String accountId, String checkoutId) throws AudioEngineException {
        Playlist content;
        try {
            content = this.audioEngineService.getPlaylist( sessionKey,
                    contentId,
                    accountId,
                    checkoutId,
                    encryptionLocation,
                    20480 );
        } catch (RetrofitError e) {
            // A server error body that carries a message takes precedence; otherwise the Retrofit
            // error's own message is used.
            AudioEngineError error = (AudioEngineError) e.getBodyAs(AudioEngineError.class);
            if ((error != null) && (error.message != null)){
                throw new AudioEngineException(error.message);
            } else {
                throw new AudioEngineException(e.getMessage());
            }
        }
        return content.getChapters();
    }

    /**
     * Each call fetches a fresh audio key and overwrites the stored date that later URL builds
     * reuse. Only the last path segment is signed, with the date appended: for
     * "books/123/part1.mp3" and date D the signed text is "part1.mp3" followed by D.
     */
    public String getSignature(String sessionKey, String subURL) throws AudioEngineException {
        AudioKey audioKey = this.audioEngineService.getAudioKey(sessionKey);
        this.audioDate = audioKey.getAudioDate();
        String[] parts = subURL.split("/");
        String pathKey = parts[(parts.length - 1)];
        String stringToEncode = pathKey + this.audioDate;
        String digest = stringToHmacSha1(stringToEncode, audioKey.getAudioKey());
        // The hex digest string, not the raw digest bytes, is what gets Base64-encoded, with no
        // line breaks.
        return Base64.encodeToString(digest.getBytes(), Base64.NO_WRAP);
    }

    protected void setAudioDate(String audioDate) {
        this.audioDate = audioDate;
    }

}
