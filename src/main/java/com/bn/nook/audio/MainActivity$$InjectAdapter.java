package com.bn.nook.audio;

import com.bn.nook.api.NookService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding} for {@link MainActivity}.
 */
public final class MainActivity$$InjectAdapter extends Binding<MainActivity>
    implements MembersInjector<MainActivity>, Provider<MainActivity> {
  /**
   * Only nookService is declared on MainActivity; fields inherited from MiniPlayerActivity come
   * through the supertype binding.
   */
  private Binding<NookService> nookService;
  private Binding<MiniPlayerActivity> supertype;

  public MainActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key, not a singleton, and MainActivity as the
    // class that requires it.
    super("com.bn.nook.audio.MainActivity", "members/com.bn.nook.audio.MainActivity", false, MainActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    nookService = (Binding<NookService>) linker.requestBinding("com.bn.nook.api.NookService", MainActivity.class, getClass().getClassLoader());
    // Requested by its members key so MiniPlayerActivity's own @Inject fields are filled.
    supertype = (Binding<MiniPlayerActivity>) linker.requestBinding(
        "members/com.bn.nook.audio.MiniPlayerActivity", MainActivity.class, getClass().getClassLoader(),
        false, true);
  }

  /**
   * Returns a new, fully injected instance of {@link MainActivity}.
   */
  @Override
  public MainActivity get() {
    MainActivity result = new MainActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * as well as any inherited fields,
   * using the current binding and its superclasses.
   */
  @Override
  public void injectMembers(MainActivity object) {
    // The subclass field is set first, then the inherited fields.
    object.nookService = nookService.get();
    supertype.injectMembers(object);
  }

  /**
   * Adds the dependencies of this binding into the given set, used to get
   * all injectable types in the dependency graph.
   *
   * @param getBindings the bindings that have {@code getXXX()} methods
   * @param injectMembersBindings the bindings that have {@code injectXXX(T)} methods
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both are members injections; get() uses the no-argument constructor, so nothing is added to
    // getBindings.
    injectMembersBindings.add(nookService);
    injectMembersBindings.add(supertype);
  }
}
