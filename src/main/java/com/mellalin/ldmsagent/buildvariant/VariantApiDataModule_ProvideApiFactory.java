/*
 * Dagger factory that calls VariantApiDataModule.provideApi on every get and throws if the module
 * returns null. Keeping a single instance is left to the ScopedProvider that wraps this factory.
 */
package com.mellalin.ldmsagent.buildvariant;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VariantApiDataModule_ProvideApiFactory implements Factory<VariantApi> {
  private final VariantApiDataModule module;

  public VariantApiDataModule_ProvideApiFactory(VariantApiDataModule module) {
    this.module = module;
  }

  @Override
  public VariantApi get() {
    return Preconditions.checkNotNull(
        module.provideApi(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VariantApi> create(VariantApiDataModule module) {
    return new VariantApiDataModule_ProvideApiFactory(module);
  }
}
