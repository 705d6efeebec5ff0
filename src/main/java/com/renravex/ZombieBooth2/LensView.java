/*
 * Draws its image clipped to a centered circle when the view is close to square, and to a rounded
 * rectangle when it is clearly wider or taller. Both constructors switch the view to a software
 * layer when setLayerType exists, since Canvas.clipPath is unsupported on hardware-accelerated
 * canvases on older Android versions.
 */
package com.renravex.ZombieBooth2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LensView extends ImageView {

	final Path path = new Path();
	RectF rect = new RectF();
	
	public LensView(Context context) {
		super(context);
		initLayerType();

	}
	
	public LensView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayerType();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w = (float)getWidth();
		float h = (float)getHeight();
		float halfW = w*0.5f;
		float halfH = h*0.5f;
		float radius = w*0.5f*0.9f;
		final float margin = 0.02f;
		
		//not close to square: clearly landscape or portrait
		boolean roundrect = (w > h*1.1f) || (w*1.1f < h);
		
		path.reset();
		// With a 10% tolerance, a 200x100 view gets the round rect (200 > 110), while 100x105 gets
		// a circle whose radius is 90% of half the width.
		if(!roundrect){
			//circle
			path.addCircle(w*0.5f, h*0.5f, w*0.5f*0.9f, Path.Direction.CW);
		}else{
			//like stadium arena of USA football
			final float roundrate = 0.5f;
			
			// The rectangle is inset by 2% of the width on each side and ends at 90% of the
			// height; its corner radius is half the view height.
			rect.set(w*margin, 0.0f, w*(1.0f-margin), h*0.9f);
			path.addRoundRect(rect, h*roundrate, h*roundrate, Path.Direction.CW);
		}

		canvas.clipPath(path);
		super.onDraw(canvas);
	}
	
	//Android 3.0 later's hardware acc.
	@SuppressLint("NewApi")
	private void initLayerType(){
		boolean isLater3 = true;
		
		 try{                                
		        Class[] argumentType = {int.class, Paint.class};
		        // getMethod also finds public inherited methods; if it throws, the view keeps its
		        // default layer type.
		        LensView.class.getMethod("setLayerType", argumentType);
		    }catch(Exception e){
		        // earlier than 3.0
		        e.printStackTrace();
		        isLater3 = false;
		    }
		
		    if(isLater3){
		    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    }
	}
}
