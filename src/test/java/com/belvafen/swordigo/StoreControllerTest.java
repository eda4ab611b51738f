/*
 * Drives StoreController against an in-process billing binder under Robolectric and asserts the
 * exact sequence of callbacks it fires. setUp fills the catalogue and records every callback as a
 * string. connect() makes the Play Store bind intent resolve to a chosen binder, and settle() lets
 * worker-thread results and delayed failure reports reach the main looper.
 */
package com.belvafen.swordigo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.BillingServiceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreControllerTest
{
	Application app;
	BillingServiceStandIn billing;
	StoreController store;
	/**
	 * One string per callback, so assertions check both which events fired and their order; an
	 * empty error message shows as a trailing space, as in "failed shield ".
	 */
	final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		billing = new BillingServiceStandIn(app);
		billing.addProduct("sword", "$0.99", "Sword", "Sharp");
		billing.addProduct("shield", "$1.99", "Shield", "Round");
		store = new StoreController(app);
		store.addEventListener(new IStoreController.EventListener()
		{
			public void onConnected() { events.add("connected"); }
			public void onProductFetched(StoreProduct p) { events.add("fetched " + p.getProductId() + " " + p.getPrice()); }
			public void onProductFetchFailed(String id, String error) { events.add("fetchFailed " + id + " " + error); }
			public void onPurchaseRestored(StorePurchase p) { events.add("restored " + p.getProductId()); }
			public void onPurchaseSucceeded(StorePurchase p) { events.add("succeeded " + p.getProductId()); }
			public void onPurchaseFailed(String id, String error) { events.add("failed " + id + " " + error); }
		});
	}

	// The device's part: the Play Store's billing service resolves and binds to the given binder.
	void connect(IBinder binder)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// With the resolve info above, the bind intent finds a service, and this mapping hands the
		// store the given binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), binder);
		store.connect();
		// Idling the main looper delivers the connection before connect() returns, which is why
		// connectReportsConnected sees "connected" without calling settle.
		shadowOf(getMainLooper()).idle();
	}

	// Waits for the worker threads' results, then for the delayed failure reports.
	void settle() throws InterruptedException
	{
		// Polls processingQueue up to 500 times at 10 ms, about 5 seconds at most, idling the
		// looper each round so results posted from worker threads run.
		for (int i = 0; i < 500 && store.processingQueue; i++)
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// Then advances looper time by 2 seconds, the delay before fetch failures are reported.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String purchaseData(String productId, int state) throws Exception
	{
		return new JSONObject().put("productId", productId).put("purchaseState", state).put("purchaseToken", "t").toString();
	}

	static Intent purchaseResult(String productId, int state) throws Exception
	{
		// The activity result a buy screen returns, with an empty signature and no RESPONSE_CODE;
		// callers add one when a case needs it.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData(productId, state)).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Test
	public void connectReportsConnected()
	{
		connect(billing);
		assertEquals(Arrays.asList("connected"), events);
		assertEquals("Play", store.storeName());
		assertTrue(store.shouldDisposeWhenGoingToBackground());
	}

	@Test
	public void connectReportsNothingWithoutBillingV3()
	{
		// A connect with no service registered must report nothing; the later connect resolves,
		// but isBillingSupported answers 3 to every call, so no event follows and the helper stays
		// unconnected.
		store.connect();
		shadowOf(getMainLooper()).idle();
		connect(new BillingServiceStandIn(app)
		{
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return 3;
			}
		});
		assertEquals(Arrays.asList(), events);
		assertFalse(store.helper.isConnected());
	}

	@Test
	public void fetchReportsEachProduct() throws Exception
	{
		connect(billing);
		// Ids are only queued here; processQueue sends them, and results arrive in queue order
		// with their catalogue prices.
		store.queueProductFetch("sword");
		store.queueProductFetch("shield");
		store.processQueue();
		settle();
		assertEquals(Arrays.asList("connected", "fetched sword $0.99", "fetched shield $1.99"), events);
	}

	@Test
	public void fetchFailuresAreReportedPerIdAfterTwoSeconds() throws Exception
	{
		// With no connect, the fetch cannot succeed; at 1999 ms nothing is reported, and the
		// failure appears only once settle passes 2 seconds.
		store.queueProductFetch("sword");
		store.processQueue();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertEquals(Arrays.asList(), events);
		settle();
		assertEquals(Arrays.asList("fetchFailed sword Couldn't fetch products."), events);

		// An error code and no details list
		events.clear();
		// Response code 6 and no DETAILS_LIST: each queued id gets its own fetchFailed event, in
		// queue order.
		connect(new BillingServiceStandIn(app)
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				return response(6);
			}
		});
		store.queueProductFetch("sword");
		store.queueProductFetch("shield");
		store.processQueue();
		settle();
		assertEquals(Arrays.asList("connected", "fetchFailed sword Couldn't fetch products.", "fetchFailed shield Couldn't fetch products."), events);
	}

	@Test
	public void restoreReportsOwnedProducts() throws Exception
	{
		connect(billing);
		// The first query, with nothing owned, reports nothing; once pay marks sword as owned, the
		// second query restores it.
		store.queryPurchases();
		settle();
		billing.pay("sword");
		store.queryPurchases();
		settle();
		assertEquals(Arrays.asList("connected", "restored sword"), events);
	}

	@Test
	public void restoreFollowsPagesReadsLongOrMissingCodesAndSkipsUnpurchased() throws Exception
	{
		final List<String> tokens = new ArrayList<String>();
		// Two pages: the first, for a null token, has a long RESPONSE_CODE, sword and the token
		// "page2"; the second has no RESPONSE_CODE, shield, and bow with purchaseState 2, and no
		// further token.
		connect(new BillingServiceStandIn(app)
		{
			@Override
			public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				tokens.add(continuationToken);
				Bundle page = new Bundle();
				try
				{
					if (continuationToken == null)
					{
						page.putLong("RESPONSE_CODE", 0L);
						page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchaseData("sword", 0))));
						page.putString("INAPP_CONTINUATION_TOKEN", "page2");
					}
					else
					{
						page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchaseData("shield", 0), purchaseData("bow", 2))));
					}
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				ArrayList<String> data = page.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", data);
				page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", data);
				return page;
			}
		});
		store.queryPurchases();
		settle();
		// Exactly two calls show the store follows the token once and stops at a page without one;
		// bow, with state 2, is not restored.
		assertEquals(Arrays.asList(null, "page2"), tokens);
		assertEquals(Arrays.asList("connected", "restored sword", "restored shield"), events);
	}

	@Test
	public void buyRunsThePurchaseFlow() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		connect(billing);
		store.purchaseProduct(activity, "sword");
		// The buy intent goes out with request code 10511; a result under request code 1 is not
		// claimed, and the matching one reports success and ends the flow.
		assertTrue(store.isPurchaseFlowInProgress());
		assertEquals(10511, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		Intent paid = billing.pay("sword");
		assertFalse(store.handleActivityResult(1, Activity.RESULT_OK, paid));
		assertTrue(store.handleActivityResult(10511, Activity.RESULT_OK, paid));
		assertFalse(store.isPurchaseFlowInProgress());

		store.purchaseProduct(activity, "shield");
		// A cancelled result is still claimed and reports a failure with an empty message.
		assertTrue(store.handleActivityResult(10511, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
		assertEquals(Arrays.asList("connected", "succeeded sword", "failed shield "), events);
	}

	@Test
	public void purchaseResultRules() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		connect(billing);
		store.purchaseProduct(activity, "sword");
		// Four sword results, with a long code 0, no code, purchaseState 1 and a long code 6,
		// yield three events: two successes, then one "Invalid billing response." failure.
		store.handleActivityResult(10511, Activity.RESULT_OK, purchaseResult("sword", 0).putExtra("RESPONSE_CODE", 0L));
		store.purchaseProduct(activity, "sword");
		store.handleActivityResult(10511, Activity.RESULT_OK, purchaseResult("sword", 0));
		store.purchaseProduct(activity, "sword");
		store.handleActivityResult(10511, Activity.RESULT_OK, purchaseResult("sword", 1));
		store.purchaseProduct(activity, "sword");
		store.handleActivityResult(10511, Activity.RESULT_OK, purchaseResult("sword", 0).putExtra("RESPONSE_CODE", 6L));
		// Shield is already owned, so getBuyIntent answers 7 (ITEM_ALREADY_OWNED); the store
		// reports "Unable to buy item." and never enters the flow.
		billing.pay("shield");
		store.purchaseProduct(activity, "shield");
		assertFalse(store.isPurchaseFlowInProgress());
		assertEquals(Arrays.asList("connected", "succeeded sword", "succeeded sword", "failed sword Invalid billing response.",
				"failed shield Unable to buy item."), events);
	}

	@Test
	public void disposeDropsLateResultsAndUnbinds() throws Exception
	{
		// getSkuDetails blocks on this latch, keeping the fetch of "a" running when dispose is
		// called.
		final CountDownLatch fetchMayFinish = new CountDownLatch(1);
		connect(new BillingServiceStandIn(app)
		{
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				try
				{
					fetchMayFinish.await();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
				return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
			}
		});
		store.queueProductFetch("a");
		store.processQueue();
		store.queueProductFetch("b");
		store.dispose();
		// Released after dispose, the fetch finishes late; the sleep and 2 seconds of looper time
		// give any report a chance to arrive, yet none may, and no service connection may stay
		// bound.
		fetchMayFinish.countDown();
		Thread.sleep(300);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("connected"), events);
		assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
	}
}
