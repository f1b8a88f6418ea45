/*
 * Supplies subclasses with a VariantApi: onCreate builds a new instance and stores it in the
 * field, replacing any value set by injection, and getVariantApi returns it.
 */
package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.os.Bundle;

import com.mellalin.ldmsagent.buildvariant.VariantApi;

import javax.inject.Inject;

abstract public class BaseActivity  extends Activity {
    @Inject
    VariantApi variantApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created manually here rather than through injection
        variantApi = new VariantApi();
    }


    protected VariantApi getVariantApi() {
        return variantApi;
    }

}
