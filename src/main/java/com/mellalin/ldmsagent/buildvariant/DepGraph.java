/*
 * Declares the singleton-scoped Dagger component that injects BaseActivity from
 * VariantApiDataModule; Initializer.init builds it through DaggerDepGraph.create.
 */
package com.mellalin.ldmsagent.buildvariant;

import com.mellalin.ldmsagent.activities.BaseActivity;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = VariantApiDataModule.class)
public interface DepGraph {

  void inject(BaseActivity activity);

  final class Initializer {
    public static DepGraph init(boolean isDevelopment) {
      return DaggerDepGraph.create();
    }
  }
}
