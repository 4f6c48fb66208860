/*
 * Maps a CategoryResponse to its list of NookContent as an RxJava Func1, for use in steps such as
 * map().
 */
package com.bn.nook.transforms;

import com.bn.nook.model.CategoryResponse;
import com.bn.nook.model.NookContent;

import java.util.List;

import rx.functions.Func1;

public final class CategoryToContentList implements Func1<CategoryResponse, List<NookContent>> {
    @Override
    public final List<NookContent> call(final CategoryResponse categoryResponse) {
        // Returns the field reference unchanged, so a null field passes through as null.
        return categoryResponse.content;
    }
}
