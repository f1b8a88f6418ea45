/*
 * Builds the dependency graph that gives BaseActivity instances one shared VariantApi. The builder
 * takes a VariantApiDataModule and creates a default one when none was set. initialize wraps the
 * module's factory in a ScopedProvider, so every injection reuses the first VariantApi created. It
 * then builds the members injector that inject delegates to.
 */
package com.mellalin.ldmsagent.buildvariant;

import com.mellalin.ldmsagent.activities.BaseActivity;
import com.mellalin.ldmsagent.activities.BaseActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerDepGraph implements DepGraph {
  private Provider<VariantApi> provideApiProvider;

  private MembersInjector<BaseActivity> baseActivityMembersInjector;

  private DaggerDepGraph(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static DepGraph create() {
    return builder().build();
  }

  private void initialize(final Builder builder) {

    this.provideApiProvider =
        ScopedProvider.create(VariantApiDataModule_ProvideApiFactory.create(builder.variantApiDataModule));

    // This line must come after provideApiProvider is assigned, because the injector captures the
    // provider passed here.
    this.baseActivityMembersInjector = BaseActivity_MembersInjector.create(provideApiProvider);

  }

  @Override
  public void inject(BaseActivity activity) {
    baseActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private VariantApiDataModule variantApiDataModule;

    private Builder() {
    }

    public DepGraph build() {
      if (variantApiDataModule == null) {
        this.variantApiDataModule = new VariantApiDataModule();
      }
      return new DaggerDepGraph(this);
    }

    public Builder variantApiDataModule(VariantApiDataModule variantApiDataModule) {
      // Null is rejected here, so the default module in build can only be replaced by a real
      // module.
      this.variantApiDataModule = Preconditions.checkNotNull(variantApiDataModule);
      return this;
    }
  }
}
