/*
 * Promo type with limit and used counts; clone gives a shallow field copy.
 */
package com.bn.nook.model;

public class Promo implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String type;
    public int limit;
    public int used;
}
