/*
 * Loads the URL from the intent extra "url" into a WebView with JavaScript disabled, and sends the
 * rendered page to the system print service to be printed or saved as PDF. The extra "sm" selects
 * how the page is scaled. Both the pdf and print handlers go through printView.
 */
package cymevan.net.serafah;

import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cymevan.net.serafah.b.AppUtils;

public class WebActivity extends AppCompatActivity {
    /**
     * Stays "" when the intent has no "url" extra, and that empty string is then passed to
     * loadUrl.
     */
    private String url = "";
    private String displayMode = "";
    private WebView webView;
    private TextView pdfLabel;

    private void printView(WebView webView) {
        PrintManager printManager = (PrintManager) this.getSystemService(PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " تصدير";

        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        AppUtils.setupToolbar(this, "الطباعة والتصدير", "");

        Bundle bundle = getIntent().getExtras();

        // Checking bundle.get first keeps the "" defaults when a key is absent, so the later
        // equals and loadUrl calls never see null.
        if (bundle != null && bundle.get("url") != null) url = bundle.getString("url");
        if (bundle != null && bundle.get("sm") != null) displayMode = bundle.getString("sm");

        webView = findViewById(R.id.webView);
        pdfLabel = findViewById(R.id.txtpdf);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.canGoBack();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Loads every followed link inside this WebView and returns true, so navigation never
            // leaves to an external browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }
        });

        // Display mode "1" keeps the default page scaling
        if (!displayMode.equals("1")) {
            // Overview mode plus a wide viewport fit the page width to the screen, and pinch zoom
            // is enabled without the on-screen zoom buttons.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
        }

        webView.loadUrl(url);
    }

    public void pdf(View v) {
        // Printing runs only above API 19 (KITKAT). On those older devices the tap does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            printView(webView);
        }
    }

    /**
     * Print and PDF open the same system print dialog, where the user chooses a printer or PDF
     * output.
     */
    public void print(View v) {
        pdf(null);
    }
}
