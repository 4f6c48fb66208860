/*
 * Builds and fills DetailsFragment objects for the Dagger object graph. attach must run first: it
 * asks the Linker for the StoreDatabase binding, and injectMembers later reads that binding to set
 * the fragment's storeDatabase field. get creates a fragment with the no-argument constructor and
 * injects it. getDependencies reports that binding as a members-injection dependency only.
 */
package com.bn.nook.audio;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that injects the members of {@link DetailsFragment}.
 */
public final class DetailsFragment$$InjectAdapter extends Binding<DetailsFragment>
        implements MembersInjector<DetailsFragment>, Provider<DetailsFragment> {
    private Binding<StoreDatabase> storeDatabase;

    public DetailsFragment$$InjectAdapter() {
        super("com.bn.nook.audio.DetailsFragment", "members/com.bn.nook.audio.DetailsFragment", false,
                DetailsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        storeDatabase = (Binding<StoreDatabase>) linker.requestBinding(
                "com.bn.nook.audio.StoreDatabase", DetailsFragment.class,
                getClass().getClassLoader());
    }

    @Override
    public DetailsFragment get() {
        DetailsFragment result = new DetailsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(storeDatabase);
    }

    @Override
    public void injectMembers(DetailsFragment object) {
        // Throws NullPointerException if attach has not run yet, because the storeDatabase binding
        // is still null.
        object.storeDatabase = storeDatabase.get();
    }
}
