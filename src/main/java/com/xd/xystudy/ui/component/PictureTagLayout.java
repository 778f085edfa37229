package com.xd.xystudy.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.xd.xystudy.timer.DensityUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Using this layout is to drop a mark on a picture and move a mark around the picture and also delete a certain mark.
 * Then the layout will return a list with a collection of mark's location.
 */
@SuppressLint("NewApi")
public class PictureTagLayout extends RelativeLayout implements View.OnTouchListener {

	private Context context;
    private View touchView;
    private View clickView;
    /** 标签个数上限与点击判定的距离范围 **/
    private final static int CLICKRANGE = 5;

    /**
     * Finger position and mark position at ACTION_DOWN. moveView offsets from these.
     */
    int startX = 0;
    int startY = 0;
    int startTouchViewLeft = 0;
    int startTouchViewTop = 0;
    
    public PictureTagLayout(Context context) {
      super(context, null);

      this.context = context;
    }

    public PictureTagLayout(Context context, AttributeSet attrs) {
      super(context, attrs);

      this.context = context;
      init();
    }


    // register OnTouchListener for this layout
    private void init() {
      this.setOnTouchListener(this);
    }

    
    /**
     * click a location on the picture to add a mark on this layout, then the layout will show it corresponding number.
     */
    private void addItem(int x , int y) {
      // Adds a mark only while there are at most CLICKRANGE children, so up to six marks can
      // exist.
      if(getChildCount() <= CLICKRANGE){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        PictureTagView itemView = new PictureTagView(getContext());
        // Centres the mark on the touch point. For example, 35 dp at density 2 is 70 px, so
        // leftMargin is x minus 35.
        params.leftMargin = x - DensityUtil.dpToPx(context, PictureTagView.getViewWidth()) / 2;
        params.topMargin = y - DensityUtil.dpToPx(context,PictureTagView.getViewHeight()) / 2;
        // The label is the 1-based order of insertion, and getLocations uses it as the slot index.
        itemView.setText(getChildCount() + 1 +"");
        this.addView(itemView, params);
      }


    }

    
    /**
     * Judge whether user has clicked location of  the mark, which is used to delete it or move it to other place.
     */
    private boolean hasView(int x, int y) {
      boolean isInView = false;
      for (int i = 0, n = getChildCount(); i < n; i++) {
        View v = getChildAt(i);
        // The first child in index order that contains the point wins. bringToFront reorders the
        // children, but the labels keep their numbers.
        Rect rect = new Rect((int)v.getX(),(int)v.getY(), v.getRight(), v.getBottom());
        
        if (rect.contains(x, y)) {
          touchView = v;
          touchView.bringToFront();
          isInView = true;
          break;
        }
      }

      if(!isInView){
        touchView = null;
      }

      return isInView;
    }

    
    /**
     * move a mark to other selected place on the picture.
     */
    private void moveView(int x, int y){
      if ( null != touchView ){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Moves by the finger's travel since ACTION_DOWN. The new params replace any earlier
        // layout rules.
        params.leftMargin = startTouchViewLeft + x - startX;
        params.topMargin = startTouchViewTop + y - startY;
        touchView.setLayoutParams(params);
      }
    }

    
    /**
     * get all locations of these marks with corresponding number.
     */
    public List<String> getLocations(){
    	String[] locations = new String[getChildCount()];
    	for(int i = 0, n = getChildCount(); i < n; i++){
    		View v = getChildAt(i);
    		// 将标签中心点换算到 310x130 的坐标系
    		// 加半个宽高是求中心点
    		int x = (int) (v.getX()+ v.getWidth() * 0.5) * 310 / this.getWidth();
    		int y = (int) (v.getY()+ v.getHeight() * 0.5) * 130 / this.getHeight();
    		PictureTagView ptv = (PictureTagView) v;
    		// Labels must be 1 to n. A repeated number leaves a null slot, and a number above the
    		// child count throws.
    		int index = Integer.valueOf(ptv.getText().toString()).intValue();
    		locations[index - 1] = x + "," + y;
    	}
    	return Arrays.asList(locations);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchView = null;
          if( clickView != null){
            clickView = null;
          }
          startX = (int) event.getX();
          startY = (int) event.getY();

          if (hasView(startX, startY)) {
        	//用来记录移动起始点
            startTouchViewTop = touchView.getTop();
            startTouchViewLeft = touchView.getLeft();
          } else {
            // A touch off every mark adds one and leaves touchView null, so the following moves do
            // nothing.
            addItem(startX,startY);
          }
          break;

        case MotionEvent.ACTION_UP:
          int endX = (int) event.getX();
          int endY = (int) event.getY();
          // A tap that moves less than CLICKRANGE px on a mark clears all marks, not only the
          // tapped one.
          if ( touchView != null && Math.abs(endX-startX)<CLICKRANGE && Math.abs(endY-startY)<CLICKRANGE) {
            clickView = touchView;
            this.removeAllViews();
          }
          touchView = null;
          break;
        case MotionEvent.ACTION_MOVE:
          moveView((int) event.getX(), (int) event.getY());
          break;
      }

      // Returning true keeps MOVE and UP events coming to this listener.
      return true;
    }
}
