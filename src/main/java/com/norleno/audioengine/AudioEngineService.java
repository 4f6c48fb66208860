/*
 * Declares the REST calls of the audiobook API as a Retrofit interface, which a RestAdapter turns
 * into a working implementation. Every call sends the session key as the Session-Key header.
 * Methods that return a value block until the response is parsed, those that take a Callback
 * return at once and report through it, and the Observable method runs when it is subscribed.
 */
package com.norleno.audioengine;

import com.norleno.audioengine.model.Account;
import com.norleno.audioengine.model.AudioKey;
import com.norleno.audioengine.model.Checkout;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.Playlist;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface AudioEngineService {
    /**
     * The second argument fills {audiobookId}; the last four go into the query string, with the
     * int sent as chunk_size.
     */
    @GET("/playlist/{audiobookId}")
    Playlist getPlaylist(
            @Header("Session-Key")  String sessionKey,
            @Path("audiobookId")    String contentId,
            @Query("account_id")    String accountId,
            @Query("checkout_id")   String checkoutId,
            @Query("encryption")    String encryption,
            @Query("chunk_size")    int audioKeySize
    );

    /**
     * Blocking single-book fetch in which the second argument fills {contentId}; it shares its
     * name with the paged method below and differs only in parameters.
     */
    @GET("/audiobooks/{contentId}")
    Content getContent(
            @Header("Session-Key")  String sessionKey,
            @Path("contentId")      String audiobookId
    );

    @GET("/accounts/{accountId}")
    void getAccount(
            @Header("Session-Key")  String sessionKey,
            @Path("accountId")      String accountId,
            Callback<Account> callback
    );

    /**
     * One page of an account's books; ContentEngine asks for the next page for as long as a page
     * comes back full.
     */
    @GET("/accounts/{accountId}/audiobooks")
    Observable<List<Content>> getContent(
            @Header("Session-Key")  String sessionKey,
            @Path("accountId")      String accountId,
            @Query("page")          Integer page,
            @Query("page_size")     Integer page_size
    );

    @GET("/audioKey")
    AudioKey getAudioKey(
            @Header("Session-Key")  String sessionKey
    );

    /**
     * Same endpoint as the callback version below, but this one blocks and returns the checkout
     * the server sends back.
     */
    @POST("/checkouts")
    Checkout checkout(
            @Header("Session-Key")  String sessionKey,
            @Body                   Checkout checkout
    );

    @GET("/checkouts")
    void getCheckouts(
            @Header("Session-Key")  String sessionKey,
            @Query("match")         String match,
            Callback<List<Checkout>> callback
    );

    @POST("/checkouts")
    void checkout(
            @Header("Session-Key")  String sessionKey,
            @Body                   Checkout checkout,
            Callback<Checkout> callback
    );

    /**
     * Checkin is a PUT on the checkout's own path and sends no body.
     */
    @PUT("/checkouts/{checkoutId}")
    void checkin(
            @Header("Session-Key")  String sessionKey,
            @Path("checkoutId")     String checkoutId,
            Callback<Checkout> callback
    );
}
