package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding inject adapter for com.bn.nook.audio.ConfirmPurchaseDialog
 */
public final class ConfirmPurchaseDialog$$InjectAdapter extends Binding<ConfirmPurchaseDialog> implements MembersInjector<ConfirmPurchaseDialog>, Provider<ConfirmPurchaseDialog> {

  private Binding<NookService> nookService;

  public ConfirmPurchaseDialog$$InjectAdapter() {
    // NOT_SINGLETON means every get() builds a new dialog.
    super("com.bn.nook.audio.ConfirmPurchaseDialog", "members/com.bn.nook.audio.ConfirmPurchaseDialog", NOT_SINGLETON, ConfirmPurchaseDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // This must run before injectMembers, which reads this binding.
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", ConfirmPurchaseDialog.class, getClass().getClassLoader());
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<com.bn.nook.audio.ConfirmPurchaseDialog>}.
   */
  @Override
  public ConfirmPurchaseDialog get() {
    ConfirmPurchaseDialog result = new ConfirmPurchaseDialog();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<com.bn.nook.audio.ConfirmPurchaseDialog>}.
   */
  @Override
  public void injectMembers(ConfirmPurchaseDialog object) {
    // Fills only nookService. The view fields are set separately by the view injector.
    object.nookService = nookService.get();
  }

  /**
   * Appends this Binding's dependencies to the given Set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // NookService is injected into a field rather than the constructor, so it counts as a member
    // dependency.
    injectMembersBindings.add(nookService);
  }

}
