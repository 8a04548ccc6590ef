/*
 * Walks one GooglePlayBillingProvider through a full session in order: initialize, purchase,
 * restore, acknowledge and consume of each token heard, pause and resume, then dispose. A
 * six-second idle follows each step.
 */
package com.cydevan.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the Unity game's part under Robolectric, the Android host here, and prints
 * every callback. Input: -Dinapp=SKU,SKU -Dsubs=SKU,SKU -Dbuy=SKU (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Distinct non-empty purchase tokens, in the order onPurchase first reported them.
     */
    private final List<String> m_tokens = new ArrayList<String>();

    @Test
    public void run()
    {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity.get();

        GooglePlayBillingProvider billing = new GooglePlayBillingProvider(
            new GooglePlayBillingProvider.Listener() {
                public void onInitializeSuccess(String skuDetails) {
                    print("onInitializeSuccess(" + skuDetails + ")");
                }
                public void onInitializeError() { print("onInitializeError()"); }
                public void onRestoreSuccess() { print("onRestoreSuccess()"); }
                public void onRestoreError() { print("onRestoreError()"); }
                public void onPurchase(int purchaseStatus, String productId, String transactionId,
                                       String receiptData, String signature) {
                    print("onPurchase(" + purchaseStatus + ", " + productId + ", " + transactionId
                          + ", " + receiptData + ", " + signature + ")");
                    // Unpaid or failed flows report an empty token, and restore reports tokens
                    // already bought. These checks keep each real token once, so it is
                    // acknowledged and consumed once.
                    if (!transactionId.isEmpty() && !m_tokens.contains(transactionId)) {
                        m_tokens.add(transactionId);
                    }
                }
            }, "player-1");

        // Defaults to gems_100 when -Dbuy is not given.
        String buy = System.getProperty("buy", "gems_100");
        step("initialize", () -> billing.initialize(skus("inapp", "gems_100,gems_500"),
                                                    skus("subs", "vip_month")));
        step("startPurchase " + buy, () -> billing.startPurchase(buy));
        step("restorePurchases", billing::restorePurchases);
        // Iterates a copy because the listener appends to m_tokens whenever a step leads to
        // onPurchase with a new token.
        for (String token : new ArrayList<String>(m_tokens)) {
            step("acknowledgePurchase " + token, () -> billing.acknowledgePurchase(token));
            step("consumePurchase " + token, () -> billing.consumePurchase(token));
        }
        step("pause and resume", () -> activity.pause().resume());
        step("dispose", billing::dispose);
    }

    private static String[] skus(String property, String fallback)
    {
        String value = System.getProperty(property, fallback);
        // "".split(",") gives one empty string, so an empty property is turned into no SKUs rather
        // than one SKU named "".
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    // Runs a step, then lets the main looper run past the provider's 5-second resume delay
    private static void step(String name, Runnable step)
    {
        print("> " + name);
        step.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static void print(String line)
    {
        System.out.println(line);
    }
}
