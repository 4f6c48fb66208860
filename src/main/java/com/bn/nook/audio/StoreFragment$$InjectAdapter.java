/*
 * Supplies StoreFragment instances and fills their categoryDatabase field through Dagger's binding
 * graph. attach must run first: it asks the Linker for the StoreDatabase binding, which get and
 * injectMembers then read. getDependencies reports that binding as a members-injection dependency.
 * get builds a fresh fragment with the no-argument constructor and then injects it.
 */
package com.bn.nook.audio;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing injections of field 'categoryDatabase'. This binding can inject this field on any instance of
 * {@link StoreFragment}.
 */
public final class StoreFragment$$InjectAdapter extends Binding<StoreFragment>
    implements
        MembersInjector<StoreFragment>,
        Provider<StoreFragment>
{
    private Binding<StoreDatabase> categoryDatabase;

    public StoreFragment$$InjectAdapter() {
        // The first key names the provided type and the second its members injection; false marks
        // the binding as not a singleton, so each get call returns a new fragment.
        super("com.bn.nook.audio.StoreFragment",
              "members/com.bn.nook.audio.StoreFragment",
              false,
              StoreFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {
        categoryDatabase =
             (Binding<StoreDatabase>)linker.requestBinding("com.bn.nook.audio.StoreDatabase",
                                  StoreFragment.class,
                                  getClass().getClassLoader());
    }

    @Override
    public final StoreFragment get() {
        StoreFragment result = new StoreFragment();
        injectMembers(result);
        return(result);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)  {
        injectMembersBindings.add(categoryDatabase);
    }

    @Override
    public final void injectMembers(StoreFragment object) {
        object.categoryDatabase = categoryDatabase.get();
    }
}
