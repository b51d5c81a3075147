/*
 * Hosts the SDK's Flutter screens and turns method calls from Dart on the
 * "flutter.bridge.call_platform" channel into native results. Each method name maps either to a
 * GFCallbackObject call on Launcher._callback or to a JSON reply through result.success, and every
 * recognised name clears Launcher's open-UI flag. Branches that end a flow call finish(), while
 * the purchase and onWeb branches reply to Dart and leave the activity open. Values shared with
 * the rest of the SDK (product id, server id, facextra, game id, token, browser url and title) are
 * read and written through static Launcher methods. The static builders produce intents that start
 * this subclass with a new or a cached Flutter engine.
 */
package com.telvinex.gfsdk;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

public class BridgeActivity extends FlutterActivity {
    private static final String TAG = "BridgeActivity";
    private static final String CHANNEL_NAME = "flutter.bridge.call_platform";


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the open-UI flag before the default handling runs, and the method reports
        // the key as consumed whatever the superclass returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Launcher.SetIsOpenUI(false);
            Log.d(TAG, "KeyEvent.KEYCODE_BACK press");
            super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        View decorView = getWindow().getDecorView();
        Drawable background = decorView.getBackground();
        // The window background is made transparent before the Flutter view is set up, so the
        // window draws no opaque color of its own behind it.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        super.configureFlutterEngine(flutterEngine);

        FlutterEngine engine = getFlutterEngine();

