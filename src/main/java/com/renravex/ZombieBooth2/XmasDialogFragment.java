/*
 * Dialog that shows the message and item icons for one day, 1 to 5, of a five-day item series,
 * with the day passed as the KEY_DAY argument. setData chooses the message by day and fills icon
 * views for every day up to the given one. Each icon is decoded from an asset path that JNILib
 * gives for the item name. Tapping the base view or outside the dialog closes it.
 */
package com.renravex.ZombieBooth2;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class XmasDialogFragment extends DialogFragment{
	
	public static final String KEY_DAY = "key.day";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
		// A missing argument reads as 0, which matches no case below, so no message is chosen and
		// no icons are set.
		int day = getArguments().getInt(KEY_DAY);
				
		Dialog dialog = new Dialog(getActivity());
		
		// The title feature has to be requested before setContentView, or the window will not
		// accept it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_xmas_getnewcontens);
		dialog.setCanceledOnTouchOutside(true);
		
		setData(dialog, day);
			
		// Transparent window background, so only the layout's own drawing is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		View baseView = dialog.findViewById(R.id.view_xmas_getnewcontents_base);
		baseView.setClickable(true);
		baseView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		
        return dialog;
	}
	
	private void setData(Dialog dialog,int day){
		
		String dayMsg = "";
		
		TextView getMsgTextView = (TextView)dialog.findViewById(R.id.view_xmas_getnewcontens_get_message);
		// Days outside 1 to 5 keep dayMsg at its initial value.
		switch (day) {
		case 1:
			dayMsg = getString(R.string.start_dlg_msg_xmas_1st_day);
			break;
		case 2:
			dayMsg = getString(R.string.start_dlg_msg_xmas_2nd_day);
			break;
		case 3:
			dayMsg = getString(R.string.start_dlg_msg_xmas_3rd_day);
			break;
		case 4:
			dayMsg = getString(R.string.start_dlg_msg_xmas_4th_day);
			break;
		case 5:
			dayMsg = getString(R.string.start_dlg_msg_xmas_5th_day);
			break;
		default:
			break;
		}
		getMsgTextView.setText(dayMsg);
		
		// Intentional fall-through: every item up to the given day is shown
		switch (day) {
		// Example: for day 3, execution enters at case 3 and fills the third, second and first
		// views, while the fourth and fifth keep their layout defaults.
		case 5:			
			setItemIconImage(dialog, 5, R.id.view_xmas_getnewcontents_fifth_item);			
		case 4:			
			setItemIconImage(dialog, 4, R.id.view_xmas_getnewcontents_fourth_item);			
		case 3:			
			setItemIconImage(dialog, 3, R.id.view_xmas_getnewcontents_third_item);   				
		case 2:			
			setItemIconImage(dialog, 2, R.id.view_xmas_getnewcontents_second_item);	    
		case 1:			
			setItemIconImage(dialog, 1, R.id.view_xmas_getnewcontents_first_item);	    
		    break;
		default:
			break;			
		}
	    			
	}
	
	/**
	 * day is 1-based: day 1 uses itemNames[0].
	 */
	private void setItemIconImage(Dialog dialog,int day,int imageViewId){
		
		String[] itemNames = JNILib.getFxXmasItemList();
		// Example: with three item names, day 4 sets nothing, so that view keeps its layout image.
		if (itemNames.length >= day) {
			ImageView xmasItemIconView = (ImageView)dialog.findViewById(imageViewId);
			String thumbFilePath = JNILib.getFxThumbnailPathWithName(itemNames[day-1]);			   							
							
			Bitmap itemThumbBMP;
			AssetManager assetManager = getActivity().getAssets();
			try {
				// The thumbnail path is opened from the APK assets, not the file system.
				InputStream istr = assetManager.open(thumbFilePath);
				itemThumbBMP = BitmapFactory.decodeStream(istr);																								
				istr.close();
				          
			} catch (IOException e) {
				e.printStackTrace();
				// If the asset cannot be read, the view is left unchanged.
				return;			
			}
			xmasItemIconView.setImageBitmap(itemThumbBMP);
		}
	}
}
