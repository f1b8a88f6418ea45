/*
 * Fills the variantApi field of a BaseActivity from a Provider; the instance method rejects a null
 * target with a NullPointerException, while the static helper assigns the provided value directly.
 */
package com.mellalin.ldmsagent.activities;

import com.mellalin.ldmsagent.buildvariant.VariantApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<VariantApi> variantApiProvider;

  public BaseActivity_MembersInjector(Provider<VariantApi> variantApiProvider) {  
    this.variantApiProvider = variantApiProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<VariantApi> variantApiProvider) {  
      return new BaseActivity_MembersInjector(variantApiProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {  
    // Checked first so a null target fails with an explicit message instead of at the field
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }

    instance.variantApi = variantApiProvider.get();
  }

  public static void injectVariantApi(BaseActivity instance, Provider<VariantApi> variantApiProvider) {  
    instance.variantApi = variantApiProvider.get();
  }
}
