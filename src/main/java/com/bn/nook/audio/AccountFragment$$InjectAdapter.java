/*
 * Dagger binding that builds AccountFragment instances and fills their nookService field from the
 * object graph. The linker calls attach first to resolve the NookService binding, and
 * injectMembers and get then read from it, so neither can work before attach has run.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-field injection binding.
 */
public final class AccountFragment$$InjectAdapter extends Binding<AccountFragment>
    implements MembersInjector<AccountFragment>, Provider<AccountFragment> {
  /**
   * Null until attach resolves it by the NookService key.
   */
  private Binding<NookService> nookService;

  public AccountFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call makes a new
    // fragment.
    super("com.bn.nook.audio.AccountFragment", "members/com.bn.nook.audio.AccountFragment",
        false, AccountFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", AccountFragment.class,
        getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Reported only as a member dependency, because the fragment itself is built with its
    // no-argument constructor.
    injectMembersBindings.add(nookService);
  }

  @Override
  public final void injectMembers(AccountFragment object) {
    object.nookService = nookService.get();
  }

  @Override
  public final AccountFragment get() {
    AccountFragment result = new AccountFragment();
    injectMembers(result);
    return result;
  }
}
