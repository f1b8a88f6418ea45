/*
 * Dagger module providing VariantApi; @Singleton makes the component keep the first instance it is
 * asked for.
 */
package com.mellalin.ldmsagent.buildvariant;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public final class VariantApiDataModule {

    @Provides @Singleton
    public VariantApi provideApi() {
        return new VariantApi();
    }
}
