/*
 * Maps a Store to its category list as an RxJava Func1, for use in Observable chains.
 */
package com.bn.nook.transforms;

import com.bn.nook.model.Category;
import com.bn.nook.model.Store;

import java.util.List;

import rx.functions.Func1;

public final class StoreToCategoryList implements Func1<Store, List<Category>> {
    @Override
    public final List<Category> call(final Store store) {
        // Returns the field reference unchanged; a null store throws NullPointerException.
        return store.categories;
    }
}
