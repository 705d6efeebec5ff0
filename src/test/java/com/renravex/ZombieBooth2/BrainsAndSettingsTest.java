package com.renravex.ZombieBooth2;

import static com.renravex.ZombieBooth2.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
public class BrainsAndSettingsTest {

	@Test
	public void brainGaugeOpensGetBrainsScreenWherePacksAreBoughtAndFacebookPagePaysOnce() {
		StartActivity start = AppTestSupport.launchStart().get();
		tap((View) start.findViewById(R.id.braingauge_base_image).getParent());
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(PurchaseBrainActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PurchaseBrainActivity> controller = Robolectric.buildActivity(PurchaseBrainActivity.class, intent).setup();
		PurchaseBrainActivity pba = controller.get();
		ListView list = (ListView) pba.findViewById(R.id.purchasebrain_list);
		assertEquals(List.of("Watch a video", "brain500", "brain1200", "brain3000", "Visit our Facebook page"), rows(list));
		TextView brains = (TextView) pba.findViewById(R.id.braingauge_countText);
		assertEquals("30", brains.getText().toString());

		tapRow(list, 1);
		assertEquals(pba.getString(R.string.purchase_brain_fail_to_get_result_of_purchase_brain), ShadowToast.getTextOfLatestToast());
		assertEquals("30", brains.getText().toString());
		IabHelper.setPurchasedSkuForTest(BrainGaugeFragment.ITEM_ID_BRAIN_500);
		tapRow(list, 1);
		assertEquals("530", brains.getText().toString());
		assertEquals(pba.getString(R.string.purchase_brain_get_brain_msg, 500), ShadowToast.getTextOfLatestToast());

		tapRow(list, 4);
		Intent page = shadowOf(pba).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(pba.getString(R.string.url_facebook_page_zombiebooth2), page.getDataString());
		controller.pause().stop().restart().resume();
		assertEquals("630", brains.getText().toString());
		AppTestSupport.idleFor(100);
		assertEquals(List.of("Watch a video", "brain500", "brain1200", "brain3000"), rows(list));
		controller.pause().stop().restart().resume();
		assertEquals("630", brains.getText().toString());
	}

	@Test
	public void settingsRowsSendTheirIntentsShowTermsAndPrivacyBackReturnsToStartWhoseBackKeyFinishes() {
		StartActivity start = AppTestSupport.launchStart().get();
		tap(start.findViewById(StartActivity.START_ID_SETTINGS_BTN));
		SettingsActivity settings = AppTestSupport.startNext(start, SettingsActivity.class);

		clickPref(settings, SettingsActivity.PREF_KEY_REPORT_PROBLEM);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:inquiry@company.example", mail.getDataString());
		assertEquals(settings.getString(R.string.settings_report_problem_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Name:ZombieBooth2"));
		clickPref(settings, SettingsActivity.PREF_KEY_LIKE_US);
		assertEquals(settings.getString(R.string.url_facebook_page_zombiebooth2), shadowOf(settings).getNextStartedActivity().getDataString());
		clickPref(settings, SettingsActivity.PREF_KEY_RATE_US);
		assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
		clickPref(settings, SettingsActivity.PREF_KEY_WEBSITE);
		assertEquals("http://www.app.example/", shadowOf(settings).getNextStartedActivity().getDataString());

		clickPref(settings, SettingsActivity.PREF_KEY_TERM_AND_CONDITIONS);
		WebView web = (WebView) settings.findViewById(R.id.settings_webview_webview);
		assertEquals("http://company.example/terms", shadowOf(web).getLastLoadedUrl());
		tap(settings.findViewById(R.id.settings_webview_cancel_btn));
		AppTestSupport.idleFor(1000);
		assertNull(settings.findViewById(R.id.settings_webview_root));
		clickPref(settings, SettingsActivity.PREF_KEY_PRIVACY_POLICY);
		web = (WebView) settings.findViewById(R.id.settings_webview_webview);
		assertEquals("http://company.example/privacy", shadowOf(web).getLastLoadedUrl());

		tap(settings.findViewById(R.id.settings_topbar_backbtn));
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		AppTestSupport.returnResult(start, settings);
		assertFalse(start.isFinishing());
		start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(start.isFinishing());
		start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(start.isFinishing());
	}

	@Test
	public void fullTimeBonusGaugeShowsBadgeThatAddsABrainAndUninstalledAppOpensItsStorePage() {
		Context app = RuntimeEnvironment.getApplication();
		// As a phone has it after the tutorial and a full 300 s gauge on this app's own icon.
		app.getSharedPreferences("renravex.ZombieBooth2.base.plist", Context.MODE_PRIVATE).edit()
				.putBoolean("key.base.hide.tutorial", true).commit();
		app.getSharedPreferences(TimeBonusGaugeView.TBG_PLIST_BASE + "REL_APP_SELF.plist", Context.MODE_PRIVATE).edit()
				.putInt(TimeBonusGaugeView.KEY_TBG_CURRENT_STATUS, TimeBonusGaugeView.TIMER_STATE_FINISH).commit();
		StartActivity start = AppTestSupport.launchStart().get();
		RelAppsIconView self = icon(start, RelatedApplication.RelatedApp.REL_APP_SELF);
		assertTrue(self.brainBadgeIsVisible());

		ViewGroup badge = ReflectionHelpers.getField(self, "mBrainBadge");
		tap(badge.getChildAt(0));
		assertFalse(self.brainBadgeIsVisible());
		assertEquals("31", ((TextView) start.findViewById(R.id.braingauge_countText)).getText().toString());
		assertEquals(TimeBonusGaugeView.TIMER_STATE_COUNTING, self.getTimeBounusGaugeState());

		tap(icon(start, RelatedApplication.RelatedApp.REL_APP_NECRODIA).getChildAt(0));
		Intent store = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.renravex.Necrodia", store.getDataString());
	}

	private static RelAppsIconView icon(StartActivity start, RelatedApplication.RelatedApp app) {
		for (RelAppsIconView icon : AppTestSupport.findAll(start, RelAppsIconView.class))
			if (ReflectionHelpers.getField(icon, "mRelApp") == app)
				return icon;
		throw new AssertionError("no icon for " + app);
	}

	private static List<String> rows(ListView list) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.listrow_purchasebrain_text)).getText().toString());
		return labels;
	}

	private static void tapRow(ListView list, int position) {
		tap(list.getChildAt(position).findViewById(R.id.listrow_purchasebrain_purchase_btn));
	}

	/** Taps the settings list row of the preference with this key, as PreferenceActivity's list hands it on. */
	private static void clickPref(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}
}
