/*
 * Tests Google Play purchases, subscriptions and the pay window. Setup logs a new device in and
 * waits until PurchaseConstant.defaultPayMethods holds the three methods the window lists.
 * PlayBilling.setPaying decides whether a billing flow pays, and @After resets it so one test's
 * setting cannot reach the next. Orders are read from server.orders, and the view helpers walk a
 * dialog's view tree to find widgets by type and to read a list row's parts by child index.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalio.platform.android.newpay.model.PurchaseConstant;
import com.bravalio.platform.android.newpay.vertical.VerticalPayWindow;
import com.bravalio.platform.android.newpay.vertical.widget.WebATMNoticeWindow;
import com.lanbenia.infinitywar.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlayBilling;

public class GooglePayTest extends AppHarness {
    /**
     * The window's title text must contain "100 Gems  USD 0.99", built from giftbag_name,
     * google_currency and google_price.
     */
    private static final String PAY_VIEW = "{\"server_id\":\"1\",\"giftbag_id\":\"101\",\"giftbag_name\":\"100 Gems\","
            + "\"google_currency\":\"USD\",\"google_price\":\"0.99\",\"currency_amount\":100,\"currency_unit\":\"MC\"}";

    @Before
    public void startAndLogIn() {
        startApp();
        newDevice();
        login();
        // The pay methods arrive in the background after login, so the test waits for them instead
        // of checking once.
        await(() -> PurchaseConstant.defaultPayMethods.size() == 3);
    }

    @After
    public void stopPaying() {
        PlayBilling.setPaying(false);
    }

    /** The platform's newest order. */
    private JSONObject lastOrder() {
        JSONObject last = null;
        for (JSONObject order : new ArrayList<JSONObject>(server.orders.values())) {
            // Orders are compared by the number after the first three characters of order_sn, so
            // "abc12" beats "abc9" where a string comparison would not. The result is null when
            // there are no orders.
            if (last == null || Integer.parseInt(order.optString("order_sn").substring(3)) > Integer.parseInt(last.optString("order_sn").substring(3))) {
                last = order;
            }
        }
        return last;
    }

    /**
     * Depth first, each parent before its children, so first() returns the first match in that
     * order. get(0) throws when nothing matches.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static <T extends View> T first(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type, new ArrayList<T>()).get(0);
    }

    /** The row as the pay window's list shows it: tip, icon, name block, selection mark. */
    private static LinearLayout row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so the row shows
        // the current selection.
        return (LinearLayout) list.getAdapter().getView(position, null, list);
    }

    private static boolean marked(LinearLayout row) {
        // A row is marked when the drawable behind its fourth child was created from
        // pay_method_selected.
        return shadowOf(row.getChildAt(3).getBackground()).getCreatedFromResId() == R.drawable.pay_method_selected;
    }

    private VerticalPayWindow showPayView() {
        bridge().showPayView(PAY_VIEW);
        pump();
        // The dialog is shown by a task on the main looper, so pump() must run before the latest
        // dialog is read.
        return (VerticalPayWindow) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appPurchaseUnpaidShowsTheFailureAndLeavesTheOrderUnpaid() throws Exception {
        // When billing does not pay, the failure toast must appear. The order for giftbag 101 must
        // still exist, with product gems_100 and paid false.
        bridge().appPurchase("{\"server_id\":\"1\",\"giftbag_id\":\"101\"}");
        await(() -> "Payment failed, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("gems_100", lastOrder().getString("third_product_id"));
        assertFalse(lastOrder().getBoolean("paid"));
    }

    @Test
    public void appPurchasePaidCompletesTheOrderAndConsumesIt() throws Exception {
        PlayBilling.setPaying(true);
        // The consumed count is taken first, so only this test's purchase is counted; the consumed
        // entry must be the order's purchase.
        int consumed = PlayBilling.consumed.size();
        bridge().appPurchase("{\"server_id\":\"1\",\"giftbag_id\":\"102\"}");
        await(() -> PlayBilling.consumed.size() == consumed + 1);
        assertTrue(lastOrder().getBoolean("paid"));
        assertEquals(lastOrder().getString("purchase"), PlayBilling.consumed.get(consumed));
    }

    @Test
    public void buySubscriptionCompletesASubscriptionOrder() throws Exception {
        PlayBilling.setPaying(true);
        int consumed = PlayBilling.consumed.size();
        // Waits for a paid order of giftbag 201. It must be marked as a subscription and keep
        // extra, and nothing may be consumed.
        bridge().buySubscription("{\"server_id\":\"2\",\"giftbag_id\":\"201\",\"channel_id\":\"google\",\"extra\":\"vip\"}");
        await(() -> lastOrder() != null && lastOrder().optBoolean("paid") && "201".equals(lastOrder().optString("giftbag_id")));
        JSONObject order = lastOrder();
        assertTrue(order.getBoolean("is_subscription"));
        assertEquals("vip", order.getString("extra"));
        assertEquals(consumed, PlayBilling.consumed.size());
    }

    @Test
    public void showPayViewListsTheMethodsWithTheFirstMarked() {
        VerticalPayWindow window = showPayView();
        assertTrue(window.isShowing());
        assertTrue(first(window, TextView.class).getText().toString().contains("100 Gems  USD 0.99"));
        ListView list = first(window, ListView.class);
        // Three rows, with only the first marked. The MyCard row shows a balance of 0, the third
        // row has "Bonus" as its second text, and the first row's name block holds a single view.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(marked(row(list, 0)));
        assertFalse(marked(row(list, 1)));
        LinearLayout myCardName = (LinearLayout) row(list, 1).getChildAt(2);
        assertEquals("MyCard\n( Balance: 0 )", ((TextView) myCardName.getChildAt(0)).getText().toString());
        LinearLayout webAtmName = (LinearLayout) row(list, 2).getChildAt(2);
        assertEquals("Bonus", ((TextView) webAtmName.getChildAt(1)).getText().toString());
        assertEquals(1, ((LinearLayout) row(list, 0).getChildAt(2)).getChildCount());
    }

    @Test
    public void rowClickMovesTheMark() {
        ListView list = first(showPayView(), ListView.class);
        // Clicking position 2 must move the mark there and clear it from row 0.
        list.performItemClick(null, 2, 0);
        assertTrue(marked(row(list, 2)));
        assertFalse(marked(row(list, 0)));
    }

    @Test
    public void webAtmTipShowsItsNoticeOverTheHiddenWindow() {
        VerticalPayWindow window = showPayView();
        // The tip is child 0 of the third row. It must open a WebATMNoticeWindow while hiding the
        // pay window, and the notice's button must close it and show the pay window again.
        row(first(window, ListView.class), 2).getChildAt(0).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof WebATMNoticeWindow);
        assertTrue(notice.isShowing());
        assertFalse(window.isShowing());
        first(notice, Button.class).performClick();
        assertFalse(notice.isShowing());
        assertTrue(window.isShowing());
    }

    @Test
    public void payingWithAnotherMethodOpensItsPaymentPage() {
        VerticalPayWindow window = showPayView();
        // Choosing the third method and paying must create an order with pay_type web_atm and open
        // an ACTION_VIEW to /pay/ plus its order_sn. The order is made in the background, hence
        // the await.
        first(window, ListView.class).performItemClick(null, 2, 0);
        first(window, Button.class).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:18765/pay/" + lastOrder().optString("order_sn"), page.getDataString());
        assertEquals("web_atm", lastOrder().optString("pay_type"));
    }

    @Test
    public void showPayViewWithoutIdsOpensNothing() {
        // Without server_id, no new dialog may appear, so the latest dialog stays the one from
        // before.
        Dialog before = ShadowDialog.getLatestDialog();
        bridge().showPayView("{\"giftbag_id\":\"101\"}");
        pump();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
