/*
 * Robolectric tests of the brain currency: the purchase list opened from the start screen's gauge,
 * store purchases made through IabHelper's test hook, the Facebook-page reward paid when the user
 * comes back, the time-bonus badge on the related-apps bar, and the store link of a related app.
 * Every test starts from AppTestSupport.launchStart, and openPurchaseScreen checks that the count
 * begins at "30". The rows helper reads each row as "label: button text", and tapRow taps a row's
 * purchase button by position. Those positions follow the row order asserted in the first test.
 */
package com.renravex.ZombieBooth2;

import static com.renravex.ZombieBooth2.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravex.ZombieBooth2.iap3.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrainsTest {

	@Test
	public void gaugeOpensPacksWithStoreTitleAndPriceVideoAndFacebookRowsAndAPackBoughtEndsUnpaid() {
		PurchaseBrainActivity pba = openPurchaseScreen().get();
		ListView list = (ListView) pba.findViewById(R.id.purchasebrain_list);
		// Fixes the row order that the other tests rely on: 0 is the video, 1 to 3 are the packs,
		// and 4 is the Facebook page.
		assertEquals(List.of("Watch a video: FREE", "500 Brains: $0.99", "1200 Brains: $1.99", "3000 Brains: $3.99",
				"Visit our Facebook page: FREE"), rows(list));

		// No purchased SKU has been set through IabHelper, so tapping the 500 pack ends in the
		// failure toast and the count stays at 30.
		tapRow(list, 1);
		assertEquals(pba.getString(R.string.purchase_brain_fail_to_get_result_of_purchase_brain), ShadowToast.getTextOfLatestToast());
		assertEquals("30", AppTestSupport.brains(pba));
	}

	@Test
	public void packPaidByTheStoreAddsItsBrains() {
		PurchaseBrainActivity pba = openPurchaseScreen().get();
		// This must be set before the tap so that the store reports the 1200 pack as paid: 30 +
		// 1200 = 1230.
		IabHelper.setPurchasedSkuForTest(BrainGaugeFragment.ITEM_ID_BRAIN_1200);
		tapRow((ListView) pba.findViewById(R.id.purchasebrain_list), 2);
		assertEquals("1230", AppTestSupport.brains(pba));
		assertEquals(pba.getString(R.string.purchase_brain_get_brain_msg, 1200), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookPageRowOpensThePageAndPays100OnceOnReturnThenLeavesTheList() {
		ActivityController<PurchaseBrainActivity> controller = openPurchaseScreen();
		PurchaseBrainActivity pba = controller.get();
		ListView list = (ListView) pba.findViewById(R.id.purchasebrain_list);
		// Row 4 is the Facebook page row, which starts a view intent instead of a purchase.
		tapRow(list, 4);
		Intent page = shadowOf(pba).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(pba.getString(R.string.url_facebook_page_zombiebooth2), page.getDataString());

		// Cycling pause through resume stands for coming back from the page. idleFor lets posted
		// work run before the count is read: 30 + 100 = 130, and the list drops from five rows to
		// four.
		controller.pause().stop().restart().resume();
		AppTestSupport.idleFor(100);
		assertEquals("130", AppTestSupport.brains(pba));
		assertEquals(4, rows(list).size());
		assertFalse(rows(list).contains("Visit our Facebook page: FREE"));
		// A second return must not pay again, so the count stays at 130.
		controller.pause().stop().restart().resume();
		assertEquals("130", AppTestSupport.brains(pba));
	}

	@Test
	public void fullTimeBonusGaugeTappedAddsOneBrainAndCountsAgain() {
		// Seeds the self app's gauge preferences, whose file name is TBG_PLIST_BASE plus the app
		// key, as finished, so the badge shows at launch.
		RuntimeEnvironment.getApplication().getSharedPreferences(TimeBonusGaugeView.TBG_PLIST_BASE + "REL_APP_SELF.plist", Context.MODE_PRIVATE)
				.edit().putInt(TimeBonusGaugeView.KEY_TBG_CURRENT_STATUS, TimeBonusGaugeView.TIMER_STATE_FINISH).commit();
		StartActivity start = launchStartAfterTutorial();
		RelAppsIconView self = icon(start, RelatedApplication.RelatedApp.REL_APP_SELF);
		assertTrue(self.brainBadgeIsVisible());

		// The badge is a private field read by reflection, and the tap goes to its first child.
		ViewGroup badge = ReflectionHelpers.getField(self, "mBrainBadge");
		tap(badge.getChildAt(0));
		assertFalse(self.brainBadgeIsVisible());
		// One brain is added (30 + 1 = 31) and the gauge goes back to counting.
		assertEquals("31", AppTestSupport.brains(start));
		assertEquals(TimeBonusGaugeView.TIMER_STATE_COUNTING, self.getTimeBounusGaugeState());
	}

	@Test
	public void uninstalledRelatedAppIconOpensItsStorePage() {
		StartActivity start = launchStartAfterTutorial();
		// No package of that name is installed in the test environment, so the tap starts a market
		// intent instead of launching the app.
		tap(icon(start, RelatedApplication.RelatedApp.REL_APP_NECRODIA).getChildAt(0));
		Intent store = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.renravex.Necrodia", store.getDataString());
	}

	/** Taps the start screen's brain gauge and shows the purchase screen it starts. */
	private static ActivityController<PurchaseBrainActivity> openPurchaseScreen() {
		StartActivity start = AppTestSupport.launchStart().get();
		// The click listener sits on the gauge image's parent, so that parent is tapped.
		tap((View) start.findViewById(R.id.braingauge_base_image).getParent());
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(PurchaseBrainActivity.class.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so the list is laid out
		// before the rows are read.
		ActivityController<PurchaseBrainActivity> controller = Robolectric.buildActivity(PurchaseBrainActivity.class, intent).setup();
		assertEquals("30", AppTestSupport.brains(controller.get()));
		return controller;
	}

	/** The start screen as a phone has it after the tutorial, when the related-apps bar takes its place. */
	private static StartActivity launchStartAfterTutorial() {
		// The tutorial flag must be stored before launch, because the start screen reads it when
		// it builds its bottom bar.
		RuntimeEnvironment.getApplication().getSharedPreferences("renravex.ZombieBooth2.base.plist", Context.MODE_PRIVATE).edit()
				.putBoolean("key.base.hide.tutorial", true).commit();
		return AppTestSupport.launchStart().get();
	}

	private static RelAppsIconView icon(StartActivity start, RelatedApplication.RelatedApp app) {
		// Matches icons to the app by identity on the private mRelApp field.
		for (RelAppsIconView icon : AppTestSupport.findAll(start, RelAppsIconView.class))
			if (ReflectionHelpers.getField(icon, "mRelApp") == app)
				return icon;
		// Fails the test instead of returning null when no icon matches.
		throw new AssertionError("no icon for " + app);
	}

	/** Each row as the user reads it: label, then the text on its button. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Only laid-out children are counted, so every row must be visible for the list to be
		// complete.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.listrow_purchasebrain_text)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.listrow_purchasebrain_purchase_btn_label)).getText());
		}
		return rows;
	}

	private static void tapRow(ListView list, int position) {
		// Taps the button inside the row, not the row itself.
		tap(list.getChildAt(position).findViewById(R.id.listrow_purchasebrain_purchase_btn));
	}
}
