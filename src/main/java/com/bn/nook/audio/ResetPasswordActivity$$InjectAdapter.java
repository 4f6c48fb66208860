/*
 * Dagger binding that creates ResetPasswordActivity and fills its injected members. attach
 * resolves two bindings through the Linker, and getDependencies reports both as members-injection
 * dependencies. injectMembers sets the service field and then delegates to the superclass binding;
 * get builds a new instance and runs injectMembers. attach must run before get or injectMembers,
 * because both read the fields it sets.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for members of com.bn.nook.audio.ResetPasswordActivity.
 */
public final class ResetPasswordActivity$$InjectAdapter extends Binding<ResetPasswordActivity>
    implements MembersInjector<ResetPasswordActivity>, Provider<ResetPasswordActivity> {
  private Binding<NookService> nookService;
  private Binding<NookBaseActivity> supertype;

  public ResetPasswordActivity$$InjectAdapter() {
    super("com.bn.nook.audio.ResetPasswordActivity", "members/com.bn.nook.audio.ResetPasswordActivity", false, ResetPasswordActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    nookService = (Binding<NookService>)linker.requestBinding("com.bn.nook.api.NookService", ResetPasswordActivity.class, getClass().getClassLoader());
    // Requests the superclass's members binding so that fields declared in NookBaseActivity are
    // injected on the same object.
    supertype = (Binding<NookBaseActivity>)linker.requestBinding("members/com.bn.nook.audio.NookBaseActivity", ResetPasswordActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(nookService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ResetPasswordActivity get() {
    ResetPasswordActivity result = new ResetPasswordActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ResetPasswordActivity object) {
    object.nookService = nookService.get();
    supertype.injectMembers(object);
  }

}
