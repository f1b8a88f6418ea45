/*
 * Shows the EULA text stored under a property key and records the user's answer in the shared
 * preference the start activity reads. onCreate prefers a WebView layout and falls back to a plain
 * TextView layout if inflating it throws; either way the text is loaded 100 ms later, and only
 * when the launching intent sets getEULA. onStart clears the accepted flag, so only a later accept
 * call leaves it true; accept and cancel also set the activity result before finishing.
 */
package com.mellalin.ldmsagent.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

public class EulaActivity extends Activity {

    private static Logger logger = Logger.getLogger(EulaActivity.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean initWebView = false;

        // Inflating the WebView layout can throw; initWebView records which layout is in place so
        // later lookups of eula_text cast to the matching view type.
        try {
            setContentView(R.layout.eula_view);
            initWebView = true;
        }
        catch( Exception e )
        {
            logger.error(e);
            logger.info("Failed launching webview. Trying with plain text view.");
            setContentView(R.layout.eula_view_plain);
        }


        if( initWebView ) {
            final WebView eula_WebView = (WebView) findViewById(R.id.eula_text);
            eula_WebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ToastLinkNotAllowed();
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    //do only if url is 'about:blank' -> last html history page
                    if (url.equals("about:blank") && view.canGoBack()) {
                        view.goBack();
                        ToastLinkNotAllowed();
                    }
                    super.onPageFinished(eula_WebView, url);
                }
            });

            // Without the getEULA extra no text is loaded and the view stays empty.
            if (getIntent().getBooleanExtra("getEULA", false)) {
                // Load the EULA text after a short delay
                final android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayedInit();
                    }
                }, 100);
            }
        }
        else
        {
            TextView noWebArea = (TextView)findViewById(R.id.eula_text);

            if (getIntent().getBooleanExtra("getEULA", false)) {
                // Load the EULA text after a short delay
                final android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayedInitPlain();
                    }
                }, 100);
            }
        }
    }

    private void ToastLinkNotAllowed() {
        // Inform
        Toast toast = Toast.makeText(getBaseContext(), getString(R.string.toast_eula_link_restricted),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset each time the activity starts, so a true left by an earlier run does not count as
        // acceptance for this one.
        SharedPreferences.Editor editor = getSharedPreferences(AbstractStartActivity.PREFERENCES_EULA,MODE_PRIVATE).edit();
        editor.putBoolean(AbstractStartActivity.PREFERENCE_EULA_ACCEPTED, false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void delayedInit() {
        String eulaContent = PropertyStore.getItem("Registration.EULA.");
        WebView eulaView = (WebView) findViewById(R.id.eula_text);

        /* SECURITY: disable JavaScript of embedded browser showing html */
        WebSettings settings = eulaView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        /* done SECURITY */

        eulaView.loadData(eulaContent, "text/html; charset=utf-8", "utf-8");
    }

    private void delayedInitPlain() {
        String eulaContent = PropertyStore.getItem("Registration.EULA.");
        TextView eulaView = (TextView) findViewById(R.id.eula_text);
        // Html.fromHtml parses the markup and String.valueOf flattens it to plain characters, so
        // tags are removed and styling is not kept.
        eulaView.setText(String.valueOf(Html.fromHtml(eulaContent)));
    }

    public void accept(View v) {
        // Handler for the accept control: stores true with commit before finishing, so the
        // preference is written when the launching activity receives RESULT_OK.
        setResult(RESULT_OK);
        SharedPreferences.Editor editor = getSharedPreferences(AbstractStartActivity.PREFERENCES_EULA,MODE_PRIVATE).edit();
        editor.putBoolean(AbstractStartActivity.PREFERENCE_EULA_ACCEPTED, true).commit();

        finish();
    }

    public void cancel(View v) {
        // Stores false and returns RESULT_CANCELED so the launcher sees the EULA as declined.
        setResult(RESULT_CANCELED);
        SharedPreferences.Editor editor = getSharedPreferences(AbstractStartActivity.PREFERENCES_EULA,MODE_PRIVATE).edit();
        editor.putBoolean(AbstractStartActivity.PREFERENCE_EULA_ACCEPTED, false).commit();
        finish();
    }
}
