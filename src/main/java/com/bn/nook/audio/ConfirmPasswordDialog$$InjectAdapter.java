/*
 * Supplies ConfirmPasswordDialog instances and fills their injected NookService field for the
 * dependency graph. attach must run first, because it looks up the NookService binding that
 * injectMembers and get later read. getDependencies reports that binding as a members-only
 * dependency. get builds a dialog with its no-argument constructor and then injects it.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of ConfirmPasswordDialog. Note that this
 * implements Provider for convenience; Binding<ConfirmPasswordDialog> can be used directly
 * when only Members injection is required.
 */
public final class ConfirmPasswordDialog$$InjectAdapter extends Binding<ConfirmPasswordDialog>
  implements MembersInjector<ConfirmPasswordDialog>, Provider<ConfirmPasswordDialog> {
  private Binding<NookService> nookService;

  public ConfirmPasswordDialog$$InjectAdapter() {
    // The first key lets the type be provided and the second names members-only injection.
    // NOT_SINGLETON means each get returns a new dialog.
    super("com.bn.nook.audio.ConfirmPasswordDialog", "members/com.bn.nook.audio.ConfirmPasswordDialog", NOT_SINGLETON, ConfirmPasswordDialog.class);
  }

  @Override @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", ConfirmPasswordDialog.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(nookService);
  }

  @Override
  public final ConfirmPasswordDialog get() {
    ConfirmPasswordDialog result = new ConfirmPasswordDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(ConfirmPasswordDialog object) {
    object.nookService = nookService.get();
  }

}
