/*
 * Dagger binding that builds CategoryFragment and fills its nookService field. attach must run
 * first: it resolves the NookService binding from the linker. injectMembers then copies that
 * binding's instance into the field, and get() creates a fragment with the no-argument constructor
 * and injects it.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CategoryFragment$$InjectAdapter extends Binding<CategoryFragment> implements MembersInjector<CategoryFragment>, Provider<CategoryFragment> {
  private Binding<NookService> nookService;

  public CategoryFragment$$InjectAdapter() {
    // The false argument makes this binding a non-singleton, so each get() returns a new fragment.
    super("com.bn.nook.audio.CategoryFragment", "members/com.bn.nook.audio.CategoryFragment", false, CategoryFragment.class);
  }

  @Override public final void attach(Linker linker) {
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", CategoryFragment.class, getClass().getClassLoader());
  }

  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency only, since construction itself needs nothing.
    injectMembersBindings.add(nookService);
  }

  @Override public final CategoryFragment get() {
    CategoryFragment result = new CategoryFragment();
    injectMembers(result);
    return result;
  }

  @Override public final void injectMembers(CategoryFragment object) {
    object.nookService = nookService.get();
  }

}
