/*
 * Shows a privacy policy web page in a WebView with JavaScript and cookies enabled. The page is
 * chosen by matching the device's default language to a regional URL, with a default page as
 * fallback.
 */
package com.mellalin.ldmsagent.activities.fragments;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mellalin.ldmsagent.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PrivacyPolicyFragment extends Fragment implements FragmentTab {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.privacy_policy_fragment, container, false);
        WebView webView = (WebView)v.findViewById(R.id.privacy_policy_fragment);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled so scripted content on the remote page can run.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep the WebView's
        // default behaviour.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.loadUrl(getLocalUrl());
        return v;
    }

    /**
     * Looks up Locale.getDefault().getLanguage() in a map that is rebuilt on each call. A device
     * set to "de" gets the German page, while a language with no entry, such as "pt", or a null
     * result falls back to the default URL.
     */
    private String getLocalUrl(){
        String defaultURL = "https://www.vendor.example/company/legal/privacy-policy";
        Map<String, String> languageUrls = new HashMap<>();
        languageUrls.put("au", "https://www.vendor-au.example/company/legal/privacy-policy");
        languageUrls.put("cs", "https://www.vendor-cz.example/company/legal/privacy-policy");
        languageUrls.put("de", "https://www.vendor-de.example/company/legal/privacy-policy");
        languageUrls.put("es", "https://www.vendor-es.example/company/legal/privacy-policy");
        languageUrls.put("fr", "https://www.vendor-fr.example/company/legal/privacy-policy");
        languageUrls.put("it", "https://www.vendor-it.example/company/legal/privacy-policy");
        languageUrls.put("pl", "https://www.vendor-pl.example/company/legal/privacy-policy");
        languageUrls.put("uk", "https://www.vendor-uk.example/company/legal/privacy-policy");
        languageUrls.put("en", "https://www.vendor.example/company/legal/privacy-policy");
        languageUrls.put("ru", "https://www.vendor-ru.example/company/legal/privacy-policy");
        languageUrls.put("zh", "https://www.vendor-cn.example/company/legal/privacy-policy");
        languageUrls.put("ja", "https://www.vendor-jp.example/company/legal/privacy-policy");
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if(language != null && !language.isEmpty()){
            String url = languageUrls.get(language);
            if(url != null && !url.isEmpty()){
                defaultURL = url;
            }
        }
        return defaultURL;
    }

}
