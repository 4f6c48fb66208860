package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link StoreDatabase}.
 * <p/>
 */
public final class StoreDatabase$$InjectAdapter extends Binding<StoreDatabase> implements Provider<StoreDatabase> {
  private Binding<NookService> nookService;

  public StoreDatabase$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching @Singleton on StoreDatabase.
    super("com.bn.nook.audio.StoreDatabase", "members/com.bn.nook.audio.StoreDatabase", true, StoreDatabase.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public final void attach(Linker linker) {
    // Must run before get(), since nookService is null until linked.
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", StoreDatabase.class, getClass().getClassLoader());
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StoreDatabase>}.
   */
  @Override public final StoreDatabase get() {
    return new StoreDatabase(nookService.get());
  }

  /**
   * Provides direct access to the transitive dependencies of this
   * binding.
   */
  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the constructor dependency is reported; StoreDatabase has no injected members.
    getBindings.add(nookService);
  }
}
