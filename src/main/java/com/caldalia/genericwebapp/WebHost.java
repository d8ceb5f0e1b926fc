/*
 * Hosts a web app in one WebView and gives its pages native features. Pages reach the native side
 * by loading or requesting URLs that contain /__APP_CODE__/ or /__GENERIC_APP_CODE__/, using the
 * two app codes read in onCreate. The WebView clients catch these URLs, post them to the main
 * thread, and handleBridgeCall dispatches on the segment after the tag, replying by calling
 * JavaScript functions the page names. Root URL, offline cache URL and environment come from
 * stored settings over resource defaults and can be replaced at runtime. Payments need
 * stripe/IsAvailable before TakePayment, which uses the clients it creates; push tokens and
 * notifications arrive as local broadcasts.
 */
package com.caldalia.genericwebapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.caldalia.genericwebapp.Intent.FCMId;
import com.caldalia.genericwebapp.util.Assets;
import com.caldalia.genericwebapp.util.KeyValuePair;
import com.caldalia.genericwebapp.util.Logger;
import com.caldalia.genericwebapp.util.Talker;
import com.caldalia.genericwebapp.util.Vibrate;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebHost extends AppCompatActivity
{
    /**
     * Channel id used both when creating the channel on Android O and later and when building each
     * notification, so the two uses must stay equal.
     */
    private final static String NOTIFICATION_CHANNEL = "Default";

    /**
     * Name of the fallback page that getOfflineContent serves when no page matches the requested
     * name; the bundled copy is read with ".html" appended.
     */
    private final static String ASSET_NAME_DEFAULT = "default";

    /**
     * Body served for intercepted bridge and offline requests, so the page gets an immediate reply
     * and the request never goes to the network.
     */
    private static final String SUCCESS_JSON = "{\"success\": true}";

    /**
     * Request code passed with the storage and camera permission requests made by get_file.
     */
    private static final int file_perm = 2;

    /**
     * Regular expressions from resources. A URL opens outside the WebView when it matches any one
     * of them in full, because String.matches anchors the pattern at both ends.
     */
    private String[] externalURLs;

    /**
     * MIME filter for ACTION_GET_CONTENT in both file chooser paths, so only images are offered
     * for picking.
     */
    private static String FILE_CHOOSER_TYPE = "image/*";

    /**
     * Request code for file chooser activities; onActivityResult only builds upload results when
     * it sees this code in its default branch.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;

    private static final int loc_perm = 1;

    /**
     * Request codes for the permission requests made at startup by requestGPSPermission and
     * requestExternalPermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 5001;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL = 5002;

    /**
     * Ties the Google Pay sheet started through AutoResolveHelper to the payment branch of
     * onActivityResult.
     */
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 7357;

    /**
     * Created only by the stripe IsAvailable bridge command; until that runs it is null, so
     * isReadyToPay and payWithGoogle depend on IsAvailable being called first.
     */
    private PaymentsClient paymentsClient;

    /**
     * JavaScript function name taken from the first TakePayment argument; after the payment method
     * is created it is called as callback('orderId','paymentMethodId').
     */
    private String paymentMethodCallback;

    private String orderId;

    /**
     * Created together with paymentsClient in the IsAvailable branch, using the publishable key
     * the page supplies.
     */
    private Stripe stripe;

    /**
     * Pending callback for the page's file input. The WebView waits on it, so each stored callback
     * is answered once, with null on cancel, and cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    private ValueCallback<Uri> legacyFileUploadCallback;
    /**
     * "file:" URI string of the temporary camera image; used as the upload result when the chooser
     * returns without data, as a camera capture usually does.
     */
    private String cameraPhotoPath;

    private WebView vWebView;
    private ProgressBar vProgressBar;
    private View vSplash;

    /**
     * Stored settings that override the resource defaults for root URL, offline cache URL,
     * environment and the review prompt time.
     */
    private KeyValuePair settings = null;

    private TextView tEnvironment;

    /**
     * Created in onCreate and shut down in onDestroy; the speak bridge command passes phrases to
     * it.
     */
    private Talker talker;

    private String paymentMethodId;

    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;

    private SwipeRefreshLayout vSwipeRefreshLayout;

    /**
     * Both codes form bridge URL tags in isBridgeURL and go into the user agent. They must be read
     * before setUpWebView, which compares them.
     */
    private String GENERIC_APP_CODE;
    private String APP_CODE;

    /**
     * Set by the IsAvailable command and later passed to GooglePayConfig when building the
     * tokenization part of a payment request.
     */
    private String stripePublishableKey;

    private View gPayButton;

    private Offline offline;

    //callback set by web
    private String mPushCallBack = null;
    /**
     * When set, a back press first calls this page function; a JavaScript result of true means the
     * page dealt with the press.
     */
    private String mBackActionCallBack = null;
    /**
     * Same contract as mBackActionCallBack, but for pull-to-refresh; refreshWebviewHandler clears
     * it after each native reload.
     */
    private String mRefreshActionCallBack = null;

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager.
     */
    private FCMIdReceiver fcmIdReceiver;
    private FCMNotificationReceiver fcmNotificationReceiver;

    /**
     * Turns a local notification broadcast into a system notification; tapping it reopens this
     * activity with the broadcast's url as an extra.
     */
    private class FCMNotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            createNotification(intent.getStringExtra(FCMId.EXTENDED_DATA_TITLE),
                    intent.getStringExtra(FCMId.EXTENDED_DATA_MESSAGE),
                    intent.getStringExtra(FCMId.EXTENDED_DATA_URL));
        }
    }

    /**
     * Passes each broadcast token on to the page, but only once a push callback has been
     * registered.
     */
    private class FCMIdReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            fcmIdUpdated(intent.getStringExtra(FCMId.EXTENDED_DATA_TOKEN));
        }
    }

    /**
     * Settings must exist before any config getter runs, and the app codes must be read before
     * setUpWebView builds the user agent. A "url" extra in the launch intent replaces the root URL
     * as the first page; unlike in onNewIntent it is loaded without resolving it against the root.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        externalURLs = getResources().getStringArray(R.array.external_launch_urls);

        settings = new KeyValuePair(this);

        offline = new Offline();

        // Starts the offline cache refresh from the configured cache URL before any UI is set up.
        offline.refreshCache(this, getOfflineCacheURLFromConfig());

        APP_CODE = getString(R.string.appcode);
        GENERIC_APP_CODE = getString(R.string.generic_appcode);

        String startUrl = null;
        Intent intent = getIntent();
        if (intent.getExtras() != null)
        {
            startUrl = intent.getStringExtra("url");
        }

        setContentView(R.layout.activity_web_host);

        vSwipeRefreshLayout = findViewById(R.id.vSwipeRefreshLayout);

        vWebView = this.findViewById(R.id.vWebView);
        vSplash = this.findViewById(R.id.vSplash);
        tEnvironment = this.findViewById(R.id.tEnvironment);
        vProgressBar = this.findViewById(R.id.vProgressBar);
        gPayButton = this.findViewById(R.id.pay);

        String environment = getEnvironmentFromConfig();

        Logger.d("Environment = " + environment);
        // Production shows no label; any other environment name is shown in the tEnvironment
        // overlay.
        if ("production".equals(environment)) environment = "";
        tEnvironment.setText(environment);

        registerFCMListener();
        registerFCMNotificationListener();

        setUpWebView();

        talker = new Talker(this);


        // keep the screen on if configured
        final boolean screen_on = getResources().getBoolean(R.bool.keep_screen_on);
        if (screen_on)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Passing true also clears cached files on disk, so each launch fetches the site anew.
        vWebView.clearCache(true);

        if (startUrl == null)
        {
            startUrl = getRootUrlFromConfig();
        }

        // Exposes a WebAppInterface object to page scripts as window.Android, a second channel
        // beside the bridge URLs.
        vWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        vWebView.loadUrl(startUrl);

        // Also turns on WebView remote debugging in debug builds, through bridgeChromeDebug.
        setupRefreshHandler();

        boolean gps = getResources().getBoolean(R.bool.requires_gps);
        // do we want to request gps permission at start?
        if (gps)
        {
            // Request permission
            requestGPSPermission();
        }

        // check for external permission
        requestExternalPermission();

        // Notifications are cleared on launch, as they are in onNewIntent, whichever one the user
        // tapped.
        clearAllNotifications();

        // Topic name is "<APP_CODE>-<environment>"; reconfigure leaves the old topic before it
        // changes the environment and joins the new one afterwards.
        FirebaseMessaging.getInstance().subscribeToTopic(getFCMTopic());
    }

    /**
     * Asks Google Pay asynchronously whether a card can be used and reports back by calling the
     * page function named by callback. For a callback "onReady", success gives onReady('Google'),
     * and a false result or a failed task gives onReady('').
     */
    private void isReadyToPay(final String callback) throws JSONException
    {
        IsReadyToPayRequest request = createIsReadyToPayRequest();

        // The call to isReadyToPay is asynchronous and returns a Task. We need to assign
        // a listener to be called once the Task completes.
        paymentsClient
                .isReadyToPay(request)
                .addOnCompleteListener(
                        new OnCompleteListener<Boolean>()
                        {
                            @Override
                            public void onComplete(Task<Boolean> task)
                            {
                                if (task.isSuccessful() && task.getResult())
                                {
                                    vWebView.evaluateJavascript(callback + "('Google')", null);
                                }
                                else
                                {
                                    vWebView.evaluateJavascript(callback + "('')", null);
                                }
                            }
                        });
    }

    /**
     * Builds the smallest readiness request: two auth methods and five card networks, the same
     * lists createPaymentDataRequest uses, so the two should change together.
     */
    private IsReadyToPayRequest createIsReadyToPayRequest() throws JSONException
    {
        JSONArray allowedAuthMethods = new JSONArray();
        allowedAuthMethods.put("PAN_ONLY");
        allowedAuthMethods.put("CRYPTOGRAM_3DS");

        JSONArray allowedCardNetworks = new JSONArray();
        allowedCardNetworks.put("AMEX");
        allowedCardNetworks.put("DISCOVER");
        allowedCardNetworks.put("JCB");
        allowedCardNetworks.put("MASTERCARD");
        allowedCardNetworks.put("VISA");

        JSONObject json = new JSONObject();
        json.put("allowedAuthMethods", allowedAuthMethods);
        json.put("allowedCardNetworks", allowedCardNetworks);

        return IsReadyToPayRequest.fromJson(json.toString());
    }

    /**
     * Expects at least seven elements: [0] callback name, [1] description, [2] merchant name, [3]
     * price, [4] country code, [5] currency, [6] order id. Fewer elements throw
     * ArrayIndexOutOfBoundsException. Besides building the request, it stores the callback and
     * order id in fields that onGooglePayResult reads later.
     */
    private PaymentDataRequest createPaymentDataRequest(String[] parameters) throws JSONException
    {
        Log.d("PAYMENT PARAMETERS", ": " + Arrays.toString(parameters));
        // orderId is first taken from the last element and then set again from element 6; with
        // exactly seven elements both are the same value.
        orderId = parameters[parameters.length - 1];
        paymentMethodCallback = parameters[0];
        String transactionDesc = parameters[1];
        String merchantName = parameters[2];
        String price = parameters[3];
        // Codes are upper-cased before use, so "gb" and "eur" become "GB" and "EUR".
        String countryCode = parameters[4].toUpperCase();
        String currency = parameters[5].toUpperCase();
        orderId = parameters[6];

        Log.d("merchantName: ", "_" + merchantName + "_");
        Log.d("transactionDesc: ", "_" + transactionDesc + "_");
        Log.d("price: ", " _" + price + "_");
        Log.d("countryCode: ", "_" + countryCode + "_");
        Log.d("currency: ", "_" + currency + "_");
        Log.d("orderId: ", "_" + orderId + "_");

        // The Stripe library supplies the tokenization block, so Google Pay returns a token tied
        // to this publishable key.
        GooglePayConfig googlePayConfig = new GooglePayConfig(stripePublishableKey);
        JSONObject tokenizationSpecificationObj = googlePayConfig.getTokenizationSpecification();

        JSONArray allowedAuthMethods = new JSONArray();
        allowedAuthMethods.put("PAN_ONLY");
        allowedAuthMethods.put("CRYPTOGRAM_3DS");

        JSONArray allowedCardNetworks = new JSONArray();
        allowedCardNetworks.put("AMEX");
        allowedCardNetworks.put("DISCOVER");
        allowedCardNetworks.put("JCB");
        allowedCardNetworks.put("MASTERCARD");
        allowedCardNetworks.put("VISA");


        JSONObject cardPaymentMethodObj = null;
        JSONArray paymentMethodsArray = null;
        JSONObject transactionInfoObj = null;
        JSONObject merchantInfoObj = null;


        cardPaymentMethodObj = new JSONObject().put("type", "CARD");


        // Requests a full billing address with phone number; emailRequired further down also asks
        // the payer for an email address.
        JSONObject cardPaymentMethodParamObj = new JSONObject()
                .put("allowedAuthMethods", allowedAuthMethods)
                .put("allowedCardNetworks", allowedCardNetworks)
                .put("billingAddressRequired", true)
                .put("billingAddressParameters", new JSONObject()
                        .put("format", "FULL")
                        .put("phoneNumberRequired", true));
        cardPaymentMethodObj.put("parameters", cardPaymentMethodParamObj);
        cardPaymentMethodObj.put("tokenizationSpecification", tokenizationSpecificationObj);

        paymentMethodsArray = new JSONArray().put(cardPaymentMethodObj);

        //transaction info
        transactionInfoObj = new JSONObject()
                .put("totalPrice", price)
                .put("totalPriceStatus", "FINAL")
                .put("currencyCode", currency)
                .put("countryCode", countryCode);

        merchantInfoObj = new JSONObject().put("merchantName", merchantName);

        JSONObject paymentRequestObj = new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", paymentMethodsArray)
                .put("transactionInfo", transactionInfoObj)
                .put("merchantInfo", merchantInfoObj)
                .put("emailRequired", true);

        return PaymentDataRequest.fromJson(paymentRequestObj.toString());
    }

    /**
     * AutoResolveHelper hands the result to onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE,
     * so nothing is returned here.
     */
    private void payWithGoogle(String[] paymentParameters) throws JSONException
    {
        PaymentDataRequest request = createPaymentDataRequest(paymentParameters);

        // Since loadPaymentData may show the UI asking the user to select a payment method, we use
        // AutoResolveHelper to wait for the user interacting with it. Once completed,
        // onActivityResult will be called with the result.
        AutoResolveHelper.resolveTask(
                paymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE);
    }

    /**
     * Like the other config getters, a stored value wins and the string resource is the default.
     */
    private String getOfflineCacheURLFromConfig()
    {
        return settings.get(KeyValuePair.PREFS_VALUE_OFFLINE_CACHE_URL, getString(R.string.offline_cache_url));
    }

    /**
     * A JSONException is only printed, so the page gets no callback for that payment attempt.
     */
    private void handleStripePayment(String[] paymentParameters)
    {
        try
        {
            payWithGoogle(paymentParameters);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private String getEnvironmentFromConfig()
    {

        return settings.get(KeyValuePair.PREFS_VALUE_ENVIRONMENT, getString(R.string.environment));
    }


    /**
     * Converts the Google Pay result into Stripe creation params and creates a payment method
     * asynchronously. On success it calls the function saved by createPaymentDataRequest, for
     * example paid('A1','ID') for order A1. Null payment data returns early, and onError does
     * nothing, so in both cases the page hears nothing.
     */
    public void onGooglePayResult(Intent intent) throws JSONException
    {
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        if (paymentData == null)
        {
            return;
        }

        JSONObject paymentDataJsonObj = new JSONObject(paymentData.toJson());
        PaymentMethodCreateParams params = PaymentMethodCreateParams.createFromGooglePay(paymentDataJsonObj);

        stripe.createPaymentMethod(params, new ApiResultCallback<PaymentMethod>()
        {
            @Override
            public void onSuccess(PaymentMethod result)
            {
                Gson gson = new Gson();
                Log.d("========.=========",
                        "================================================================================");
                Log.d("==========.=======",
                        "======================================.=========================.=================");
                Log.d("===.==============",
                        "================================================================================");
                Log.d("=========.==.======",
                        "=================================.===============================================");
                Log.d("===.==============",
                        "================================================================================");
                Log.d("=======.==========",
                        "================================================================================");

                Log.d("PaymenthMethodResponse", result.toString());

                Log.d("======.===========",
                        "===============.=================================================================");
                Log.d("=====.====.========",
                        "================================================================================");
                Log.d("=================",
                        "================================================================================");
                Log.d("=================",
                        "================================================================================");

                Log.d("PaymenthMethodResponse", gson.toJson(result));

                Log.d("=============.====",
                        "================================================================================");
                Log.d("=================",
                        "===================================.=============================================");
                Log.d("=======.==========",
                        "================================================================================");
                Log.d("=================",
                        "=================================================================.===============");
                Log.d("=====.============",
                        "======.==========================================================================");
                Log.d("=================",
                        "================================================================================");
                Log.d("===========.======",
                        "================================================================================");
                Log.d("===.==============",
                        "==================================================================.==============");
                Log.d("=================",
                        "===========================================.================================.=====");
                Log.d("===.==============",
                        "================================================================================");
                // The id is also kept in a field; both values are wrapped in single quotes to form
                // the JavaScript call string.
                paymentMethodId = result.id;
                String cb = paymentMethodCallback;
                cb = cb + "('"+orderId+"','"+paymentMethodId+"')";
                Logger.d("JAVASCRIPT: " + cb);
                vWebView.evaluateJavascript(cb,null);
            }

            @Override
            public void onError(Exception e)
            {
            }
        });


    }

    /**
     * Runnable carrying one bridge URL so that handleBridgeCall runs on the main looper.
     * shouldInterceptRequest is called on a WebView background thread, and WebView and view
     * methods must be called on the UI thread.
     */
    private class UIThreadHandler implements Runnable
    {
        String url;

        UIThreadHandler(String url)
        {
            this.url = url;
        }

        @Override
        public void run()
        {

            handleBridgeCall(url);

        }
    }

    /**
     * Two routes: the Google Pay request code, and everything else, which is treated as a file
     * chooser return.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        // Only a successful result with data is converted; a parse error is
                        // printed and the page gets no callback.
                        if (data != null)
                        {
                            try
                            {
                                onGooglePayResult(data);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user cancelled the payment attempt
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        AutoResolveHelper.getStatusFromIntent(data);
                        break;
                }
                break;

            // Any other request code lands here. results stays null unless the chooser returned
            // OK, so a cancel or another code answers a pending upload with null.
            default:
                Uri[] results = null;
                // Colors the status bar with colorPrimary once another activity has returned.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK)
                {
                    if (requestCode == FILE_CHOOSER_REQUEST)
                    {
                        if (null == fileUploadCallback)
                        {
                            return;
                        }

                        // If we have data in the response, use as the result
                        if (data != null && data.getDataString() != null)
                        {
                            String dataString = data.getDataString();
                            if (dataString != null)
                            {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                        else
                        {
                            // If there is no data, then we may have taken a photo.  Return the image path to the server
                            if (cameraPhotoPath != null)
                            {
                                results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            }
                        }
                    }
                }
                // Answering and then clearing the callback releases the page's file input; the
                // WebView accepts only one answer per callback.
                if (fileUploadCallback != null)
                {
                    fileUploadCallback.onReceiveValue(results);
                }
                fileUploadCallback = null;
                break;
        }

    }

    /**
     * A tapped notification can deliver a new "url" to the running activity. Relative values are
     * resolved against the root URL: with a root path of /app/, "page" loads /app/page on the same
     * host and "/other" replaces the whole path. A malformed value, or no value at all, loads the
     * root.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        String newUrl = null;
        String startUrl = null;
        if (intent.getExtras() != null)
        {
            startUrl = intent.getStringExtra("url");
        }
        clearAllNotifications();

        if (startUrl != null)
        {
            // resolve relative urls against the root url
            try
            {
                URL base = new URL(getRootUrlFromConfig());
                URL url = new URL(base, startUrl);
                newUrl = url.toString();
            }
            catch (MalformedURLException ex)
            {
            }
        }

        if (newUrl == null)
        {
            newUrl = getRootUrlFromConfig();
        }

        vWebView.loadUrl(newUrl);
    }

    /**
     * evaluateJavascript returns the result as JSON, so only a boolean true comes back as "true".
     * A function returning the string 'true' yields "\"true\"" and still triggers the default back
     * handling.
     */
    @Override
    public void onBackPressed()
    {
        if (mBackActionCallBack == null)
        {
            webViewGoBack();
        }
        else
        {
            String cb = mBackActionCallBack;

            cb += "()";

            vWebView.evaluateJavascript(cb, (result) ->
            {
                if (!result.equals("true"))
                    webViewGoBack();
            });
        }
    }

    /**
     * While the splash is showing, back hides it, after bridgeShowSplash's 500 ms delay, instead
     * of navigating. Otherwise back goes through the WebView history and, once that is empty, to
     * the default activity back handling.
     */
    private void webViewGoBack()
    {
        // Are we showing the splash screen? Then we don't want to go back!
        if (vSplash.getVisibility() == View.VISIBLE)
        {
            bridgeShowSplash(false);
        }
        else if (vWebView.canGoBack())
        {
            vWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * The URL must match a whole pattern, so a pattern needs wildcards such as .* around a host
     * name to catch full URLs; an empty list never matches.
     */
    private boolean isExternalURL(final String url)
    {
        for (int i = 0; i < externalURLs.length; i++)
        {
            if (url.matches(externalURLs[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True for any URL with "checkout" anywhere in it, the query string included.
     */
    private boolean isCheckoutURL(final String url)
    {
        return url.contains("checkout");
    }

    /**
     * Sets up settings, downloads, the chrome client and the page client for vWebView. It reads
     * both app codes, so onCreate calls it only after they are loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setUpWebView()
    {
        CookieManager.getInstance().setAcceptCookie(true);

        final WebSettings websettings = vWebView.getSettings();

        String userAgent = websettings.getUserAgentString();
        // With a generic code "gwa", an app code "shop" and version "2.0", the suffix is " gwa/2.0
        // (gwa-android ANDROID_GWA_APP_1.5.1) shop/2.0"; the app code part is added only when the
        // two codes differ.
        String userAgentVersion = " " + GENERIC_APP_CODE + "/" + BuildConfig.VERSION_NAME +
                " (" + GENERIC_APP_CODE + "-android" + " " + "ANDROID_GWA_APP_1.5.1" + ")";
        if (!GENERIC_APP_CODE.equals(APP_CODE))
        {
            userAgentVersion += " " + APP_CODE + "/" + BuildConfig.VERSION_NAME;
        }
        userAgent += userAgentVersion;
        websettings.setUserAgentString(userAgent);

        websettings.setSaveFormData(true);

        //genericwebapp cannot save form from it's webview
        websettings.setSaveFormData(false);


        //genericwebapp cannot support zoom
        websettings.setSupportZoom(false);

        //genericwebapp cannot access the genericwebapp file system from any files it loads
        websettings.setAllowFileAccess(false);
        websettings.setAllowFileAccessFromFileURLs(false);
        websettings.setAllowUniversalAccessFromFileURLs(false);

        //so a pc sized version of the server site is shown
        websettings.setUseWideViewPort(true);

        //DOM storage use is allowed
        websettings.setDomStorageEnabled(true);

        // NARROW_COLUMNS makes text columns fit the screen width where the WebView supports it.
        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Allow webview to open new windows
        websettings.setSupportMultipleWindows(true);

        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        vWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // MIXED_CONTENT_ALWAYS_ALLOW lets HTTPS pages load HTTP subresources; it is set again a
        // few lines below with the same value.
        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // hide scroll bar of webview
        vWebView.setVerticalScrollBarEnabled(false);

        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        vWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        final boolean allow_download = getResources().getBoolean(R.bool.allow_downloads);
        if (allow_download)
        {
            // Downloads go to the public Downloads folder through DownloadManager, which posts a
            // notification when they finish. The file name comes from a quoted filename in
            // Content-Disposition: for attachment; filename="report.pdf", s points just past the
            // opening quote and e at the closing one, giving report.pdf.
            vWebView.setDownloadListener((url, userAgent1, contentDisposition, mimeType, contentLength) ->
            {
                String filename = null;

                final String filenameTag = "filename=\"";
                if (contentDisposition != null && contentDisposition.contains(filenameTag))
                {
                    final int s = contentDisposition.indexOf(filenameTag) + filenameTag.length();
                    final int e = contentDisposition.indexOf("\"", s);
                    // e > s needs a non-empty name: filename="" gives e == s, and a missing
                    // closing quote gives e == -1. Both cases, and an unquoted filename, fall back
                    // to URLUtil.guessFileName.
                    if (e > s) filename = contentDisposition.substring(s, e);
                }
                if (filename == null) filename = URLUtil.guessFileName(url, contentDisposition, mimeType);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);//Name of file
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            });
        }


        // Starting value until the chrome client reports real progress.
        this.vProgressBar.setProgress(50);

        //Webview Supporting file upload
        vWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, final int newProgress)
            {
                // The bar hides at 100 and shows again with the new value as soon as a later load
                // reports less.
                if (newProgress == 100)
                {
                    vProgressBar.setVisibility(View.GONE);
                }
                else
                {
                    vProgressBar.setVisibility(View.VISIBLE);
                    vProgressBar.setProgress(newProgress);
                }
            }

            // Handles window.open and target=_blank. The WebView fills the message's data with the
            // focused link, its "url" key is opened outside the app, and false tells the WebView
            // that no new window was created. A null url is ignored by launchExternalURL.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                view.getHitTestResult().getExtra();
                Message href = view.getHandler().obtainMessage();

                if (href != null)
                {
                    view.requestFocusNodeHref(href);
                    String data = href.getData().getString("url");
                    launchExternalURL(data);

                }

                return false;
            }

            //file upload for lollipop
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Permission requests are asynchronous; the chooser below opens at once and does
                // not wait for the user's answer.
                get_file();

                // A still-pending earlier callback is answered with null before being replaced, so
                // the WebView never keeps a stale upload open.
                if (fileUploadCallback != null)
                {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(FILE_CHOOSER_TYPE);

                Intent[] intentArray;
                // The camera is offered only when a camera app exists and the temporary file could
                // be created; an IOException drops the camera option and leaves the gallery
                // picker.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    File pictureFile = null;
                    try
                    {
                        pictureFile = create_image();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    }
                    catch (IOException ex)
                    {
                        Logger.e("Image file creation failed", ex);
                    }
                    if (pictureFile != null)
                    {
                        // Stored with the "file:" scheme so Uri.parse in onActivityResult yields a
                        // file URI the page can upload.
                        cameraPhotoPath = "file:" + pictureFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                    }
                    else
                    {
                        takePictureIntent = null;
                    }
                }

                if (takePictureIntent != null)
                {
                    intentArray = new Intent[]{takePictureIntent};
                }
                else
                {
                    intentArray = new Intent[]{};
                }

                // The gallery picker is the chooser's main intent, and the camera capture is added
                // as an extra initial choice.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST);

                return true;
            }

            //OS older than lollipop
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {

                legacyFileUploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(FILE_CHOOSER_TYPE);
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_REQUEST);
            }
            //for gps
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                boolean hasLocationPermission = (ContextCompat.checkSelfPermission(WebHost.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                callback.invoke(origin, hasLocationPermission, false);
            }

            // Routes page console output to the app logger by level, for example "JS Console -
            // @12: hello". LOG, TIP and any other level go to info, and returning true keeps the
            // WebView from logging the message again.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                String msg = "JS Console - @" + consoleMessage.lineNumber() + ": " + consoleMessage.message();
                switch (consoleMessage.messageLevel())
                {
                    case DEBUG:
                        Logger.d(msg);
                        break;
                    case ERROR:
                        Logger.e(msg);
                        break;
                    case WARNING:
                        Logger.w(msg);
                        break;
                    default:
                        Logger.i(msg);

                }
                return true;
            }
        });


        websettings.setJavaScriptEnabled(true);
        vWebView.setWebViewClient(new WebViewClient()
        {
            // Adds a speechSynthesis substitute on pages that lack one. Its speak() navigates to
            // /__GENERIC_APP_CODE__/speak?phrase=..., which shouldOverrideUrlLoading treats as a
            // bridge call that ends in bridgeSpeak reading the phrase parameter.
            @Override
            public void onPageFinished(WebView view, String url)
            {

                // Ensure that onSpeechSynthesis API is present
                String javascript = "if (typeof(window.speechSynthesis) == 'undefined') {" +
                        " class SpeechSynthesisUtterance { constructor(text) { this.text = text } };" +
                        " class AppSpeechSynthesis {" +
                        " speak(utterance) { console.log('Speak: ' + utterance.text); " +
                        "window.location.href = '/__" + GENERIC_APP_CODE + "__/speak?phrase=' + encodeURIComponent(utterance.text)} };" +
                        " window.speechSynthesis = new AppSpeechSynthesis();" +
                        " }";
                view.evaluateJavascript(javascript, null);

                // avoids splash staying on screen in several failure cases
                bridgeShowSplash(false);
            }

            // Runs for each resource request on a WebView background thread. Bridge URLs requested
            // by scripts or elements are posted to the UI thread and answered with SUCCESS_JSON.
            // Offline URLs get the same body with no content, since offline pages are only loaded
            // when navigated to. Everything else goes to the network as usual.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {

                if (isBridgeURL(url)) {
                    handleBridgeCallOnUI(url);
                    InputStream content = null;
                    try {
                        content = new ByteArrayInputStream(SUCCESS_JSON.getBytes(StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return new WebResourceResponse("text/html", "UTF-8", content);
                }

                if (isOfflineURL(url))
                {
                    InputStream content = null;
                    try
                    {
                        content = new ByteArrayInputStream(SUCCESS_JSON.getBytes(StandardCharsets.UTF_8.name()));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    return new WebResourceResponse("text/html", "UTF-8", content);
                }
                return super.shouldInterceptRequest(view, url);
            }

            //first check if to launch in external browser or not
            //start external browser incase url matches external_urls settings
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {

                Log.v("Should Override Url", url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }
                 if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }

                if (isBridgeURL(url))
                {
                    handleBridgeCallOnUI(url);
                    return true;
                }
                if (isOfflineURL(url))
                {
                    handleOfflineURL(url);
                    return true;
                }
                if (isExternalURL(url))
                {
                    launchExternalURL(url);
                    return true;
                }
                else
                {
                    // Four seconds after navigating to a URL containing "payment-success", the
                    // review prompt may appear; the check uses the captured URL, not whatever page
                    // is showing by then.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (isPaymentSuccessURL(url))
                            {
                                loadAppReviewRatingPopUp();
                            }
                        }
                    }, 4000);


                    // The URL is loaded here and true returned, so every in-app navigation goes
                    // through this loadUrl call.
                    view.loadUrl(url);
                    return true;
                }
            }

        });

        // Geolocation must be enabled for the WebView to call onGeolocationPermissionsShowPrompt
        // at all.
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setGeolocationEnabled(true);
        Log.v("setting Javascript", "test");

    } //setup webview closed

    //check for file permission
    public void get_file()
    {
        String per[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
        if (!check_permission(2) &&!check_permission(3))
        {
            ActivityCompat.requestPermissions(WebHost.this, per, file_perm);
        }
        else if (!check_permission(2))
        {
            ActivityCompat.requestPermissions(WebHost.this, new String[]{per[0]}, file_perm);
        }
        else if (!check_permission(3))
        {
            ActivityCompat.requestPermissions(WebHost.this, new String[]{per[1]}, file_perm);
        }
    }

    //file permission support
    public boolean check_permission(int permission_num)
    {
        boolean granted = false;

        switch (permission_num)
        {
            case 1:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;

            case 2: //file permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;

            case 3: //camera permission
                Logger.d("Camera permission? " + ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA));
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                {
                    granted = true;
                }
                break;
            }
        return granted;
    }

    @SuppressLint("SimpleDateFormat")
    private File create_image() throws IOException
    {
        @SuppressLint("SimpleDateFormat") String file_name = "file_" + new SimpleDateFormat("yyyy_MM_ss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(file_name, ".jpg", storageDir);

    }

    /**
     * Takes the name after the first path segment: for /__offline__/news, indexOf("/", 1) finds
     * the slash at index 12 and the name is "news", while /__offline__/a/b gives "a/b". This
     * assumes the offline tag is the first segment. The page is loaded with the root URL as base
     * so its relative links resolve against the site.
     */
    private void handleOfflineURL(final String url)
    {
        Uri uri = Uri.parse(url);
        String basePath = uri.getPath();
        // drop the leading /__offline__/ segment
        basePath = basePath.substring(basePath.indexOf("/", 1) + 1);
        Logger.d("Looking for offline content " + basePath);
        String output = getOfflineContent(basePath);
        vWebView.loadDataWithBaseURL(getRootUrlFromConfig(), output, "text/html", "UTF-8", null);
    }

    private String getRootUrlFromConfig()
    {

        return settings.get(KeyValuePair.PREFS_VALUE_ROOT_URL, getString(R.string.root_url));
    }

    /**
     * Lookup order is the cached page, the bundled asset, the cached default page, and finally the
     * bundled default.html.
     */
    private String getOfflineContent(final String basePath)
    {
        if (offlineCacheExists(basePath))
        {
            return offlineContent(basePath);
        }
        else if (Assets.assetExists(this, basePath))
        {
            return Assets.loadContentFromFile(this, basePath + ".html");
        }
        else if (offlineCacheExists(ASSET_NAME_DEFAULT))
        {
            return offlineContent(ASSET_NAME_DEFAULT);
        }
        else
        {
            return Assets.loadContentFromFile(this, ASSET_NAME_DEFAULT + ".html");
        }
    }

    private String offlineContent(final String basePath)
    {
        Logger.d("Retrieve offline cache " + basePath);
        return offline.getCache(this, basePath);
    }

    private boolean offlineCacheExists(final String basePath)
    {
        Logger.d("Does offline cache " + basePath + " exist?");
        return offline.cacheExists(this, basePath);
    }

    private boolean isOfflineURL(final String url)
    {

        // Matches the tag anywhere in the URL, query string included.
        return url.contains("/__offline__/");
    }

    /**
     * With app code "shop" and generic code "gwa", any URL containing /__shop__/ or /__gwa__/
     * counts as a bridge call, wherever it appears in the URL.
     */
    private boolean isBridgeURL(final String url)
    {
        String localBridgeTag = "/__" + APP_CODE + "__/";
        String globalBridgeTag = "/__" + GENERIC_APP_CODE + "__/";


        return ((url.contains(localBridgeTag)) || (url.contains(globalBridgeTag)));
    }

    private boolean isPaymentSuccessURL(final String url)
    {
        String paySuccess = "payment-success";

        return (url.contains(paySuccess));
    }

    /**
     * Besides wiring pull-to-refresh, this turns on remote debugging for debug builds only.
     */
    private void setupRefreshHandler()
    {
        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.vSwipeRefreshLayout);

        bridgeChromeDebug(null, null);

        mySwipeRefreshLayout.setOnRefreshListener(
                // Pull down to refresh
                this::handleRefresh
        );
    }

    /**
     * Clearing the refresh callback means a page has to register it again after each native
     * reload.
     */
    private void refreshWebviewHandler()
    {
        vWebView.reload();
        vSwipeRefreshLayout.setRefreshing(false);
        mRefreshActionCallBack = null;
    }

    /**
     * The spinner is stopped first, so it never waits on the page. With a registered callback, a
     * JavaScript result of true means the page handled the refresh; anything else triggers a
     * native reload.
     */
    private void handleRefresh()
    {
        Log.v("HandleRefresh","refreshed");
        vSwipeRefreshLayout.setRefreshing(false);
        if (mRefreshActionCallBack == null)
        {
            refreshWebviewHandler();
        }
        else
        {
            String cb = mRefreshActionCallBack;
            cb += "()";
            vWebView.evaluateJavascript(cb, (result) ->
            {
                if (!result.equals("true"))
                    refreshWebviewHandler();

                // Assuming the javascript callback does not reload the vWebView
                else
                    vSwipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /**
     * Without a registered callback the token is not kept; setPushCallBack later reads the current
     * token again.
     */
    private void fcmIdUpdated(final String fcmRegistrationId)
    {
        if (havePushCallback()) pushCallback(fcmRegistrationId);
    }

    /**
     * Builds cb('token'); the token is placed inside single quotes as it is.
     */
    private void pushCallback(final String fcmRegistrationId)
    {
        String cb = mPushCallBack;

        cb += "('" + fcmRegistrationId + "')";

        vWebView.evaluateJavascript(cb, null);
    }

    /**
     * Sends an existing token straight away; later token changes arrive through FCMIdReceiver and
     * reuse the same callback.
     */
    private void setPushCallBack(String cb)
    {
        String token = getCurrentFCMToken();

        mPushCallBack = cb;

        if (token != null) pushCallback(token); // Call right away if available
    }

    private boolean havePushCallback()
    {
        return mPushCallBack != null;
    }

    /**
     * Posting defers the call until the current WebView callback returns, and it moves calls that
     * come from shouldInterceptRequest's background thread onto the main thread.
     */
    public void handleBridgeCallOnUI(String url)
    {
        UIThreadHandler bridgeCallThread = new UIThreadHandler(url);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(bridgeCallThread);
    }

    /**
     * For /__gwa__/notification/create, split gives ["", "__gwa__", "notification", "create"],
     * dropping the tag leaves the command "notification", and dropping the command leaves ["",
     * "create"]. params[0] is therefore always the empty string and arguments start at params[1],
     * which is why handlers treat a length of 1 as no arguments. The path must have a command
     * segment after the tag, or params[1] is out of range.
     */
    private void handleBridgeCall(String url)
    {
        Uri uri = Uri.parse(url);
        String[] params = uri.getPath().split("/");
        params = ArrayUtils.remove(params, 1); // remove the initial underscored thing
        String command = params[1];
        params = ArrayUtils.remove(params, 1); // remove the actual command
        switch (command)
        {
            case "notification":
                bridgeNotification(params, uri);
                break;

            case "speak":
                bridgeSpeak(params, uri);
                break;

            case "vibrate":
                bridgeVibrate(params, uri);
                break;

            case "chromedebug":
                bridgeChromeDebug(params, uri);
                break;

            case "home":
                bridgeHome();
                break;

            case "getpushtoken":
                bridgeGetPushToken(params, uri);
                break;

            case "getconfig":
                bridgeGetConfig(params, uri);
                break;

            case "setpushtokencallback":
                bridgeSetPushTokenCallback(params, uri);
                break;

            case "backaction":
                bridgeBackAction(params, uri);
                break;

            case "refreshaction":
                bridgeRefreshAction(params, uri);
                break;

            case "badgecount":
                bridgeBadgeCount(params, uri);
                break;

            case "reload":
                bridgeReload(params, uri);
                break;

            case "changeroot":
                bridgeChangeRoot(params, uri);
                break;

            case "splash":
                bridgeSplash(params, uri);
                break;

            case "swipetorefresh":
                bridgeSwipeToRefresh(params, uri);
                break;

            case "externalurl":
                bridgeExternalURL(params, uri);
                break;

            case "calendar":
                bridgeCalendar(params, uri);
                break;

            case "stripe":
                handleStripeCall(params);
                break;
            default:
                Logger.d("Unknown Bridge Call: " + url);
                break;
        }

        // The optional bridgeCallback query parameter is called with no arguments after any
        // handler that returns normally, including ones that only logged an error.
        String cb = uri.getQueryParameter("bridgeCallback");

        if (cb != null)
        {
            cb += "()";
            vWebView.evaluateJavascript(cb, null);
        }

    }

    /**
     * Needs exactly one argument, for example /__gwa__/badgecount/3, and only logs it.
     */
    private void bridgeBadgeCount(String[] params, Uri uri)
    {
        if (params.length != 2)
        {
            _bridgeError("only expecting 1 parameter", uri);
            return;
        }
        // Can't anything with this on android, since there is no standard way to handle it
        Logger.d("Would be setting badge count to " + params[1]);
    }

    /**
     * Needs exactly one argument: "1" enables pull-to-refresh and any other value disables it.
     */
    private void bridgeSwipeToRefresh(String[] params, Uri uri)
    {
        if (params.length != 2)
        {
            _bridgeError("only expecting 1 parameter", uri);
            return;
        }

        boolean enable = false;
        if (params[1].equalsIgnoreCase("1")) enable = true;

        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.vSwipeRefreshLayout);

        mySwipeRefreshLayout.setEnabled(enable);
    }

    /**
     * Ignores its arguments; remote debugging follows BuildConfig.DEBUG only.
     */
    private void bridgeChromeDebug(String[] params, Uri uri)
    {
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    }

    /**
     * Only the "create" subcommand does anything; other names are ignored without an error.
     */
    private void bridgeCalendar(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String subcommand = params[1];

        if (subcommand.length() == 0)
        {
            _bridgeError("no subcommand specified (create)", uri);
            return;
        }

        switch (subcommand)
        {
            case "create":
                bridgeCalendarCreate(params, uri);
                break;
        }
    }

    /**
     * Takes no path arguments; the target comes from the url query parameter, and when that is
     * missing launchExternalURL does nothing.
     */
    private void bridgeExternalURL(String[] params, Uri uri)
    {
        if (params.length != 1)
        {
            _bridgeError("too many params", uri);
            return;
        }

        String url = uri.getQueryParameter("url");

        launchExternalURL(url);
    }

    /**
     * Picks the intent action by scheme: tel: opens the dialer, mailto: a compose screen, and
     * anything else a VIEW intent.
     */
    private void launchExternalURL(String url)
    {
        Logger.d("Need to launch external url " + url);
        if(url != null)
        {
            String action = Intent.ACTION_VIEW;
            if (url.startsWith("tel:"))
                action = Intent.ACTION_DIAL;
            if (url.startsWith("mailto:"))
                action = Intent.ACTION_SENDTO;
            Intent intent = new Intent(action, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * The stored time controls the prompt: the default "0" shows it, a future time waits, and -1
     * stops it for good. Declining stores now plus 2,592,000,000 ms (1000 × 60 × 60 × 24 × 30,
     * thirty days). Accepting opens the store app, falls back to the store web page, and stores -1
     * in either case.
     */
    private void loadAppReviewRatingPopUp(){
        long delayExAppStartedTimeStamp = Long.parseLong(settings.get(KeyValuePair.PREFS_VALUE_REVIEW_RENEW_TIME, "0"));

        if(System.currentTimeMillis() <= delayExAppStartedTimeStamp || delayExAppStartedTimeStamp < 0) return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.review_app_message)
                .setPositiveButton(R.string.review_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }finally {
                            // never ask again
                            settings.put(KeyValuePair.PREFS_VALUE_REVIEW_RENEW_TIME, String.valueOf(-1L));
                        }
                    }
                })
                .setNegativeButton(R.string.review_app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // ask again in 30 days
                        settings.put(KeyValuePair.PREFS_VALUE_REVIEW_RENEW_TIME, String.valueOf(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30)));
                    }
                }).show();
    }

    /**
     * The phrase comes from the query string, which the speechSynthesis substitute fills via
     * encodeURIComponent; a missing parameter passes null on.
     */
    private void bridgeSpeak(String[] params, Uri uri)
    {
        String phrase = uri.getQueryParameter("phrase");

        Logger.d("Speak '" + phrase + "'");

        talker.speak(phrase);
    }

    /**
     * Reads title, start, end, description and location from the query string; start and end use
     * the form yyyy-MM-ddTHH:mm:ss with a zone offset. If a date fails to parse, parseDate returns
     * null, getTime throws, and the catch prints it, so no calendar screen opens.
     */
    private void bridgeCalendarCreate(String[] params, Uri uri)
    {
        String title = uri.getQueryParameter("title");
        String start = uri.getQueryParameter("start");
        String end = uri.getQueryParameter("end");
        String description = uri.getQueryParameter("description");
        String location = uri.getQueryParameter("location");

        Date startDate;
        Date endDate;
        try
        {

            startDate = parseDate(start);
            endDate = parseDate(end);
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime())
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            if (description != null)
            {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            }
            if (location != null)
            {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Receives ["", sub, args...]. For /__gwa__/stripe/IsAvailable/onReady/KEY, args become
     * ["onReady", "KEY"]: the callback first and the publishable key second. TakePayment passes
     * its args to createPaymentDataRequest, CancelPayment calls args[0](true), and unknown
     * subcommands are ignored.
     */
    private void handleStripeCall(String[] parameters)
    {
        // drop the leading empty path segment
        String[] subParameters = ArrayUtils.remove(parameters, 0);
        String subcommand = subParameters[0];
        String[] params = ArrayUtils.remove(subParameters, 0);
        switch (subcommand)
        {
            case "IsAvailable":
                stripePublishableKey = params[1];

                Context context = getApplicationContext();

                PaymentConfiguration.init(
                        context,
                        stripePublishableKey
                );

                stripe = new Stripe(
                        context,
                        stripePublishableKey);

                // The payments client targets the production Google Pay environment and is created
                // anew on each IsAvailable call.
                paymentsClient =
                        Wallet.getPaymentsClient(
                                this,
                                new Wallet.WalletOptions.Builder()
                                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                        .build());

                // js callback name
                String isReadyToPayCallback = params[0];

                try
                {
                    isReadyToPay(isReadyToPayCallback);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;
            case "TakePayment":
                handleStripePayment(params);
                break;
            case "CancelPayment":
                String cb = params[0];
                vWebView.evaluateJavascript(cb + "(true)", null);
                break;
        }
    }

    /**
     * The XXX pattern accepts "Z" or offsets like "+01:00". Seconds must not have a fraction, and
     * any ParseException gives null.
     */
    private Date parseDate(String rfc3339)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        Date result = null;

        try
        {
            result = sdf.parse(rfc3339);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Loads the root URL that is configured now, so it reflects any changeroot.
     */
    private void bridgeHome()
    {
        vWebView.loadUrl(getRootUrlFromConfig());
    }

    private void bridgeReload(String[] params, Uri uri)
    {
        vWebView.reload();
    }

    /**
     * "create" reads title, message and url from the query string; "clear" removes all of this
     * app's notifications.
     */
    private void bridgeNotification(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String subcommand = params[1];

        if (subcommand.length() == 0)
        {
            _bridgeError("no subcommand specified (create / clear)", uri);
            return;
        }

        switch (subcommand)
        {
            case "create":
                bridgeNotificationCreate(params, uri);
                break;
            case "clear":
                bridgeNotificationClear(params, uri);
                break;
        }
    }

    /**
     * Needs a URL such as /__backaction/callback/onBack form, giving params ["", "callback",
     * "onBack"]; the function name is the third element.
     */
    private void bridgeBackActionSetCallback(String[] params, Uri uri)
    {
        if (params.length < 3)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String cb = params[2];

        if (cb.length() == 0)
        {
            _bridgeError("no callback specified", uri);
            return;
        }

        mBackActionCallBack = cb;
    }

    private void bridgeBackActionClear(String[] params, Uri uri)
    {
        mBackActionCallBack = null;
    }

    private void bridgeRefreshActionSetCallback(String[] params, Uri uri)
    {
        if (params.length < 3)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String cb = params[2];

        if (cb.length() == 0)
        {
            _bridgeError("no callback specified", uri);
            return;
        }

        mRefreshActionCallBack = cb;
    }

    private void bridgeRefreshActionClear(String[] params, Uri uri)
    {
        mRefreshActionCallBack = null;
    }

    /**
     * "callback" stores a page function for back presses; "normal" restores the default back
     * handling.
     */
    private void bridgeBackAction(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String subcommand = params[1];

        if (subcommand.length() == 0)
        {
            _bridgeError("no subcommand specified (create / clear)", uri);
            return;
        }

        switch (subcommand)
        {
            case "callback":
                bridgeBackActionSetCallback(params, uri);
                break;
            case "normal":
                bridgeBackActionClear(params, uri);
                break;
        }
    }

    /**
     * Same shape as bridgeBackAction: "callback" plus a function name, or "normal" to clear it.
     */
    private void bridgeRefreshAction(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String subcommand = params[1];

        if (subcommand.length() == 0)
        {
            _bridgeError("no subcommand specified (normal / callback)", uri);
            return;
        }

        switch (subcommand)
        {
            case "callback":
                bridgeRefreshActionSetCallback(params, uri);
                break;
            case "normal":
                bridgeRefreshActionClear(params, uri);
                break;
        }
    }

    /**
     * "on" shows the splash at once and "off" hides it after the delay; other values are ignored.
     */
    private void bridgeSplash(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String subcommand = params[1];

        if (subcommand.length() == 0)
        {
            _bridgeError("no subcommand specified (on / off)", uri);
            return;
        }

        switch (subcommand)
        {
            case "on":
                bridgeShowSplash(true);
                break;
            case "off":
                bridgeShowSplash(false);
                break;
        }
    }

    /**
     * Showing is immediate, while hiding waits 500 ms on this thread's looper. Several hide
     * requests in a row simply run one after another.
     */
    private void bridgeShowSplash(final boolean showSplash)
    {
        if (showSplash)
        {
            vSplash.setVisibility(View.VISIBLE);
        }
        else
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    vSplash.setVisibility(View.GONE);
                }
            }, 500);
        }
    }

    private void bridgeNotificationClear(String[] params, Uri uri)
    {
        clearAllNotifications();
    }

    /**
     * Each query parameter that is absent leaves that setting unchanged; with a callback the page
     * receives the new config instead of being sent to the new root.
     */
    private void bridgeChangeRoot(String[] params, Uri uri)
    {
        reconfigure(uri.getQueryParameter("root_url"),
                uri.getQueryParameter("offline_cache_url"),
                uri.getQueryParameter("environment"),
                uri.getQueryParameter("callback"));
    }

    private void clearAllNotifications()
    {
        Context applicationContext = getApplicationContext();
        NotificationManager nMgr = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nMgr != null)
            nMgr.cancelAll();
    }

    private void bridgeNotificationCreate(String[] params, Uri uri)
    {
        String title = uri.getQueryParameter("title");
        String message = uri.getQueryParameter("message");
        String url = uri.getQueryParameter("url");

        createNotification(title, message, url);
    }

    /**
     * Leaving the old topic must come before the environment changes, because getFCMTopic builds
     * the topic name from it. Cookies are cleared so the session does not carry over to the new
     * root.
     */
    private void reconfigure(String rootUrl, String offlineCacheUrl, String environment, String callback)
    {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(getFCMTopic());
        if (rootUrl != null)
            settings.put(KeyValuePair.PREFS_VALUE_ROOT_URL, rootUrl);
        if (offlineCacheUrl != null)
            settings.put(KeyValuePair.PREFS_VALUE_OFFLINE_CACHE_URL, offlineCacheUrl);
        if (environment != null)
            settings.put(KeyValuePair.PREFS_VALUE_ENVIRONMENT, environment);
        clearCookies(this);
        FirebaseMessaging.getInstance().subscribeToTopic(getFCMTopic());
        if (callback != null)
        {
            sendConfigToCallback(callback);
        }
        else
        {
            if (vWebView != null) vWebView.loadUrl(getRootUrlFromConfig());
        }
    }

    /**
     * For app code "shop" in environment "staging", the topic is "shop-staging".
     */
    private String getFCMTopic()
    {
        return APP_CODE + "-" + getEnvironmentFromConfig();
    }

    /**
     * API 22 and above use the asynchronous removal plus flush; older versions go through
     * CookieSyncManager so the removal is written to storage.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Every notification uses id 1, so a new one replaces the previous one. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses a single pending intent and updates its url extra to the latest
     * value. SINGLE_TOP delivers the tap to onNewIntent when this activity is already on top.
     */
    private void createNotification(String title, String message, String url)
    {

        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification) // notification icon
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(title) // title for notification
                .setContentText(message); // message for notification
        Intent intent = new Intent(this, WebHost.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.notify(1, builder.build());

    }

    /**
     * Creating a channel whose id already exists is allowed, so calling this before every
     * notification is fine; below Android O there are no channels to create.
     */
    private void createNotificationChannel()
    {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel defaultChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "Default Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableLights(true);
            defaultChannel.enableVibration(true);

            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(defaultChannel);
        }
    }

    /**
     * Expects a URL such as /__gwa__/setpushtokencallback/onToken; the name is params[1].
     */
    private void bridgeSetPushTokenCallback(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String cb = params[1];

        if (cb.length() == 0)
        {
            _bridgeError("no callback specified", uri);
            return;
        }

        setPushCallBack(cb);
    }

    /**
     * Replies at once with the current token; when no token exists yet, string concatenation
     * yields cb('null').
     */
    private void bridgeGetPushToken(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String cb = params[1];

        if (cb.length() == 0)
        {
            _bridgeError("no callback specified", uri);
            return;
        }

        String cmd = cb + "('" + getCurrentFCMToken() + "')";

        vWebView.evaluateJavascript(cmd, null);
    }

    private void bridgeGetConfig(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String cb = params[1];

        if (cb.length() == 0)
        {
            _bridgeError("no callback specified", uri);
            return;
        }

        sendConfigToCallback(cb);

    }

    /**
     * Passes a JSON object literal as the argument, for example
     * cb({"root_url":...,"environment":...}). JSONObject.put with a null value removes the key, so
     * fcm_registration_id is left out while no token exists.
     */
    private void sendConfigToCallback(String cb)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("root_url", getRootUrlFromConfig());
            json.put("offline_cache_url", getOfflineCacheURLFromConfig());
            json.put("environment", getEnvironmentFromConfig());
            json.put("app_version", BuildConfig.VERSION_NAME);
            json.put("fcm_registration_id", getCurrentFCMToken());
        }
        catch (JSONException e)
        {
            // Ignore
        }

        String cmd = cb + "(" + json.toString() + ")";

        vWebView.evaluateJavascript(cmd, null);
    }

    /**
     * The duration is the first argument, for example /__gwa__/vibrate/200; a non-numeric value
     * makes Integer.parseInt throw, and nothing here catches it.
     */
    private void bridgeVibrate(String[] params, Uri uri)
    {
        if (params.length == 1)
        {
            _bridgeError("too few params", uri);
            return;
        }

        String duration = params[1];

        if (duration.length() == 0)
        {
            _bridgeError("no duration specified", uri);
            return;
        }

        Vibrate.vibrate(getApplicationContext(), Integer.parseInt(duration));
    }

    /**
     * Errors are only logged; the page is not told, and handleBridgeCall still calls
     * bridgeCallback afterwards.
     */
    private void _bridgeError(final String message, final Uri uri)
    {
        Logger.e("BridgeError: " + message + " \"" + uri.toString() + "\"");
    }

    /**
     * Unregisters the receivers registered in onCreate and releases the speech engine before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmIdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmNotificationReceiver);
        talker.shutdown();
        super.onDestroy();
    }

    /**
     * Keeps the WebView's back and forward history across activity re-creation;
     * onRestoreInstanceState puts it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        vWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        vWebView.restoreState(savedInstanceState);
    }

    private void registerFCMListener()
    {
        // Receive the broadcasted token
        fcmIdReceiver = new FCMIdReceiver();

        IntentFilter idFilter = new IntentFilter(FCMId.BROADCAST_HAVE_FCM_ID);

        LocalBroadcastManager.getInstance(this).registerReceiver(fcmIdReceiver, idFilter);
    }

    private void registerFCMNotificationListener()
    {
        // Receive the broadcasted notification
        fcmNotificationReceiver = new FCMNotificationReceiver();

        IntentFilter idFilter = new IntentFilter(FCMId.BROADCAST_HAVE_FCM_NOTIFICATION);

        LocalBroadcastManager.getInstance(this).registerReceiver(fcmNotificationReceiver, idFilter);
    }

    /**
     * Returns early below API 23, where permissions are granted at install time. It asks only
     * while no rationale is due; after an earlier denial the system reports that a rationale
     * should be shown and the request is skipped.
     */
    private void requestExternalPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL);
            }
        }
    }

    /**
     * Asks for coarse and fine location together, under the same rules about a due rationale as
     * requestExternalPermission.
     */
    private void requestGPSPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // If we don't have permission, ask the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * The Firebase token may still be null shortly after install; callers pass it on as the text
     * null or leave the key out.
     */
    public String getCurrentFCMToken()
    {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        return instance.getToken();
    }

}
