/*
 * At link time it looks up the NookService binding by its fully qualified name. It reports that
 * binding as a members dependency. On injection it stores the binding's instance in the
 * purchaser's package-private nookService field. attach has to run before injectMembers, because
 * the nookService binding field is null until attach sets it.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector used by Dagger to inject NookPurchaser's dependencies.
 */
@SuppressWarnings("all") public final class NookPurchaser$$InjectAdapter extends Binding<NookPurchaser> implements MembersInjector<NookPurchaser> {
  private Binding<NookService> nookService;

  public NookPurchaser$$InjectAdapter() {
    super(null, "members/com.bn.nook.audio.NookPurchaser", false, com.bn.nook.audio.NookPurchaser.class);
  }

  @Override public void attach(Linker linker) {
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", com.bn.nook.audio.NookPurchaser.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(nookService);
  }

  @Override public void injectMembers(com.bn.nook.audio.NookPurchaser object) {
    object.nookService = nookService.get();
  }

}
