/*
 * Shows frames produced by the native LannoTor library full screen in portrait, with a time label
 * and a playback-state icon aligned to the bottom of the drawing panel. onCreate builds the layout
 * and starts a daemon timer that, every 30 ms, asks the native loop whether a frame is ready,
 * invalidates the panel and, when the native time value changes, posts a message so the label is
 * updated on the UI thread. The panel's onDraw prepares its buffer and bitmap over several draws,
 * then copies native pixels into the bitmap and scales it onto the screen. A tap releases the UI
 * through free_ui and opens MobileViewPlayer; close_flag, shared by the timer, onDraw and free_ui,
 * stops further drawing once teardown starts.
 */
package com.LannoTor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MobileViewFullScreen extends Activity {
    
	private static final int CWJ_HEAP_SIZE = 8 * 1024 * 1024;
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	
	/**
	 * Keys passed to the native GetValue for image width and height, the stamp shown in the label,
	 * user mode and playback state; UPDATE_TIME is also the handler's message code.
	 */
	protected static final int IMAGE_WIDTH = 2;
	protected static final int IMAGE_HEIGHT = 3;
	protected static final int UPDATE_TIME = 0;
	protected static final int MONTHTIME = 6;
	protected static final int USER_MODE = 7;
	protected static final int PB_STATE = 8;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * The panel needs an id so the RelativeLayout rules for the label and icon can align to it.
	 */
	int R_id_fsdv_view = 2131034204;
	/**
	 * The timer keeps the last stamp it saw so that it posts a label update only when the value
	 * changes.
	 */
	int last_play_time,now_play_time;
	private Timer timer30ms;
    private Rect src = null;
    private Rect dst = null;
    /**
     * W and H are fixed at construction and size the bitmap; init_view is the onDraw stage
     * counter; close_flag becomes 1 when teardown starts.
     */
    private int W, H, init_view, close_flag;
    private Panel FSdv;
    private TextView time_label;
    private ImageView pbState;
    private Handler mHandler;
    
    static {
        System.loadLibrary("LannoTor");
   	}
    
    /**
     * The static block has already loaded the library when this runs, so GetValue can be called
     * before onCreate.
     */
    public MobileViewFullScreen () {
    	super();
		W = GetValue(IMAGE_WIDTH);
		H = GetValue(IMAGE_HEIGHT);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init_view = 0;
        
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // The status bar is taken as 25 dp, e.g. 50 px at density 2.0, and subtracted so the panel
	    // fills the rest of the display.
	    int STATUS_BAR_HEIGHT = (int)Math.ceil(25 * getResources().getDisplayMetrics().density);

	    int vWidth = dm.widthPixels;
	    int vHeight = dm.heightPixels-STATUS_BAR_HEIGHT;
        FSdv = new Panel(this);
        src = new Rect();
        dst = new Rect();
        // Width H and height W, matching the bitmap created in onDraw as H wide by W tall.
        src.set(0,0,H,W);
        dst.set(0,0,vWidth,vHeight);

        FSdv.setId(R_id_fsdv_view);
        
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(vWidth,vHeight);
        RelativeLayout f = new RelativeLayout(this);
       	RelativeLayout.LayoutParams time_Params = new RelativeLayout.LayoutParams(WC, WC);
       	time_Params.addRule(RelativeLayout.ALIGN_BOTTOM,R_id_fsdv_view);
       	RelativeLayout.LayoutParams label_Params = new RelativeLayout.LayoutParams(WC, WC);
       	label_Params.addRule(RelativeLayout.ALIGN_RIGHT,R_id_fsdv_view );
        label_Params.addRule(RelativeLayout.ALIGN_BOTTOM,R_id_fsdv_view);
        
        
        pbState = new ImageView(this);
		pbState.setImageResource(R.drawable.playback_h2);
		pbState.setVisibility(ImageView.INVISIBLE);
        
      	// A zero-length rotation kept with fillAfter shows the label turned by 90 degrees at once;
      	// it is applied only in user mode 1.
      	Animation am = new RotateAnimation(0f,90f,80f,-60f);	
      	am.setDuration(0);
      	am.setFillAfter(true);
       	
        time_label = new TextView(this);
        time_label.setVisibility(TextView.INVISIBLE);
        time_label.setShadowLayer(5, 0, 0, Color.WHITE);
        setTimeLabel(0,GetValue(MONTHTIME));

        f.addView(FSdv,ll);
        f.addView(time_label,time_Params);
        f.addView(pbState,label_Params);
              
        setContentView(f); 
        
      
        
        // In user mode 1 the label and icon are shown, and the icon is picked by adding PB_STATE
        // to playback_h1's id, which assumes the playback drawables have consecutive ids.
        if(GetValue(USER_MODE)==1){
        	time_label.setAnimation(am);
        	time_label.setVisibility(TextView.VISIBLE);
        	pbState.setVisibility(ImageView.VISIBLE);
        	pbState.setImageResource(R.drawable.playback_h1+GetValue(PB_STATE));
        }
        last_play_time=0;
        close_flag = 0;
        // Created on the UI thread, so handleMessage runs there and can change the label, which
        // the timer thread cannot do directly.
        mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {			
				switch(msg.what) {
					case UPDATE_TIME:
						setTimeLabel(0,GetValue(MONTHTIME));
				}
			}
		};
        // A daemon timer whose first run is after 30 ms and then every 30 ms; it starts after
        // mHandler exists so a tick can post to it.
        timer30ms = new Timer(true);
        timer30ms.schedule(task30ms, 30, 30);
        ZoomIn();
    }
    /**
     * Converts the stamp with Time_Struct and formats it as year/month/day hour:minute:second,
     * e.g. 86461 becomes 2000/01/02 00:01:01; the null check covers a message handled after
     * free_ui cleared the label.
     */
    public void setTimeLabel(int num,int stamp){
		String temp;
		Time_Struct TimeStamp = new Time_Struct();
		System.gc();
		TimeStamp.Stamp_To_Time(stamp);
		temp = String.format("%04d/%02d/%02d %02d:%02d:%02d",TimeStamp.Year,TimeStamp.Month,TimeStamp.Date,
										  TimeStamp.Hour,TimeStamp.Minute,TimeStamp.Second);

		if (time_label!=null){
			time_label.setText(temp);
		}
    }
    
    public native byte[]  FSnativedraw();
    public native int[]  FSnativedraw2();
	public native int FSLoopFromJNI();
	public native void close();
	public native int GetValue(int num);
	public native void ZoomIn();
	
	// Polls the native side every 30 ms, redraws the panel and refreshes the time label on change
	TimerTask task30ms = new TimerTask() {
		@Override
		public synchronized void run() {
			if(FSLoopFromJNI()==1 && close_flag!=1){
				FSdv.postInvalidate();
				now_play_time=GetValue(MONTHTIME);
				// Because only a change posts a message, the label is reset at most once per new
				// stamp rather than on every 30 ms tick.
				if(last_play_time!=now_play_time) {
					last_play_time=now_play_time;
					if(mHandler!=null)
						mHandler.sendEmptyMessage(UPDATE_TIME);
			    }	
			}
		}
	};
	
	void free_ui(){
			// The flag is set before the bitmap is recycled so onDraw and the timer stop using it.
			// This can run twice (touch, then onDestroy); the FSdv null check skips the second
			// release. The flag is set under the tick's lock, so a tick already past its check ends
			// before the panel is dropped.
			synchronized (task30ms) { close_flag=1; }
			timer30ms.cancel();
            timer30ms.purge();
            if(FSdv!=null){
            	if(FSdv.sScreenBitmap!=null){
            	   	FSdv.sScreenBitmap.recycle();
            	   	FSdv.sScreenBitmap = null;
            	}
            	FSdv.sPixels_int=null;
            	FSdv=null;
            }
            	
            dst = null;
    		src = null;
    		pbState=null;
    		time_label=null;
    		mHandler=null;
    		System.gc();
	}
	
	@Override
	public void onStop() {  
		super.onStop();  
		System.gc();
	}
	
	/**
	 * free_ui runs before the native close, so the timer is cancelled and drawing is stopped
	 * first.
	 */
	@Override
	public void onDestroy() {  
		super.onDestroy();
		free_ui();
		close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);
		menu.add(0,0,0,"ABOUT").setIcon(R.drawable.about);
		menu.add(0,1,1,"LOGOUT").setIcon(R.drawable.exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
			case 0:
				AlertDialog.Builder about=new AlertDialog.Builder(this);
				about.setMessage(Html.fromHtml("<b> VERSION </b><br>LannoTor V2.0.21 (1FE2F)<br><br>Copyright(C) 2013"));
				about.setPositiveButton("ok",null);
				about.show();				
				break;
		
			// Logout stops the timer before finishing; the later onDestroy then runs free_ui and
			// the native close.
			case 1:		
				timer30ms.cancel();
	            timer30ms.purge();
				finish();
				break;
		
			case 2:
				
				timer30ms.cancel();
	            timer30ms.purge();
				close();
				finish();
				break;
		}
		return true;
	}
	
    /**
     * An inner class, so it reads and changes the activity's src, dst, W, H, init_view and
     * close_flag.
     */
    class Panel extends View {
		private Bitmap sScreenBitmap;
		private int[] sPixels_int;
		
	    public Panel(Context context) {
	        super(context);
	        if(sScreenBitmap!=null){
        	   	sScreenBitmap.recycle();
        	   	sScreenBitmap = null;
        	}
	        System.gc();
	    }

	    /**
	     * Returning true for every action, including ACTION_DOWN, keeps the gesture delivered here
	     * so that ACTION_UP arrives and ends full screen.
	     */
	    @Override public boolean onTouchEvent(MotionEvent event) {
            int eventaction = event.getAction();                      
            switch (eventaction ) {
                     case MotionEvent.ACTION_DOWN:
                          break;

                     case MotionEvent.ACTION_MOVE:
                          break;
                    	 
                     case MotionEvent.ACTION_UP:
                    	 	// The flag and timer stop come before finish so no further tick or
                    	 	// draw runs while the player is started and the UI is freed.
                    	 	close_flag = 1;
                    	 	timer30ms.cancel();
                    	 	timer30ms.purge();
                    	 	finish();
	                    	Intent intent = new Intent();
	                  	    intent.setClass(MobileViewFullScreen.this,MobileViewPlayer.class);
	                  	    startActivity(intent);
	                  	    free_ui();
                    	 	break;
            } 
            return true;
        }
	    @Override 
	    public void onDraw(Canvas canvas) {
	    	if(close_flag!=1) {
	    		// Staged setup over several frames: buffer, bitmap, grey fill, then native frames
	    		switch(init_view){
		    		case 0:
		    			// setPixels below reads H*W entries with stride H, so this length must
		    			// cover the native image size.
		    			sPixels_int = new int[552960];
		    			init_view = 1;
		    			break;
	    			case 1:
	    				init_view = 2;
	    				break;
	    			case 2:
	    				sScreenBitmap = Bitmap.createBitmap(H,W, Bitmap.Config.ARGB_8888);

	    				init_view = 3;
	    				break;
	    			case 3:
	    				// An opaque grey frame is shown once before any native pixels are copied.
	    				Arrays.fill(sPixels_int, 0xff808080);
	    				sScreenBitmap.setPixels(sPixels_int, 0, H, 0, 0, H, W);
	    				// src is refreshed from the native size on each draw and then scaled into
	    				// dst, which spans the panel.
	    				src.set(0,0,GetValue(IMAGE_HEIGHT),GetValue(IMAGE_WIDTH));
	    				canvas.drawBitmap(sScreenBitmap, src, dst, null);
	    				init_view = 4;
	    				break;
	    			case 4:
	    				// The native call returns the pixel array that replaces the buffer each
	    				// frame; it must also hold at least H*W entries.
	    				sPixels_int = FSnativedraw2();
	    				sScreenBitmap.setPixels(sPixels_int, 0, H, 0, 0, H, W);
	    				src.set(0,0,GetValue(IMAGE_HEIGHT),GetValue(IMAGE_WIDTH));
	    				canvas.drawBitmap(sScreenBitmap, src, dst, null);
	    				break;
	    		}			    	
	    	}
	    }
	}
}
