/*
 * Shared store data source. loadStore fetches one page of categories through NookService, and
 * subscribeToContent fetches single content items, caches the last value per id and lets callers
 * share one in-flight request per id. Both methods pass the key stored under LASSO_KEY in default
 * shared preferences, which are loaded lazily on first use.
 */
package com.bn.nook.audio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bn.nook.api.NookService;
import com.bn.nook.model.NookContent;
import com.bn.nook.model.Store;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

@Singleton
public class StoreDatabase {
    /**
     * Number of categories requested per page, sent with the caller's page index.
     */
    static int PAGE_SIZE = 5;
    private static final String TAG = "StoreDatabase";
    Hashtable<String, NookContent> contentCache = new Hashtable<>();
    Hashtable<String, PublishSubject<NookContent>> contentRequests = new Hashtable<>();
    private SharedPreferences prefs;
    private NookService nookService;

    @Inject public StoreDatabase(NookService nookService) {
        this.nookService = nookService;
    }

    public Subscription loadStore(int pageIndex, Observer<Store> listener) {
        PublishSubject<Store> subject = PublishSubject.create();
        // The listener subscribes before the request starts, because a PublishSubject does not
        // replay earlier items.
        Subscription rv = subject.subscribe(listener);

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(NookAudio.getInstance());
        }

        // A missing key is passed as null. The request runs on the io scheduler and its results
        // arrive on the main thread.
        nookService.getCategories(prefs.getString("com.bn.nook.audio.LASSO_KEY", null), pageIndex, PAGE_SIZE).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(subject);
        return rv;
    }

    public Subscription subscribeToContent(final String contentId, Observer<NookContent> listener) {
        // A cached value is sent at once, but a request is still made or joined, so a listener can
        // get the cached item and then a fresh one.
        if (contentCache.containsKey(contentId)) {
            listener.onNext(contentCache.get(contentId));
        }

        Subscription rv;
        // While a request for this id is running, later callers join its subject instead of
        // starting another.
        if (contentRequests.containsKey(contentId)) {
            rv = contentRequests.get(contentId).subscribe(listener);
        } else {
            PublishSubject<NookContent> subject = PublishSubject.create();
            contentRequests.put(contentId, subject);
            rv = subject.subscribe(listener);
            // Keeps the cache filled from each result and clears the in-flight entry on completion
            // or error, so the next call starts a new request.
            Observer<NookContent> putContent = new Observer<NookContent>() {
                @Override
                public void onCompleted() {
                    contentRequests.remove(contentId);
                }
                @Override
                public void onError(Throwable e) { contentRequests.remove(contentId); }
                @Override
                public void onNext(NookContent nookContent) {
                    contentCache.put(contentId, nookContent);
                }
            };
            subject.subscribe(putContent);
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(NookAudio.getInstance());
            }
            nookService.getContent(prefs.getString("com.bn.nook.audio.LASSO_KEY", null), contentId).
                    subscribe(subject);
        }
        return rv;
    }
}
