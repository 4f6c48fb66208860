/*
 * Promos returned after a purchase; the list starts empty rather than null.
 */
package com.bn.nook.model;

import java.util.ArrayList;
import java.util.List;

public class PurchaseResponse {
    
    public List<Promo> promos = new ArrayList<Promo>();
}
