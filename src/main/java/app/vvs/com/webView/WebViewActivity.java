/*
 * Shows one web page with JavaScript on and a back arrow. The title comes from the TITLE extra,
 * and the address comes from the URL extra after server has applied any replacement host.
 */
package app.vvs.com.webView;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.vvs.com.R;
import app.vvs.com.util.CommonUtils;

/**
 * Plays the page given as "URL", titled by "TITLE".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was just set, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("TITLE"));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps tapped links inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(CommonUtils.server(getIntent().getStringExtra("URL")));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back, closing this page.
        onBackPressed();
        return true;
    }
}
