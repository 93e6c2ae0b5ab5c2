/*
 * Bridges Google sign-in and Play Billing to Unity from the game's activity. onCreate builds a
 * sign-in client and a billing client, and results go to Unity through SDKManager.SendMessage as
 * an integer code plus a JSON string. Sign-in runs signIn, then onActivityResult, then
 * handleSignInResult. A purchase runs BuyProduct (connect), then CheckProduct (fetch product
 * details), then BuyIt (open the purchase sheet). The outcome then arrives through
 * purchasesUpdatedListener and OnMyPurchasesUpdated and goes to BuySuccess, BuyCancel or BuyFail.
 * ConsumePurchase is called separately with a token from a success message, and QueryHistory
 * reconnects and re-reports owned in-app purchases.
 */
package com.prinevik;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;

public class GoogleSignInBilling extends UnityPlayerActivity {
    private static String TAG = "SDK_Android";
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult, so
     * the sign-in result is told apart from other activity results; it only has to differ from
     * other request codes used by this activity.
     */
    private static final int RC_SIGN_IN = 744;
    /**
     * Assigned in onCreate; signIn, signOut and revokeAccess dereference it, so they must not be
     * called before onCreate has run.
     */
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Android ID is read only to be logged; nothing else in the class uses it.
        String AndroidID = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, String.format("Android_ID=%s", AndroidID));

        // Requesting an ID token for the web client id and the email is what lets
        // handleSignInResult fill idToken and email; without requestIdToken the account's
        // getIdToken returns null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        Log.i(TAG, String.format("初始化  %s", "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"));
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Built once and shared by every billing method. purchasesUpdatedListener is a field
        // initializer, so it already exists when this runs, and it is the only path by which
        // results of launchBillingFlow come back.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
    }

    /**
     * Only opens the sign-in screen; the account arrives later in onActivityResult under
     * RC_SIGN_IN, not as a return value.
     */
    public void signIn() {
        Log.i(TAG, "按下登陆按钮");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void signOut() {
        Log.i(TAG, "按下登出按钮");
        // onComplete does not check task.isSuccessful, so Unity receives code 6 with empty content
        // whenever the sign-out task finishes.
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i(TAG, "登出成功!!!");
                SDKManager.SendMessage(6, "");
            }
        });
    }

    public void revokeAccess() {
        Log.i(TAG, "按下取消关联按钮");
        // Revoking only logs on completion; no message is sent to Unity for this action.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i(TAG, "取消关联成功!!!");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "响应：onActivityResult");
        // Calling super first keeps results for other request codes flowing to the Unity activity.
        super.onActivityResult(requestCode, resultCode, data);
        //判断是否是登陆回调
        if (requestCode == RC_SIGN_IN) {
            Log.i(TAG, "响应：RC_SIGN_IN");
            // getSignedInAccountFromIntent returns a task that has already completed, which is why
            // handleSignInResult can read it synchronously with getResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a sign-in failure as ApiException, sending control to the catch
            // block instead of the success path.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.i(TAG, String.format("登陆成功 id:%s, email:%s", account.getId(), account.getEmail()));
            // Success payload for code 21: userId, userName, idToken and email, serialized with
            // fastjson's toJSONString.
            JSONObject jsonDataSuccess = new JSONObject();
            jsonDataSuccess.put("userId", account.getId());
            jsonDataSuccess.put("userName", account.getDisplayName());
            jsonDataSuccess.put("idToken", account.getIdToken());
            jsonDataSuccess.put("email", account.getEmail());
            SDKManager.SendMessage(21, jsonDataSuccess.toJSONString());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, String.format("登陆失败 code:%s, message:%s", e.getStatusCode(), e.getLocalizedMessage()));
            // Failure payload for code 22 carries the sign-in status code and its localized
            // message, so Unity can tell the failure kinds apart.
            JSONObject jsonDataFail = new JSONObject();
            jsonDataFail.put("code", e.getStatusCode());
            jsonDataFail.put("message", e.getLocalizedMessage());
            SDKManager.SendMessage(22, jsonDataFail.toJSONString());
        }
    }

    /**
     * Created in onCreate and shared by BuyProduct, CheckProduct, BuyIt, ConsumePurchase,
     * QueryHistory and QueryPurchases.
     */
    private BillingClient billingClient;

    /**
     * Every call starts a new billing connection and continues to CheckProduct only when setup
     * reports OK. Any other setup code goes to BuyFail with that code, and a disconnect goes to
     * BuyFail with code 0. The account and profile ids are handed through unchanged to BuyIt.
     */
    public void BuyProduct(String productId, String accountId, String profileId) {
        String msg = String.format("购买商品 BuyProduct productId:%s, AccountId:%s, ProfileId:%s", productId, accountId, profileId);
        Log.i(TAG, msg);
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "连接到GooglePay成功");
                    CheckProduct(productId, accountId, profileId);
                } else {
                    String msg = String.format("连接到GooglePay失败 code:%s, msg:%s", code, billingResult.getDebugMessage());
                    Log.i(TAG, msg);
                    BuyFail(msg, code);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String msg = "连接到GooglePay失败，待用户重新发起支付！";
                Log.i(TAG, msg);
                BuyFail(msg, 0);
            }
        };
        // startConnection is asynchronous, so BuyProduct returns before either listener method
        // runs.
        billingClient.startConnection(listener);
    }

    //获取指定ProducID的商品信息，用于执行进一步的购买流程
    private void CheckProduct(String productId, String ObfuscatedAccountId, String ObfuscatedProfileId) {
        // Queries details for the single productId as an INAPP product; the listener continues to
        // BuyIt only on an OK code with a non-empty list, otherwise it reports BuyFail with the
        // response code and list size.
        String msg = String.format("购买商品 CheckProduct productId:%s, AccountId:%s, ProfileId:%s", productId, ObfuscatedAccountId, ObfuscatedProfileId);
        Log.i(TAG, msg);
        List<QueryProductDetailsParams.Product> productList = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // check billingResult
                // process returned productDetailsList
                int code = billingResult.getResponseCode();
                //productDetailsList size always > 0
                if (code == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    //获取到商品信息后，立刻进行支付
                    String msg = "可购买的商品列表长度：" + productDetailsList.size();
                    Log.i(TAG, msg);
                    if (productDetailsList.size() > 0) {
                        //todo 根据需要，选择list中的商品信息？
                        ProductDetails productDetailsParam = productDetailsList.get(0);
                        BuyIt(productDetailsParam, ObfuscatedAccountId, ObfuscatedProfileId);
                    } else {
                        BuyFail(msg, code);
                    }
                } else {
                    //获取商品信息失败
                    String msg = String.format("获取商品列表失败 code：%s, msg:%s, listSize: %s", code, billingResult.getDebugMessage(), productDetailsList.size());
                    Log.i(TAG, msg);
                    BuyFail(msg, code);
                }
            }
        };
        // The query result arrives on the listener, which calls BuyIt from inside that callback.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }


    /**
     * Opens the Play purchase sheet for one product. An OK code here only means the sheet started;
     * the purchase itself is reported later through purchasesUpdatedListener, and only a failed
     * launch is reported from this method, via BuyFail.
     */
    private void BuyIt(ProductDetails productDetailsParam, String ObfuscatedAccountId, String ObfuscatedProfileId) {
        String msg = String.format("购买商品 BuyIt productDetails:%s", productDetailsParam.toString());
        Log.i(TAG, msg);

        Log.i(TAG, "00准备调起支付页面");
        // A one-item list of ProductDetailsParams, built from the details that CheckProduct just
        // fetched.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetailsParam)
                                .build()
                );
        Log.i(TAG, "11准备调起支付页面");
        // The account and profile ids from BuyProduct's caller are attached to this purchase flow
        // as given.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(ObfuscatedAccountId)
                .setObfuscatedProfileId(ObfuscatedProfileId)
                .build();
        Log.i(TAG, "22准备调起支付页面");
        // launchBillingFlow takes this activity because it shows the purchase UI on top of it.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        int code = billingResult.getResponseCode();
        Log.i(TAG, String.format("33 准备调起支付页面  code:%s", code));
        if (code != BillingClient.BillingResponseCode.OK) {
            msg = String.format("启动谷歌支付页面失败 code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            Log.i(TAG, msg);
            BuyFail(msg, code);
        }
        Log.i(TAG, String.format("准备调起支付页面  code:%s", code));
    }

    //定义监听
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Created when the activity is constructed and registered with the billing client in
        // onCreate; every purchase update is forwarded to OnMyPurchasesUpdated.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            //处理支付返回数据
            OnMyPurchasesUpdated(billingResult, purchases);
        }
    };

    /**
     * Routes a purchase update three ways: OK with a non-null list sends each Purchase to
     * BuySuccess (code 11); USER_CANCELED goes to BuyCancel (code 13); every other case goes to
     * BuyFail (code 12) with the response code. That includes OK with a null list, which fails the
     * first test and is not USER_CANCELED.
     */
    void OnMyPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            String msg = "支付成功，返回长度：" + purchases.size();
            Log.i(TAG, msg);
            //todo 每次调用BuyProduct()的时候一般长度是1
            for (Purchase purchase : purchases) {
                BuySuccess(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户点击的是取消按钮，认为是cancel
            String msg = String.format("用户取消购买 code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            Log.i(TAG, msg);
            BuyCancel(msg);
        } else {
            String msg = String.format("支付过程发生错误 code:%s, msg:%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            Log.i(TAG, msg);
            BuyFail(msg, billingResult.getResponseCode());
        }
    }

    //Consume = 消耗，必须手动执行消耗！否则用户支付不成功，无法再次购买此商品！
    //消耗 方式1-从支付结果Purchase获取，延时调用消耗 【推荐】
    public void ConsumePurchase(String purchaseToken) {
        // Consumes the purchase named by the token. Only an OK result sends code 23 with the
        // returned token; other results send nothing to Unity. No connection is started here, so
        // the client must already be connected by BuyProduct or QueryHistory.
        String msg = String.format("确认消耗 purchaseToken:%s", purchaseToken);
        Log.i(TAG, msg);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String msg = String.format("确认消耗成功 purchaseToken:%s", outToken);
                    Log.i(TAG, msg);
                    JSONObject jsonDataSuccess = new JSONObject();
                    jsonDataSuccess.put("purchaseToken", outToken);
                    SDKManager.SendMessage(23, jsonDataSuccess.toJSONString());
                }
            }
        };
        // Consumption is asynchronous; the result reaches Unity only through the listener above.
        billingClient.consumeAsync(consumeParams, listener);
    }

    //消耗 方式2- 游戏初始化时，主动查询最近的支付记录。如果有非空记录则执行消耗 【并不推荐，坑太多！】
    public void QueryHistory() {
        // Connects like BuyProduct but continues to QueryPurchases only on OK; failed setup and
        // disconnects are just logged, with nothing sent to Unity.
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "连接到GooglePay成功");
                    QueryPurchases();
                } else {
                    String msg = String.format("连接到GooglePay失败 code:%s, msg:%s", code, billingResult.getDebugMessage());
                    Log.i(TAG, msg);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String msg = "连接到GooglePay失败，待用户重新发起支付！";
                Log.i(TAG, msg);
            }
        };
        billingClient.startConnection(listener);
    }

    /**
     * Lists owned INAPP purchases and passes each one to BuySuccess, so Unity gets the same code
     * 11 message as for a fresh purchase and can consume it through ConsumePurchase.
     */
    private void QueryPurchases() {
        Log.i(TAG, "查询最近的购买交易");
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // check billingResult
                // process returned purchase list, e.g. display the plans user owns
                String msg = String.format("查询结果 code:%s, size:%s, msg:%s", billingResult.getResponseCode(), purchases.size(), billingResult.getDebugMessage());
                Log.i(TAG, msg);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Every purchase in an OK response is reported whether or not it is
                    // acknowledged; isAcknowledged is only logged.
                    for (Purchase purchase : purchases) {
                        msg = String.format("查询结果 isAcknowledged:%s", purchase.isAcknowledged());
                        Log.i(TAG, msg);
                        //TODO 池化处理？
                        BuySuccess(purchase);
                    }
                }
            }
        };
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    /**
     * Code 11 payload carries purchaseToken (needed by ConsumePurchase) plus originalJson and
     * signature, which a receiver can check against the app's Play signing key.
     */
    private void BuySuccess(Purchase purchase) {
        Log.i(TAG, String.format("购买成功 purchase:%s", purchase.toString()));
        Log.i(TAG, String.format("购买成功 purchaseToken:%s", purchase.getPurchaseToken()));
        Log.i(TAG, String.format("购买成功 originalJson:%s", purchase.getOriginalJson()));
        Log.i(TAG, String.format("购买成功 signature:%s", purchase.getSignature()));

        JSONObject jsonDataSuccess = new JSONObject();
        jsonDataSuccess.put("purchaseToken", purchase.getPurchaseToken());
        jsonDataSuccess.put("originalJson", purchase.getOriginalJson());
        jsonDataSuccess.put("signature", purchase.getSignature());
        SDKManager.SendMessage(11, jsonDataSuccess.toJSONString());
    }

    /**
     * Code 13 payload carries only the message text, no response code.
     */
    private void BuyCancel(String errorTip) {
        Log.i(TAG, "BuyCancel=" + errorTip);
        JSONObject jsonDataFail = new JSONObject();
        jsonDataFail.put("errorTip", errorTip);
        SDKManager.SendMessage(13, jsonDataFail.toJSONString());
    }

    /**
     * Code 12 payload carries the message text and a billing response code, or 0 when the billing
     * connection was lost in BuyProduct.
     */
    private void BuyFail(String errorTip, int errorCode) {
        Log.i(TAG, "BuyFail=" + errorTip);
        JSONObject jsonDataFail = new JSONObject();
        jsonDataFail.put("errorTip", errorTip);
        jsonDataFail.put("code", errorCode);
        SDKManager.SendMessage(12, jsonDataFail.toJSONString());
    }
}
