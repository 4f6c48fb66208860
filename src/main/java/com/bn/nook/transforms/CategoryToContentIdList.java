/*
 * Maps a CategoryResponse to its contentIds list as an RxJava Func1, for steps such as
 * Observable.map().
 */
package com.bn.nook.transforms;

import com.bn.nook.model.CategoryResponse;

import java.util.List;

import rx.functions.Func1;

public final class CategoryToContentIdList implements Func1<CategoryResponse, List<String>> {
    @Override
    public final List<String> call(final CategoryResponse categoryResponse) {
        // Returns the field reference unchanged; a null response throws NullPointerException.
        return categoryResponse.contentIds;
    }
}
