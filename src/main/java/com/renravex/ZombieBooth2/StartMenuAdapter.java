/*
 * Supplies list rows as styled TextViews whose height scales with UICommon.baseRatio, and turns a
 * row's release into a call to the hosting StartActivity with that row's position. The context
 * passed in must be a StartActivity, and the row layout's root must be a TextView.
 */
package com.renravex.ZombieBooth2;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

class StartMenuAdapter extends ArrayAdapter<String> {

	private Context mContext;

	public StartMenuAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Resources res = mContext.getResources();
		final View view = super.getView(position, convertView, parent);
		TextView v = (TextView)view;
		v.setTextColor(0xff000000);
		v.setTextSize(14);
		// The tag is rewritten on every bind, so a recycled row reports the position it currently
		// shows when the listener reads it back.
		v.setTag(position);
		v.setClickable(true);
		v.setBackgroundColor(res.getColor(R.color.menu_bg));

		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// Height is 49 units scaled by baseRatio, e.g. 98 px when baseRatio is 2.
		lp.height = (int)(UICommon.baseRatio * 49);

		ListView listView = (ListView)parent;
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int position = (Integer)v.getTag();
				int eventType = event.getAction();
				if (MotionEvent.ACTION_DOWN == eventType) {
					v.setBackgroundColor(res.getColor(R.color.menu_bg_selected));
				} else if (MotionEvent.ACTION_CANCEL == eventType) {
					v.setBackgroundColor(res.getColor(R.color.menu_bg));
				} else if (MotionEvent.ACTION_UP == eventType) {
					v.setBackgroundColor(res.getColor(R.color.menu_bg));
					((StartActivity)mContext).onMenuItemSelected(position);
				}
				// Not consuming the event lets the clickable TextView's own handling continue, so
				// the ACTION_UP of the same gesture still arrives here.
				return false;
			}
		});

		return view;
	}
}
