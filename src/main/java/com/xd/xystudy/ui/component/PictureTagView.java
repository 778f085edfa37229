/*
 * Serves as a numbered mark. It inflates picturetagview into itself and keeps the label TextView;
 * PictureTagLayout sets that label to the mark's number and later parses it back to order the
 * locations.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.xystudy.R;

/**
 * A numbered mark placed on a picture.
 */
public class PictureTagView extends RelativeLayout {
  
  /**
   * Size in dp. PictureTagLayout converts it to px and subtracts half of it to centre a new mark
   * on the touch point.
   */
  private static final int ViewWidth = 35;
  private static final int ViewHeight = 35;
  
  private Context context;
  
  private TextView tvPictureTagLabel;
  
  private View loTag;
  
  public PictureTagView(Context context) {
    super(context);
    this.context = context;
    initViews();
  }

  protected void initViews(){
    LayoutInflater.from(this.context).inflate(R.layout.picturetagview, this,  true);
    tvPictureTagLabel = (TextView)findViewById(R.id.tvPictureTagLabel);
    loTag = findViewById(R.id.loTag);
  }
  
  public void setText(String s){
    tvPictureTagLabel.setText(s);
  }
  
  public CharSequence getText() {
	  return tvPictureTagLabel.getText();
  }
  
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    int centerX = (int)(((View) getParent()).getWidth()*0.5);
    int currViewCenterX = (int)(l+getWidth()*0.5);
  }

  public static int getViewWidth(){
    return ViewWidth;
  }
  
  public static int getViewHeight(){
    return ViewHeight;
  }

}
