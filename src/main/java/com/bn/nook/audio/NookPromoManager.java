/*
 * Keeps one shared list of promos, keyed by their type string, and saves it as JSON in the default
 * shared preferences under "SavedPromos". The list is loaded when getShared first builds the
 * instance. addPromo and addPromos replace any promo that has the same type, but only addPromos
 * writes the list back. completePromo drops a promo and notifies every registered
 * PromoCompleteListener without saving, so the saved copy keeps that promo until the next
 * addPromos.
 */
package com.bn.nook.audio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bn.nook.model.Promo;
import com.norleno.audioengine.AudioEngine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NookPromoManager {

    private static final String TAG = NookPromoManager.class.getSimpleName();

    /**
     * Created on the first getShared call and reused afterwards.
     */
    private static NookPromoManager instance;

    public ArrayList<Promo> promos;
    private ArrayList<PromoCompleteListener> promoCompleteListeners;

    public NookPromoManager() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AudioEngine.getContext());
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Promo>>() {
        }.getType();
        // An absent or empty saved string makes Gson return null, which the next check turns into
        // an empty list.
        promos = gson.fromJson(settings.getString("SavedPromos", ""), type);
        if (promos == null) {
            promos = new ArrayList<>();
        }
        promoCompleteListeners = new ArrayList<>();
    }

    public static NookPromoManager getShared() {
        if (instance == null)
            instance = new NookPromoManager();
        return instance;
    }

    private void savePromos(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AudioEngine.getContext());
        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        // Serializes a shallow copy of the list rather than the live field.
        editor.putString("SavedPromos", gson.toJson(promos.clone()));
        editor.apply();
    }

    public void addPromo(Promo promo) {
        // A promo whose type is already present replaces that entry. The new promo is appended, so
        // it moves to the end. Nothing is saved here.
        if (promoForString(promo.type) == null) {
            promos.add(promo);
        } else {
            promos.remove(promoForString(promo.type));
            promos.add(promo);
        }
    }

    /**
     * The parameter shadows the field, hence the explicit this.promos below. A null or empty list
     * changes nothing and skips the save.
     */
    public void addPromos(List<Promo> promos) {
        if (promos != null && promos.size() > 0) {
            Log.d(TAG, "Adding promos. First is type: " + promos.get(0).type);
            for (Promo promo : promos) {
                if (promoForString(promo.type) == null) {
                    this.promos.add(promo);
                } else {
                    this.promos.remove(promoForString(promo.type));
                    this.promos.add(promo);
                }
            }
            savePromos();
        }
    }

    public void completePromo(String promoType) {
        Promo promo = promoForString(promoType);

        // If no promo has this type, promo is null and nothing matching is removed, yet the
        // listeners below are still told the type completed.
        promos.remove(promo);

        for (PromoCompleteListener listener : promoCompleteListeners) {
            listener.PromoComplete(promoType);
        }
    }

    public Promo promoForString(String type) {
        for (int i = 0; i < promos.size(); i++) {
            Promo promo = promos.get(i);
            // Linear scan that returns the first promo with an equal type. It calls equals on each
            // stored promo's type, so stored types must be non-null.
            if (promo.type.equals(type)) {
                return promo;
            }
        }
        return null;
    }

    public void register(PromoCompleteListener listener) {
        // Registering the same listener twice has no effect, so each listener is notified once per
        // completion.
        if (!promoCompleteListeners.contains(listener)) {
            promoCompleteListeners.add(listener);
        }
    }

    public void unregister(PromoCompleteListener listener) {
        if (promoCompleteListeners.contains(listener)) {
            promoCompleteListeners.remove(listener);
        }
    }
}
