// Stand-in for the Fiksu app-install tracking SDK (com.fiksu.asotracking.FiksuTrackingManager): the calls the app
// makes, with registrations and purchases kept in memory instead of being reported.
package com.fiksu.asotracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FiksuTrackingManager {
    public enum RegistrationEvent { EVENT1, EVENT2 }
    public enum PurchaseEvent { EVENT1, EVENT2 }

    public static String clientId;
    public static final List<String> events = new ArrayList<String>();

    public static synchronized void setClientId(Context context, String id) {
        clientId = id;
    }

    public static synchronized void uploadRegistration(Context context, RegistrationEvent event) {
        events.add("registration " + event + " client " + clientId);
    }

    public static synchronized void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        events.add("purchase " + event + " " + price + " " + currency + " client " + clientId);
    }
}
