/*
 * Declares the HTTP endpoints of a remote audiobook store as a Retrofit interface: account
 * creation, login and password recovery, store browsing and search, saved-card management and
 * purchase. Each method returns an RxJava Observable that carries the converted response body, so
 * callers chain or subscribe to it. Apart from the three account-setup calls, every call sends a
 * caller-supplied token in the LASSO-KEY header.
 */
package com.bn.nook.api;

import com.bn.nook.model.CardWrapper;
import com.bn.nook.model.Category;
import com.bn.nook.model.CreationResponse;
import com.bn.nook.model.LoginRequest;
import com.bn.nook.model.LoginResponse;
import com.bn.nook.model.NookAccount;
import com.bn.nook.model.NookContent;
import com.bn.nook.model.PasswordResetRequest;
import com.bn.nook.model.Purchase;
import com.bn.nook.model.PurchaseResponse;
import com.bn.nook.model.SecurityQuestion;
import com.bn.nook.model.SecurityQuestionRequest;
import com.bn.nook.model.SecurityQuestions;
import com.bn.nook.model.SerialNumber;
import com.bn.nook.model.Store;
import com.stripe.android.model.Token;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface NookService {

    /**
     * Account creation, fetching security questions by serial number, and login send no LASSO-KEY
     * header, so they work before any token is held.
     */
    @POST("/create_account")
    Observable<CreationResponse> createAccount(@Body NookAccount account);

    @POST("/security_questions")
    Observable<SecurityQuestions> getQuestions(@Body SerialNumber sn);

    @POST("/auth")
    Observable<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("/my_security_question")
    Observable<SecurityQuestion> getQuestion(@Header("LASSO-KEY") String token, @Body SecurityQuestionRequest securityQuestionRequest);

    /**
     * Returns the raw Response rather than a model, so callers get the status and unparsed body.
     */
    @POST("/password_reset")
    Observable<Response> resetPassword(@Header("LASSO-KEY") String token, @Body PasswordResetRequest passwordResetRequest);

    /**
     * Paging is passed as page_num and page_size query parameters; the same pair recurs on
     * category and search calls.
     */
    @GET("/categories")
    Observable<Store> getCategories(@Header("LASSO-KEY") String token, @Query("page_num") int pageNum, @Query("page_size") int pageSize);

    /**
     * The category id becomes a URL path segment, while sort and order are passed through
     * unchanged as query strings.
     */
    @GET("/categories/{categoryId}")
    Observable<Category> getCategory(@Header("LASSO-KEY") String token, @Path("categoryId") String categoryId, @Query("page_num") int pageNum, @Query("page_size") int pageSize, @Query("sort") String sort, @Query("order") String order);

    @GET("/audiobooks/{audiobook_id}")
    Observable<NookContent> getContent(@Header("LASSO-KEY") String token, @Path("audiobook_id") String audiobookId);

    /**
     * Get, create and delete share one URL keyed by the email path segment and differ only by HTTP
     * method.
     */
    @GET("/customer/{email}/card")
    Observable<CardWrapper> getCard(@Header("LASSO-KEY") String token, @Path("email") String email);

    @POST("/customer/{email}/card")
    Observable<CardWrapper> createCard(@Header("LASSO-KEY") String token, @Path("email") String email, @Body Token stripeToken);

    @DELETE("/customer/{email}/card")
    Observable<Response> deleteCard(@Header("LASSO-KEY") String token, @Path("email") String email);

    @POST("/purchase")
    Observable<PurchaseResponse> purchase(@Header("LASSO-KEY") String token, @Body Purchase purchase);

    /**
     * Search results come back as a Category, the same type as a single category listing.
     */
    @GET("/search")
    Observable<Category> search(@Header("LASSO-KEY") String token, @Query("query") String query, @Query("page_num") int pageNumber, @Query("page_size") int pageSize, @Query("sort") String sortBy, @Query("order") String order);

}
