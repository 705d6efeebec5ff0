/*
 * Shows a full-screen, untitled dialog with a transparent background that promotes another app.
 * Its open button launches that app's store page, and its close button dismisses the dialog. Both
 * buttons dim on press, brighten on release or cancel, and send an analytics event on release. The
 * tracker is fetched while the dialog is built and used later by the touch handlers.
 */
package com.renravex.ZombieBooth2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AdNecrodiaDialogFragment extends DialogFragment {

	/**
	 * Set in onCreateDialog; the touch handlers that use it can only fire after that.
	 */
	private EasyTracker mEasyTracker = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// Android requires window features to be requested before content is set, so this must
		// stay above setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);	//タイトルバー非表示
		dialog.setContentView(R.layout.view_adnecrodia);		
		dialog.setCanceledOnTouchOutside(true);					//ダイアログ外タッチでキャンセルとみなす。
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));	// 四角い縁を透明化
		//ダイアログ幅フルスクリーン化
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		//analytics
		mEasyTracker = EasyTracker.getInstance(getActivity());
		//open ad necrodia 
		ImageView openBtn = (ImageView)dialog.findViewById(R.id.adnecrodia_btn_open);
		// Being clickable lets the view consume ACTION_DOWN, so the UP and CANCEL events still
		// reach this listener even though it returns false.
		openBtn.setClickable(true);
		openBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imgview = (ImageView)v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//ボタンを暗くする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionDown);
					break;
				case MotionEvent.ACTION_UP:
				{
					//ボタンを明るくする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionUp);
					//necrodiaオープン
			        final String necrodiaURL = "market://details?id=com.renravex.Necrodia";
			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(necrodiaURL));
			        // If no app handles the market URI, the exception is only printed; the dialog
			        // stays open and the analytics event is still sent.
			        try {
			            getActivity().startActivity(intent);
			        } catch (ActivityNotFoundException e) {
			            e.printStackTrace();
			        }

					//analytics
					final String label = "Open necrodia page";
					mEasyTracker.send(MapBuilder.createEvent(
							"AdNecrodiaView",		//category
							"select",						//action
							label,							//label
							null).build());			//value

					break;
				}
				// A cancelled gesture restores the brightness without opening anything.
				case MotionEvent.ACTION_CANCEL:
					//ボタンを明るくする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionUp);
					break;
				}
				// Returning false lets the view's own touch handling run after this listener.
				return false;
			}
		});
		//close 
		ImageView closeBtn = (ImageView)dialog.findViewById(R.id.adnecrodia_btn_close);
		closeBtn.setClickable(true);
		closeBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imgview = (ImageView)v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//ボタンを暗くする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionDown);
					break;
				case MotionEvent.ACTION_UP:
				{
					//ボタンを明るくする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionUp);

					// Dismissing comes before the analytics send; the tracker is a field, so it
					// stays usable after the dialog closes.
					dismiss();
					
					//analytics
					final String label = "Close necrodia ads view";
					mEasyTracker.send(MapBuilder.createEvent(
							"AdNecrodiaView",		//category
							"select",						//action
							label,							//label
							null).build());			//value

					break;
				}
				case MotionEvent.ACTION_CANCEL:
					//ボタンを明るくする
					Tools.setViewAlpha(imgview, UICommon.btnAlphaOnActionUp);
					break;
				}
				// Returning false, as on the open button, keeps the view's own touch handling in
				// effect.
				return false;
			}
		});
		
		return dialog;
		
	}
}
