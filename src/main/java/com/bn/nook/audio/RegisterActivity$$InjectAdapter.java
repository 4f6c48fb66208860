/*
 * Dagger binding for RegisterActivity. attach asks the linker for the NookService binding and for
 * the members binding of NookBaseActivity. injectMembers then sets nookService and hands the same
 * object to that supertype binding, so inherited fields are filled as well. get builds a new
 * activity with the no-argument constructor and injects it, and getDependencies reports both
 * bindings as injection-time dependencies.
 */
package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegisterActivity$$InjectAdapter extends Binding<RegisterActivity> implements MembersInjector<RegisterActivity>, Provider<RegisterActivity> {
    private Binding<NookService> nookService;
    private Binding<NookBaseActivity> supertype;

    public RegisterActivity$$InjectAdapter() {
        // The third argument, false, marks the binding as unscoped, so get returns a new activity
        // on every call.
        super("com.bn.nook.audio.RegisterActivity", "members/com.bn.nook.audio.RegisterActivity", false, RegisterActivity.class);
    }

    public final void attach(Linker linker) {
        this.nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", RegisterActivity.class, getClass().getClassLoader());
        this.supertype = (Binding<NookBaseActivity>) linker.requestBinding("members/com.bn.nook.audio.NookBaseActivity", RegisterActivity.class, getClass().getClassLoader(), false, true);
    }

    public final void injectMembers(RegisterActivity registerActivity) {
        registerActivity.nookService = (NookService) this.nookService.get();
        this.supertype.injectMembers(registerActivity);
    }

    public final RegisterActivity get() {
        RegisterActivity registerActivity = new RegisterActivity();
        injectMembers(registerActivity);
        return registerActivity;
    }

    public final void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        set2.add(this.nookService);
        set2.add(this.supertype);
    }
}
