/*
 * Dagger binding that builds a CategoryListActivity and fills its injected members. attach must
 * run first: it asks the linker for the StoreDatabase binding and for the members binding of
 * MiniPlayerActivity. get constructs an instance and passes it to injectMembers, which sets
 * categoryDatabase and then lets the supertype binding inject the fields MiniPlayerActivity
 * declares.
 */
package com.bn.nook.audio;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** com.bn.nook.audio.CategoryListActivity$$InjectAdapter */
public final class CategoryListActivity$$InjectAdapter extends Binding<CategoryListActivity> implements MembersInjector<CategoryListActivity>, Provider<CategoryListActivity> {
  private Binding<StoreDatabase> categoryDatabase;
  private Binding<MiniPlayerActivity> supertype;

  public CategoryListActivity$$InjectAdapter() {
    // The false flag marks the binding as not singleton, so each get builds a new activity.
    super("com.bn.nook.audio.CategoryListActivity", "members/com.bn.nook.audio.CategoryListActivity", false, CategoryListActivity.class);
  }

  @Override public void attach(Linker linker) {
    categoryDatabase = (Binding<StoreDatabase>) linker.requestBinding("com.bn.nook.audio.StoreDatabase", CategoryListActivity.class, getClass().getClassLoader());
    supertype = (Binding<MiniPlayerActivity>) linker.requestBinding("members/com.bn.nook.audio.MiniPlayerActivity", CategoryListActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public CategoryListActivity get() {
    CategoryListActivity result = new CategoryListActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Both bindings are reported only as members bindings, since constructing the activity itself
   * needs nothing.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(categoryDatabase);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(CategoryListActivity object) {
    object.categoryDatabase = categoryDatabase.get();
    supertype.injectMembers(object);
  }

}
