/*
 * Builds a borderless, transparent dialog from a layout named in the fragment arguments. One view
 * in it dims while pressed and dismisses the fragment when released. Listed image views get
 * thumbnails decoded from assets. All four argument keys are read in onCreateDialog, so they must
 * be set before the dialog is created; the two arrays may be absent.
 */
package com.renravex.ZombieBooth2;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class SpecialContentsDialogFragment extends DialogFragment {

	public static final String KEY_LAYOUT_ID = "key.layout.id";
	public static final String KEY_CANCEL_VIEW_ID = "key.cancel.view.id";
	public static final String KEY_ICON_IMAGEVIEW_IDS = "key.icon.imageview.ids";
	public static final String KEY_ITEM_NAMES = "key.item.names";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int layout_id = getArguments().getInt(KEY_LAYOUT_ID);
		int cancel_view_id = getArguments().getInt(KEY_CANCEL_VIEW_ID);
		int[] image_view_ids = getArguments().getIntArray(KEY_ICON_IMAGEVIEW_IDS);
		final String[] item_names = getArguments().getStringArray(KEY_ITEM_NAMES);

		final Dialog dialog = new Dialog(getActivity());
		// The title feature is requested before setContentView, since Android rejects window
		// feature requests once content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout_id);
		dialog.setCanceledOnTouchOutside(true);
		// A colour of 0x0 is fully transparent, so only the layout's own drawing shows around the
		// content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));

		View baseView = dialog.findViewById(cancel_view_id);
		// Being clickable makes the view's own touch handling accept ACTION_DOWN, which is what
		// brings the later ACTION_UP to the listener; the listener returns false and relies on
		// that.
		baseView.setClickable(true);
		baseView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventType = event.getAction();
				if (MotionEvent.ACTION_DOWN == eventType) {
					Tools.setViewAlpha(v, 0.5f);
				} else if (MotionEvent.ACTION_CANCEL == eventType) {
					Tools.setViewAlpha(v, 1.0f);
				} else if (MotionEvent.ACTION_UP == eventType) {
					Tools.setViewAlpha(v, 1.0f);
					SpecialContentsDialogFragment.this.dismiss();
				}
				return false;
			}
		});

		if (image_view_ids != null && item_names != null) {
			placeImageToIconView(dialog, image_view_ids, item_names);
		}

		return dialog;
	}

	private void placeImageToIconView(Dialog dialog, int[] image_view_ids,
			final String[] item_names) {

		Bitmap item_thumb_bmp;
		String item_name;
		String thum_file_path;
		ImageView icon_imageview;

		// Stops at the shorter of the two arrays: with four image view ids and three names, the
		// first three icons are filled and the fourth keeps what the layout gives it.
		for (int i = 0, length = image_view_ids.length; i < length; i++) {
			icon_imageview = (ImageView)dialog.findViewById(image_view_ids[i]);
			if (i < item_names.length) {
				item_name = item_names[i];
			} else {
				break;
			}
			thum_file_path = JNILib.getFxThumbnailPathWithName(item_name);
			AssetManager am = getActivity().getAssets();
			try {
				InputStream file_stream = am.open(thum_file_path);
				item_thumb_bmp = BitmapFactory.decodeStream(file_stream);
				file_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A thumbnail that fails to open ends the loop, so every later icon stays unfilled
				// as well.
				break;
			}
			icon_imageview.setImageBitmap(item_thumb_bmp);
		}
	}
}
