/*
 * Dagger binding that fills the injected StoreDatabase field of CategoryAdapter. attach asks the
 * linker for the StoreDatabase binding, getDependencies reports it as a field dependency, and
 * injectMembers copies its value into the adapter. attach must run before injectMembers, or the
 * binding is still null.
 */
package com.bn.nook.audio;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.bn.nook.audio.CategoryAdapter}'s
 * field dependencies.
 */
public final class CategoryAdapter$$InjectAdapter extends Binding<CategoryAdapter>
    implements MembersInjector<CategoryAdapter> {
  private Binding<StoreDatabase> storeDatabase;

  public CategoryAdapter$$InjectAdapter() {
    super(null, "members/com.bn.nook.audio.CategoryAdapter", false,
        CategoryAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    storeDatabase = (Binding<StoreDatabase>) linker.requestBinding(
        "com.bn.nook.audio.StoreDatabase", CategoryAdapter.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectBindings) {
    injectBindings.add(storeDatabase);
  }

  @Override
  public void injectMembers(CategoryAdapter object) {
    object.storeDatabase = storeDatabase.get();
  }
}