        // communication channel config
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),CHANNEL_NAME);
        // The channel name must match the one the Dart side uses, or none of these calls arrive
        // here.
        channel.setMethodCallHandler(
                (call, result) -> {
                    // Names not listed fall to the default branch; the others never reply through
                    // result except onMycardPurchase, onPurchase and onWeb.
                    switch (call.method) {
                        case "finishActivity":
                            Log.d(TAG, "finishActivity");
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onLoginFailure":
                            // The callback fires only when both code and reason are present; the
                            // activity closes either way. Example: code 401 and reason bad "pw"
                            // give {"code": "401", "reason":"bad \"pw\""}, with the code as a
                            // quoted string and the reason escaped by JSONObject.quote.
                            if (call.hasArgument("code") && call.hasArgument("reason")) {
                                Log.d(TAG, "onLoginFailure");
                                int code = Integer.valueOf(call.<Integer>argument("code"));
                                String reason = call.argument("reason");

                                String loginFailureJson = String.format("{\"code\": \"%d\", \"reason\":%s}", code, JSONObject.quote(reason));
                                Launcher._callback.LoginFailureCallback(loginFailureJson);
                            }
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onLogoutFailure":
                            // Same shape and rules as the login failure branch, delivered to
                            // LogoutFailureCallback.
                            if (call.hasArgument("code") && call.hasArgument("reason")) {
                                Log.d(TAG, "onLogoutFailure");
                                int code = Integer.valueOf(call.<Integer>argument("code"));
                                String reason = call.argument("reason");

                                String logoutFailureJson = String.format("{\"code\": \"%d\", \"reason\":%s}", code, JSONObject.quote(reason));
                                Launcher._callback.LogoutFailureCallback(logoutFailureJson);
                            }
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onMycardPurchase":
                            String facextraMycard = Launcher.GetFacextra();
                            if (facextraMycard != null && facextraMycard.length() > 0)
                            {
                                // Each double quote gains a backslash so facextra can sit inside
                                // the quoted facextra field; a"b becomes a\"b. A null value is not
                                // escaped and formats as the text null.
                                facextraMycard = facextraMycard.replaceAll("\"", "\\\\\"");
                                Log.d("tag", facextraMycard);
                            }

                            Log.d(TAG, "onMycardPurchase");
                            // The JSON reply returns to Dart as a string, and the activity stays
                            // open so the Flutter side can continue the purchase.
                            result.success(String.format("{\"productid\":\"%s\",\"serv\":\"%s\",\"facextra\":\"%s\"}", Launcher.GetProductId(), Launcher.GetServerId(), facextraMycard));
                            Launcher.SetIsOpenUI(false);
                            break;
                        case "onPurchase":
                            String facextra = Launcher.GetFacextra();
                            if (facextra != null && facextra.length() > 0)
                            {
                                facextra = facextra.replaceAll("\"", "\\\\\"");
                                Log.d("tag", facextra);
                            }

                            Log.d(TAG, "onPurchase");
                            // Builds the same reply as onMycardPurchase from the same Launcher
                            // values.
                            result.success(String.format("{\"productid\":\"%s\",\"serv\":\"%s\",\"facextra\":\"%s\"}", Launcher.GetProductId(), Launcher.GetServerId(), facextra));
                            Launcher.SetIsOpenUI(false);
                            break;
                        case "onPurchaseFailure":
                            // The failure callback fires only when an error argument is present;
                            // the error text is escaped by JSONObject.quote and the activity
                            // closes either way.
                            if (call.hasArgument("error")) {
                                Log.d(TAG, "onPurchaseFailure");
                                String error = call.argument("error");

                                String errorJson = String.format("{\"error\": %s}", JSONObject.quote(error));
                                Launcher._callback.PurchaseFailure(errorJson);
                            }
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onPurchaseSuccess":
                            // The facextra value is escaped the same way as in the purchase cases
                            // above.
                            String facextraSuccess = Launcher.GetFacextra();
                            if (facextraSuccess != null && facextraSuccess.length() > 0)
                            {
                                facextraSuccess = facextraSuccess.replaceAll("\"", "\\\\\"");
                                Log.d("tag", facextraSuccess);
                            }
                            Log.d(TAG, "onPurchaseSuccess");
                            // Same JSON shape as the purchase replies, but it goes to
                            // PurchaseSuccess and the activity then closes instead of answering
                            // Dart.
                            String successJson = String.format("{\"productid\":\"%s\",\"serv\":\"%s\",\"facextra\":\"%s\"}", Launcher.GetProductId(), Launcher.GetServerId(), facextraSuccess);
                            Launcher._callback.PurchaseSuccess(successJson);
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onPurchaseCancel":
                            Log.d(TAG, "onPurchaseCancel");
                            Launcher._callback.PurchaseCancel();
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onLogin":
                            // gameId and token are stored in Launcher first, and the JSON is then
                            // built from Launcher's getters, so the callback receives whatever
                            // Launcher returns after the store.
                            if (call.hasArgument("gameId") && call.hasArgument("token")) {
                                Log.d(TAG, "onLogin");
                                Launcher.SetGameId(call.<String>argument("gameId"));
                                Launcher.SetToken(call.<String>argument("token"));

                                String loginSuccessJson = String.format("{\"gameId\": \"%s\", \"token\":\"%s\"}", Launcher.GetGameId(), Launcher.GetToken());
                                Launcher._callback.LoginCallback(loginSuccessJson);
                            }
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onLogout":
                            Log.d(TAG, "onLogout");
                            Launcher._callback.LogoutCallback();
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onExit":
                            Log.d(TAG, "onExit");
                            Launcher.SetIsOpenUI(false);
                            // Ends the whole process rather than only this activity; the flag is
                            // cleared before exit.
                            System.exit(0);
                            break;
                        case "onTermsClose" :
                            Log.d(TAG, "onTermsClose");
                            Launcher._callback.TermsCloseCallback();
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onPrivacyClose":
                            Log.d(TAG, "onPrivacyClose");
                            Launcher._callback.PrivacyCloseCallback();
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onBindingSuccess" :
                            Log.d(TAG, "onBindingSuccess");
                            Launcher._callback.BindingSuccess();
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onBindingFailure" :
                            // Mirrors the purchase failure branch, reporting through
                            // BindingFailure.
                            if (call.hasArgument("error")) {
                                Log.d(TAG, "onBindingFailure");
                                String error = call.argument("error");

                                String errorJson = String.format("{\"error\": %s}", JSONObject.quote(error));
                                Launcher._callback.BindingFailure(errorJson);
                            }
                            Launcher.SetIsOpenUI(false);
                            finish();
                            break;
                        case "onWeb" :
                            // Stores gameId and token as onLogin does, then adds gid, game and
                            // token query parameters to the browser url, each passed through
                            // Uri.encode.
                            if (call.hasArgument("gameId") && call.hasArgument("token")) {
                                Log.d(TAG, "onWeb");
                                Launcher.SetGameId(call.<String>argument("gameId"));
                                Launcher.SetToken(call.<String>argument("token"));

                                String url = Launcher.GetBrowserUrl();
                                String title = Launcher.GetBrowserTitle();
                                String urlWithQuery = null;
                                // The separator depends on whether the url already has a query:
                                // page?a=1 becomes page?a=1&gid=G&game=N&token=T, and page becomes
                                // page?gid=G&game=N&token=T.
                                if (url.contains("?")) {
                                    urlWithQuery = url + "&gid=" + Uri.encode(Launcher.GetGameId()) + "&game=" + Uri.encode(Launcher.GetGame()) + "&token=" + Uri.encode(Launcher.GetToken());
                                }
                                else {
                                    urlWithQuery = url + "?gid=" + Uri.encode(Launcher.GetGameId()) + "&game=" + Uri.encode(Launcher.GetGame()) + "&token=" + Uri.encode(Launcher.GetToken());
                                }

                                String json = String.format("{\"url\":\"%s\",\"title\":\"%s\"}", urlWithQuery, title);
                                // The url and title go back to Dart as JSON for the Flutter side
                                // to open; the activity is not finished here.
                                result.success(json);
                            }
                            // When gameId or token is missing, no reply is sent and only the
                            // open-UI flag is cleared.
                            Launcher.SetIsOpenUI(false);
                            break;
                        default:
                            // Tells Dart the method has no handler; the Flutter framework raises
                            // MissingPluginException on the Dart side.
                            result.notImplemented();
                            break;
                    }
                }
        );
    }

    /**
     * Building with BridgeActivity.class makes the intent start this subclass, so the channel
     * handler above is installed.
     */
    public static NewEngineIntentBuilder withNewEngine() {
        return new MyNewEngineIntentBuilder(BridgeActivity.class);
    }

    /**
     * The id must name an engine already stored in FlutterEngineCache.
     */
    public static CachedEngineIntentBuilder withCachedEngine(@NonNull String cachedEngineId) {
        return new MyCachedEngineIntentBuilder(BridgeActivity.class, cachedEngineId);
    }

    /**
     * Thin subclasses that only pass the activity class and engine id through to the Flutter
     * builder constructors.
     */
    public static class MyNewEngineIntentBuilder extends NewEngineIntentBuilder {

        MyNewEngineIntentBuilder(@NonNull Class<? extends FlutterActivity> activityClass) {
            super(activityClass);
        }
    }

    public static class MyCachedEngineIntentBuilder extends CachedEngineIntentBuilder {

        protected MyCachedEngineIntentBuilder(@NonNull Class<? extends FlutterActivity> activityClass, @NonNull String engineId) {
            super(activityClass, engineId);
        }
    }
}
