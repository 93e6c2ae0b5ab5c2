/*
 * Checks which messages GoogleSignInBilling sends to the game for each call Unity can make,
 * reading them back from the log that the UnityPlayer stub writes. Each test starts from an
 * activity launched the way Android would from the manifest. It drives that activity either
 * through UnityHost.call with String words or by direct calls, then compares the callback codes in
 * order along with parts of each JSON content. Billing tests that need the store to succeed or
 * fail in a chosen way swap a TestStore into the activity's private billingClient field; the
 * others use the store built by BillingClient.newBuilder.
 */
package com.prinevik;

import static com.prinevik.UnityHost.call;
import static com.prinevik.UnityHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInBillingTest {
    /**
     * Every message logged by the UnityPlayer stub for OnSDKCallback starts with this prefix: the
     * GameObject, a dot, the method and a space.
     */
    private static final String CALLBACK = "SdkMsgRecver.OnSDKCallback ";
    private GoogleSignInBilling activity;

    @Before
    public void launch() throws Exception {
        activity = (GoogleSignInBilling) UnityHost.launch();
    }

    /** The contents of the OnSDKCallback messages, each with its code. */
    private static List<JSONObject> callbacks() {
        // Only valid while every message went to OnSDKCallback: the prefix is cut off by its
        // length, not matched, so any other message would be parsed from the wrong place.
        return sent().stream().map(m -> JSON.parseObject(m.substring(CALLBACK.length()))).toList();
    }

    private static JSONObject content(JSONObject callback) {
        // content is itself a JSON string inside the callback, so it is parsed a second time to
        // reach its fields.
        return JSON.parseObject(callback.getString("content"));
    }

    private static List<Integer> codes() {
        return callbacks().stream().map(c -> c.getInteger("code")).toList();
    }

    private TestStore useStore() throws Exception {
        TestStore store = new TestStore();
        // The field is private, so it is replaced by reflection after launch, letting the test's
        // later calls reach a store whose answers it can still change.
        Field field = GoogleSignInBilling.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(activity, store);
        return store;
    }

    @Test
    public void launchOpensTheActivityResumed() {
        assertTrue(activity.isResumed());
    }

    @Test
    public void signInAnsweredGives21AndBackedOutGives22() throws Exception {
        call(activity, "signIn");
        // Pins the request code of the screen signIn started; onActivityResult with any other code
        // (100 in the last test) sends nothing.
        assertEquals(744, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // Answers that screen with RESULT_OK and four string extras, which the sign-in stub turns
        // into an account; the second signIn is then backed out of with a bare result, which the
        // stub reads as cancelled with status 12501.
        call(activity, "result id=7 displayName=Ann email=ann@example.com idToken=tok");
        call(activity, "signIn");
        call(activity, "result");

        assertEquals(List.of(21, 22), codes());
        JSONObject account = content(callbacks().get(0));
        assertEquals("7", account.getString("userId"));
        assertEquals("Ann", account.getString("userName"));
        assertEquals("tok", account.getString("idToken"));
        assertEquals("ann@example.com", account.getString("email"));
        // The failure's content carries the ApiException status code that the sign-in stub
        // produced.
        assertEquals(12501, content(callbacks().get(1)).getIntValue("code"));
    }

    @Test
    public void signOutGives6() throws Exception {
        call(activity, "signOut");
        // The whole message is compared, so content must be an empty string, not absent or null.
        assertEquals(List.of(CALLBACK + "{\"code\":6,\"content\":\"\"}"), sent());
    }

    @Test
    public void revokeAccessSendsNothing() throws Exception {
        call(activity, "revokeAccess");
        // revokeAccess completes at once in the stub, yet the activity sends no callback for it.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void buyProductOnTheUnpaidStoreGives13() throws Exception {
        // Goes through the builder's unpaid store: setup and details succeed and launch returns
        // OK, then the posted USER_CANCELED answer runs when call drains the main looper, giving
        // 13.
        call(activity, "BuyProduct gem account profile");
        assertEquals(List.of(13), codes());
    }

    @Test
    public void consumeOfATokenNotOwnedSendsNothing() throws Exception {
        // The unpaid store answers ITEM_NOT_OWNED, and the activity sends nothing for that.
        call(activity, "ConsumePurchase token");
        assertTrue(sent().isEmpty());
    }

    @Test
    public void queryHistoryWithNothingOwnedSendsNothing() throws Exception {
        // The unpaid store returns an empty list, so there is no purchase to report and no message
        // at all.
        call(activity, "QueryHistory");
        assertTrue(sent().isEmpty());
    }

    @Test
    public void sendMessageWrapsContentAsAStringOrSendsJsonToTheMethod() {
        SDKManager.SendMessage(5, "{\"a\":1}");
        SDKManager.SendMessage("OnOther", "{\"a\":1}");
        // The int form wraps the content as a JSON string under OnSDKCallback, so its quotes
        // arrive escaped; the string form sends the content unchanged to the named method.
        assertEquals(List.of(CALLBACK + "{\"code\":5,\"content\":\"{\\\"a\\\":1}\"}",
                "SdkMsgRecver.OnOther {\"a\":1}"), sent());
    }

    @Test
    public void purchaseResultsGive11Each13OnCancelAnd12Otherwise() throws Exception {
        String json = "{\"purchaseToken\": \"t1\", \"orderId\": \"o1\"}";
        // Calls the purchases listener directly, as a store would, so no store is needed: OK with
        // two purchases, USER_CANCELED with null, an unknown code 7, and OK with a null list.
        activity.OnMyPurchasesUpdated(TestStore.result(BillingResponseCode.OK),
                List.of(new Purchase(json, "sig1"), new Purchase("{\"purchaseToken\":\"t2\"}", "sig2")));
        activity.OnMyPurchasesUpdated(TestStore.result(BillingResponseCode.USER_CANCELED), null);
        activity.OnMyPurchasesUpdated(TestStore.result(7), null);
        activity.OnMyPurchasesUpdated(TestStore.result(BillingResponseCode.OK), null);

        // Each purchase in an OK list gives its own 11 and the cancel gives 13; code 7 gives 12
        // with 7 in content, and OK without purchases also gives 12, with 0.
        assertEquals(List.of(11, 11, 13, 12, 12), codes());
        JSONObject first = content(callbacks().get(0));
        assertEquals("t1", first.getString("purchaseToken"));
        // The exact text, spaces included, must come back, so originalJson is passed through
        // rather than rebuilt from the parsed fields.
        assertEquals(json, first.getString("originalJson"));
        assertEquals("sig1", first.getString("signature"));
        assertEquals("t2", content(callbacks().get(1)).getString("purchaseToken"));
        assertEquals(7, content(callbacks().get(3)).getIntValue("code"));
        assertEquals(0, content(callbacks().get(4)).getIntValue("code"));
    }

    @Test
    public void buyProductFailuresGive12WithTheirCode() throws Exception {
        // Each step changes one answer of the same store, so each BuyProduct fails at a different
        // point: setup code 3, a disconnect, launch code 5, then no product details.
        TestStore store = useStore();
        store.setupCode = 3;
        activity.BuyProduct("gem", "account", "profile");
        store.setupCode = BillingResponseCode.OK;
        store.disconnects = true;
        activity.BuyProduct("gem", "account", "profile");
        store.disconnects = false;
        store.launchCode = 5;
        activity.BuyProduct("gem", "account", "profile");
        // launchCode is still 5 here, yet the expected content code is 0, so an empty details list
        // stops the purchase before launchBillingFlow.
        store.details = List.of();
        activity.BuyProduct("gem", "account", "profile");

        // All four give 12; the content code carries the store's code where there is one, and 0
        // for the disconnect and the empty details.
        assertEquals(List.of(12, 12, 12, 12), codes());
        assertEquals(List.of(3, 0, 5, 0), callbacks().stream().map(c -> content(c).getInteger("code")).toList());
    }

    @Test
    public void consumeGives23AndHistoryGives11ForEachOwnedPurchaseOnceConnected() throws Exception {
        TestStore store = useStore();
        // Purchase parses this JSON, so getPurchaseToken later returns t1 and t2.
        store.owned = List.of(new Purchase("{\"purchaseToken\":\"t1\"}", "s1"), new Purchase("{\"purchaseToken\":\"t2\"}", "s2"));
        activity.ConsumePurchase("t1");
        activity.QueryHistory();
        store.setupCode = 3;
        // With setup now failing with 3, this QueryHistory sends nothing, so only the first
        // query's two purchases give 11s after the 23.
        activity.QueryHistory();

        assertEquals(List.of(23, 11, 11), codes());
        assertEquals("t1", content(callbacks().get(0)).getString("purchaseToken"));
        // Index 2 is the second owned purchase, showing that the store's order is kept.
        assertEquals("t2", content(callbacks().get(2)).getString("purchaseToken"));
    }

    @Test
    public void otherActivityResultsAreNotReadAsSignIn() {
        // 100 is not the request code signIn uses, so even an Intent carrying an id is not turned
        // into a sign-in callback.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("id", "7"));
        assertTrue(sent().isEmpty());
    }
}
