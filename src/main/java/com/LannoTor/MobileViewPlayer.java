/*
 * Runs a portrait video-viewer screen whose frames, timestamps, channel list and camera moves all
 * come from native methods in the loaded library. onCreate sizes the controls from the display and
 * builds a video panel. It adds three tab groups (stream info, channel buttons, playback controls)
 * and popups for a month view, a function menu and dome presets, then starts two daemon timers.
 * The fast timer polls LoopFromJNI and, by the returned bits, redraws the panel or month view or
 * posts time and popup messages to the UI thread; the one-second timer refreshes the FPS and
 * bitstream readout and periodically calls SpeedDomeProcRead. Now_Page_Type, last_ch and
 * close_flag are shared between the UI thread and the timer threads, and free_ui sets close_flag
 * before it releases views and bitmaps.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds every view as a field so timer callbacks, popups and free_ui can reach them; free_ui sets
 * most of them to null, so code that can run after it must allow for null fields.
 */
public class MobileViewPlayer extends Activity {
	/**
	 * Direction pads for the dome, shown only on the speed-dome page; task30ms reads their pressed
	 * state to decide whether to repeat a move command.
	 */
	private ImageView imageView_UL, imageView_U, imageView_UR, imageView_R,
			imageView_DR, imageView_D, imageView_DL, imageView_L,imageView_Central;
	private EditText infoBitstream_E;
	private EditText infoFPS_E;
	private PopupWindow SpeedDomeClearPreset; 
	private PopupWindow SpeedDomeSetPreset;
	private Spinner spcamera;
	private Spinner spmempoint;
	private View pSpeedDomeClearView; 
	private View pSpeedDomeSetView;
	private Button Button_set;
	private Button Button_clear;
	private Spinner preset_set_spinner;
	private Spinner preset_clear_spinner;
	private Button preset_button_set;
	private Button preset_button_clear;
	private TextView preset_set_show_info;
	private TextView preset_clear_show_info;
	private PopupWindow mPopupMenu;
	private PopupWindow mPopupMonth;	
	private TextView infoBitstream_L;
	private TextView infoFPS_L;
	private TextView playTime_L;
	private TextView NowSPMode;


	private TextView labelch;
	private Button btinfo;
	private Button btcamera;
	private Button btpb;
	private Button button_month;
	/**
	 * One button per channel, Max_ch long; the array index is the channel number passed to
	 * checkButtonTapped.
	 */
	private Button [] button;
	private ImageButton [] button_pb;
	private Timer timer30ms;
	private Timer timer; 
	private ZoomControls zoomControls_SpeedDome;

	/**
	 * Panel that draws the live or playback frame; dst maps each frame onto the full video area.
	 */
	private Panel dv;
	private YUV2_View monthView;
	private ImageView pbState;
	private TextView time_label;
	
	/**
	 * Channel count read once from native code in onCreate; it sizes the button array, the free_ui
	 * loop and the camera spinner list.
	 */
	private int Max_ch ;
	/**
	 * Index of the selected channel, used as the channel argument of most SpeedDomeCmd calls and
	 * for the button highlight.
	 */
	private int last_ch;
	/**
	 * Frames drawn since the last one-second tick; incremented on the fast timer thread, then
	 * shown and reset on the UI thread.
	 */
	private int panel_FPS;
	/**
	 * Created in onCreate on the UI thread, so messages posted by task30ms from its timer thread
	 * run there and may touch views.
	 */
	private Handler mHandler;
	
	private static final int CWJ_HEAP_SIZE    = 8388608;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	/**
	 * Selectors passed to GetValue to choose which native value is read.
	 */
	protected static final int FPS = 0;
	protected static final int BITSTREAM = 1;
	protected static final int IMAGE_WIDTH = 2;
	protected static final int IMAGE_HEIGHT = 3;
	protected static final int MAX_CH = 4;
	protected static final int LIVE_CH = 5;
	protected static final int MONTHTIME = 6;
	protected static final int USER_MODE = 7;
	protected static final int PB_STATE = 8;
	
	/**
	 * Message codes for mHandler; UPDATE_TIME1 has no break and also performs the UPDATE_TIME2
	 * work.
	 */
	protected static final int UPDATE_TIME1 = 0;
	protected static final int UPDATE_TIME2 = 1;
	protected static final int CLOSE_MONTH  =	2;		
	
	static{
		// Loaded in the static initializer because the field initializers for W and H call native
		// GetValue while the instance is being constructed, and that needs the library already
		// loaded.
		System.loadLibrary("LannoTor");
	}
	int vWidth;
	float dp;

	/**
	 * Frame size at construction; onDraw overwrites src with the current frame size every time, so
	 * these only seed the first rectangle.
	 */
	private int W = GetValue(IMAGE_WIDTH);
	private int H = GetValue(IMAGE_HEIGHT);
	/**
	 * Native size of the month view in pixels; the month bitmap is allocated at this size and
	 * touches are scaled back into it.
	 */
	private int monthView_Default_W = 292;
	private int monthView_Default_H = 280;
	private int monthView_Set_W = 0;
	private int monthView_Set_H = 0;
	/**
	 * Integer scale from the default month size to the on-screen size; set in initMonthView and
	 * used both for the view's destination rectangle and to divide touch coordinates.
	 */
	private int monthMagnification = 0;
	/**
	 * Base for view ids built at run time: channel buttons take base+i, the month button base+20,
	 * the playback buttons base+21 to base+24 and the panel base+30. Click handlers subtract the
	 * base to get the code passed to checkButtonTapped, so channel ids stay distinct from the
	 * month button only while Max_ch is at most 20.
	 */
	int R_id_ch_button = R.id.preset_button_cancel;
	int R_id_ch_button_pb = R_id_ch_button+20;
	int R_id_dv_view = R_id_ch_button_pb+10;
	/**
	 * Set to 1 when the screen is closing; onDraw and task30ms skip their view work once it is 1.
	 */
	private int close_flag;
	
	private Rect src =null;
	private Rect dst =null;

	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Allocation phase of Panel.onDraw, from 0 to 4; drawing from native pixels starts only in
     * phase 4.
     */
    int init_view;
    
    /**
     * Last timestamp seen by task30ms, so the time label is refreshed only when the native value
     * changes.
     */
    int last_play_time,now_play_time;
    
    /**
     * Preset number chosen in a preset popup; reset to -1 after each command.
     */
    int now_select_preset=-1;
    /**
     * Seconds counter for task. Starting at 16 means the first tick already passes the threshold
     * of 15, so SpeedDomeProcRead runs one second after start and then every 15 seconds.
     */
    int SpeedDomeTimer=16;
    /**
     * One flag per direction pad, index k matching command 7+k; set by the touch listeners and
     * cleared by task30ms once the pad is no longer pressed.
     */
    boolean [] SpeedDomeKeyTouchFlag;
    
    public native void ZoomOut();
    public native byte[] nativeYUV2();
    public native void YUV2EVENT(int i,float x,float y);
    public native void initYUV2View();
	public native void close();
	public native int SpeedDomeGetNowPresetType(int ch,int preset_num);
    public native int SpeedDomeCmd(int cmd,int ch,int preset_num);
    public native void SpeedDomeProcRead();
	public native void checkButtonTapped(int n);	
 	public native int GetValue(int type);
	public native byte[] nativedraw();
	public native int[] nativedraw2();
	public native int LoopFromJNI();
  
    /**
     * Current page: 0 live, 1 playback, 2 speed dome, as set by the function menu. onCreate leaves
     * it at 0 even when it opens on the playback tab.
     */
    int Now_Page_Type=0;
    /**
     * Tick counter for task30ms; the held-key repeat runs when it reaches 10, which is about every
     * 100 ms at the 10 ms period.
     */
    int timerfor300ms=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init params
		super.onCreate(savedInstanceState);
		System.gc();
		
		SpeedDomeKeyTouchFlag = new boolean[8];
		for(int init=0;init<8;init++)
		{
			SpeedDomeKeyTouchFlag[init]=false;
		}		
		
		// Must come before setContentView, because a window feature can no longer be requested
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		
		// Scale from a 320-pixel-wide baseline; 480 pixels gives 1.5. Popup sizes and the playback
		// button height are multiplied by it.
		dp = (float) (vWidth / 320.0);
		
		int table_h = 0;
		int table_text_size = 0;
		int btn_H = 0;
		int btn_W = 0;
		int btn_PB_size =0;
		int pb_btn_h = 0;
		int btn_text_size = 8;
		int intervals = 0;
		int screen_mode = 0; //0 : Normal,1: Mid,2: Tablet
		boolean landscape ;
		
		// Sizes are picked from the real screen height, read before vHeight is reused for the
		// video area. Under 480 is mode 0, 1100 and up is mode 2, and anything in between is mode
		// 1.
		if(vHeight < 480){
			table_h = 15;
			table_text_size = 12;
			intervals = 5;
			screen_mode = 0;
			btn_PB_size = (int)(45.0f*dp); 
			pb_btn_h=LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		else if(vHeight>= 1100)
		{
			table_h = LinearLayout.LayoutParams.WRAP_CONTENT;
			intervals = 10;
			btn_text_size = 10;
			screen_mode = 2;
			btn_PB_size = (int)(45.0f*dp);
			pb_btn_h=LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		else
		{
			table_h = LinearLayout.LayoutParams.WRAP_CONTENT;
			btn_text_size = 8;
			intervals = 10;
			screen_mode = 1;
			btn_PB_size = (int)(45.0f*dp);
			// Caps the mid-size button height. A 720-pixel-wide screen gives 45 × 2.25 = 101,
			// which becomes 50, while 480 wide gives 67 and stays.
			if(btn_PB_size > 70)	btn_PB_size = 50;
			pb_btn_h=LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		// Computed before vHeight is overwritten, so it compares the real screen sides.
		if(vWidth>vHeight) landscape = true;
		else landscape = false; 
			
		// video area keeps a 4:3 ratio
		vHeight = vWidth/4*3;
		
		// Channel button height per screen mode: 30 for mode 0, 60 for mode 2, and 40 in portrait
		// or 50 in landscape for mode 1.
		if(screen_mode == 0)	btn_H = 30;
		else if(screen_mode == 2)	btn_H = 60;
		else
		{
			if(landscape==false)
				btn_H = 40;
			else 
				btn_H = 50;
		}			
		panel_FPS = 0;
		close_flag = 0;

		init_view = 0;		
		
		// The id must be set before the RelativeLayout rules below refer to the panel by
		// R_id_dv_view.
		dv = new Panel(this);
		src = new Rect();
		dst = new Rect();
		src.set(0, 0, W, H);
		// dst covers the whole 4:3 video area, for example 480×360 on a 480-pixel-wide screen
		// (480/4*3); frames of any size are scaled into it.
		dst.set(0, 0, vWidth, vHeight);
		dv.setId(R_id_dv_view);

		// Vertical stack from top to bottom: the info table at table_h high, the video area with
		// its overlays, then the control area filling the rest with the player layout centred in
		// it.
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.VERTICAL);
	
		LayoutInflater inflate = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		RelativeLayout layout2 = (RelativeLayout)inflate.inflate(R.layout.table, null);
		RelativeLayout layout3 = (RelativeLayout)inflate.inflate(R.layout.control, null);
		RelativeLayout layout4 = (RelativeLayout)inflate.inflate(R.layout.player, null);
		RelativeLayout layout5 = new RelativeLayout(this);
		
		// All run-time buttons are added to this inner layout, whose existing children btinfo and
		// labeltime serve as anchors for their placement rules.
		RelativeLayout player2 = (RelativeLayout)layout4.findViewById(R.id.player2);
        
		// set layout params
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				vWidth, table_h);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(vWidth,
				vHeight);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		RelativeLayout.LayoutParams param4 = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		param4.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); 
		RelativeLayout.LayoutParams param5 = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the time label at the bottom-right corner of the video.
		param5.addRule(RelativeLayout.ALIGN_RIGHT, R_id_dv_view);
		param5.addRule(RelativeLayout.ALIGN_BOTTOM, R_id_dv_view);
		RelativeLayout.LayoutParams param6 = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The playback state icon has only a right-alignment rule, so it sits at the top-right of
		// the video.
		param6.addRule(RelativeLayout.ALIGN_RIGHT, R_id_dv_view);
	
		
		time_label= new TextView(this);
		time_label.setVisibility(View.INVISIBLE);
        time_label.setShadowLayer(5,0,0,Color.WHITE);

        // Runs before button_month exists; mode 0 writes only to time_label.
        setMonthButton(UPDATE_TIME1,GetValue(MONTHTIME));
		
		pbState = new ImageView(this);
		pbState.setImageResource(R.drawable.playback_v2);
		pbState.setVisibility(View.INVISIBLE);
		
		layout5.addView(dv,param2);
		layout5.addView(time_label,param5);
		layout5.addView(pbState,param6);
		layout1.addView(layout2, param);
		layout1.addView(layout5,param2);
		layout3.addView(layout4,param4);
		layout1.addView(layout3, param3);
		setContentView(layout1);

		// init camera channel button
		Max_ch = GetValue(MAX_CH);
		// The live channel decides which button starts highlighted and what labelch shows.
		int PlayCh = GetValue(LIVE_CH);
		last_ch = PlayCh;
			
		
		// Eight buttons per row share the width left after 50 pixels of margins: 480 pixels gives
		// 430/8 = 53 each.
		btn_W = (vWidth-5*10)/8;
		button = new Button[Max_ch];
		RelativeLayout.LayoutParams [] bt_Params = new RelativeLayout.LayoutParams[Max_ch];
		for(int i=0;i<Max_ch;i++)
		{
			button[i] = new Button(this);
			button[i].setTextSize(btn_text_size);
			button[i].setText(""+(i+1));
			button[i].setId(R_id_ch_button+i);
			button[i].setVisibility(View.INVISIBLE);
			if(i==PlayCh)
			{
				button[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_2));
			}
			else
			{
				button[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_1));
			}
		
		
			
			button[i].setOnClickListener
			(
					new View.OnClickListener() 
					{				
							public void onClick(View v) 
							{
								// Recovers the channel index from the id, then updates the native
								// selection, the label and the highlight. last_ch changes only
								// after the old button is reset, because until then it names that
								// old button.
								int tag=v.getId()-R_id_ch_button;
								checkButtonTapped(tag);
								labelch.setText("CAMERA "+(tag+1));
								button[last_ch].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_1));						
								button[tag].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_2));								
								last_ch = tag;
							}
					}
			);
		    bt_Params[i]= new RelativeLayout.LayoutParams(btn_W,btn_H);
					
			// Button 0 starts the first row under btinfo, button 8 starts a second row under
			// button 0, and every other button sits right of the one before; buttons after 8 all
			// extend the second row.
			if(i==0)
			{
				bt_Params[i].addRule(RelativeLayout.BELOW,R.id.btinfo);
				bt_Params[i].topMargin = intervals;
				bt_Params[i].leftMargin = 5;
			}
			else
			if(i==8)
			{
				bt_Params[i].addRule(RelativeLayout.BELOW,R_id_ch_button);
				bt_Params[i].topMargin = intervals;
				bt_Params[i].leftMargin = 5;
			}
			else
			{
				bt_Params[i].addRule(RelativeLayout.ALIGN_BASELINE, R_id_ch_button+i-1);
				bt_Params[i].addRule(RelativeLayout.RIGHT_OF, R_id_ch_button+i-1);
				bt_Params[i].leftMargin = 5;
			}
		
			
			player2.addView(button[i],bt_Params[i]);
			// Only the local array slot is cleared; the button keeps the params it was given in
			// addView.
			bt_Params[i] = null;
		}
		bt_Params = null;
		
		// Switches width and height to the playback-control sizes for the month button.
		btn_W = RelativeLayout.LayoutParams.WRAP_CONTENT;
		btn_H = pb_btn_h;
		
		button_month = new Button(this);
		button_month.setTextSize(13);
		setMonthButton(UPDATE_TIME2,GetValue(MONTHTIME));
		button_month.setId(R_id_ch_button_pb);
		button_month.setVisibility(View.INVISIBLE);
		button_month.setOnClickListener
		(
				new View.OnClickListener() 
				{				
						public void onClick(View v) 
						{
							// The code comes out as 20 for the month button. YUV2EVENT is then
							// called with code 3, unlike the touch codes 0 to 2, before the month
							// popup opens over the player layout.
							int tag=v.getId()-R_id_ch_button;
							checkButtonTapped(tag);
							{	
								YUV2EVENT(3,0,0);
								mPopupMonth.setFocusable(true);
								mPopupMonth.showAtLocation((View)findViewById(R.id.player), Gravity.CENTER, 0, 20);
								pbState.setImageResource(R.drawable.playback_v2);
							}
				        }
				}			
		);
	    RelativeLayout.LayoutParams bt_month_Params= new RelativeLayout.LayoutParams(btn_W,btn_H);
	    bt_month_Params.addRule(RelativeLayout.BELOW,R.id.btinfo);
	    bt_month_Params.addRule(RelativeLayout.RIGHT_OF, R.id.labeltime);
	    bt_month_Params.topMargin = intervals;
	    bt_month_Params.leftMargin = 10;
		
	
		player2.addView(button_month,bt_month_Params);
		
		// Four playback buttons share the width: 480 pixels gives (480-50)/4 = 107, placed at left
		// margins 10, 117, 224 and 331, all below the month button.
		btn_W = (vWidth-50)/4;
		btn_H = btn_PB_size;
		
		button_pb = new ImageButton[4];
		RelativeLayout.LayoutParams [] bt_pb_Params = new RelativeLayout.LayoutParams[4];
		for(int i=0;i<4;i++)
		{
			button_pb[i] = new ImageButton(this);
			// playback button icons are consecutive drawable ids
			button_pb[i].setImageResource(R.drawable.playback1+i);
			// Ids base+21 to base+24 follow the month button's base+20.
			button_pb[i].setId(R_id_ch_button_pb+1+i);
			button_pb[i].setVisibility(View.INVISIBLE);
			
			bt_pb_Params[i]= new RelativeLayout.LayoutParams(btn_W,btn_H);
			bt_pb_Params[i].addRule(RelativeLayout.BELOW,R_id_ch_button_pb);		
			bt_pb_Params[i].topMargin = intervals;
			bt_pb_Params[i].leftMargin = btn_W*i+10;
			
			player2.addView(button_pb[i],bt_pb_Params[i]);
			button_pb[i].setOnClickListener
			(
					new View.OnClickListener() 
					{				
							public void onClick(View v) 
							{
								int tag=v.getId()-R_id_ch_button;
								checkButtonTapped(tag);
								// Turns the code 21..24 into 0..3 to pick the matching state icon.
								tag = tag-20-1;
								// playback state icons are consecutive drawable ids
								if(pbState!=null)
									pbState.setImageResource(R.drawable.playback_v1+tag);
					        }
					}
			);

			bt_pb_Params[i] = null;
		}		
		
		bt_pb_Params = null;		
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// No break here, so UPDATE_TIME1 updates time_label and then button_month as well.
				case UPDATE_TIME1:
					setMonthButton(0,GetValue(MONTHTIME));
				case UPDATE_TIME2:
					setMonthButton(1,GetValue(MONTHTIME));
					break;
				case CLOSE_MONTH:
					if(mPopupMonth!=null)
						mPopupMonth.dismiss();
					break;
				}
			}
		};
		// Looked up after setContentView, because findViewById searches the installed content.
		labelch = (TextView) findViewById(R.id.labelch);
		labelch.setText("CAMERA "+(PlayCh+1));
		
		btinfo = (Button) findViewById(R.id.btinfo);
		btcamera = (Button) findViewById(R.id.btcamera);
		btpb = (Button) findViewById(R.id.btpb);
		btpb.setVisibility(View.INVISIBLE);
		
		spcamera = (Spinner) findViewById(R.id.spcamera);
		spcamera.setVisibility(View.INVISIBLE);
		
		spmempoint = (Spinner) findViewById(R.id.spmempoint);
		spmempoint.setVisibility(View.INVISIBLE);
		
		Button_set = (Button) findViewById(R.id.Button_set);
		Button_set.setVisibility(View.INVISIBLE);
		
		Button_clear = (Button) findViewById(R.id.Button_clear);
		Button_clear.setVisibility(View.INVISIBLE);
		
		zoomControls_SpeedDome = (ZoomControls) findViewById(R.id.zoomControls_SpeedDome);
		zoomControls_SpeedDome.setVisibility(View.INVISIBLE);
		
		imageView_UL = (ImageView) findViewById(R.id.imageView_UL);
		imageView_UL.setVisibility(View.INVISIBLE);
		imageView_U = (ImageView) findViewById(R.id.imageView_U);
		imageView_U.setVisibility(View.INVISIBLE);
		imageView_UR = (ImageView) findViewById(R.id.imageView_UR);
		imageView_UR.setVisibility(View.INVISIBLE);
		imageView_R = (ImageView) findViewById(R.id.imageView_R);
		imageView_R.setVisibility(View.INVISIBLE);
		imageView_DR = (ImageView) findViewById(R.id.imageView_DR);
		imageView_DR.setVisibility(View.INVISIBLE);
		imageView_D = (ImageView) findViewById(R.id.imageView_D);
		imageView_D.setVisibility(View.INVISIBLE);
		imageView_DL = (ImageView) findViewById(R.id.imageView_DL);
		imageView_DL.setVisibility(View.INVISIBLE);
		imageView_L = (ImageView) findViewById(R.id.imageView_L);
		imageView_L.setVisibility(View.INVISIBLE);
		imageView_Central = (ImageView) findViewById(R.id.imageView_Central);
		imageView_Central.setVisibility(View.INVISIBLE);
		
		NowSPMode = (TextView) findViewById(R.id.NowSPMode);
		NowSPMode.setVisibility(View.INVISIBLE);
		
		infoBitstream_L = (TextView) findViewById(R.id.labelbit);
		infoFPS_L = (TextView) findViewById(R.id.labelfps);
		playTime_L = (TextView) findViewById(R.id.labeltime);
		
		infoBitstream_E = (EditText) findViewById(R.id.entrybit);
		infoFPS_E = (EditText) findViewById(R.id.entryfps);		
		
		// Must run before the lookups below, which read the popup content views it stores.
		initSpeedDomePresetFunction();
		
		preset_set_spinner = (Spinner)pSpeedDomeSetView.findViewById(R.id.preset_set_spinner);
		preset_clear_spinner = (Spinner)pSpeedDomeClearView.findViewById(R.id.preset_clear_spinner);
		preset_button_set = (Button) pSpeedDomeSetView.findViewById(R.id.preset_button_set);
		preset_button_clear = (Button) pSpeedDomeClearView.findViewById(R.id.preset_button_clear);
		preset_set_show_info = (TextView) pSpeedDomeSetView.findViewById(R.id.preset_set_show_info);
		preset_clear_show_info = (TextView) pSpeedDomeClearView.findViewById(R.id.preset_clear_show_info);
		
		// Preset choices 1 to 100; the same adapter serves both preset spinners.
		List <String> allSetSelect= new ArrayList <String>();
		allSetSelect.clear();
		for(int i=0;i<100;i++)
		{
			allSetSelect.add("" + (i+1));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allSetSelect);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		preset_set_spinner.setAdapter(adapter);
		preset_clear_spinner.setAdapter(adapter);

		// The selection is read only when the set or clear button is pressed, so these listeners
		// have no work to do.
		preset_set_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) 
		    {
		    }

		    public void onNothingSelected(AdapterView<?> adapter)
		    {
		    }
		});
		preset_clear_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) 
		    {
		    }

		    public void onNothingSelected(AdapterView<?> adapter)
		    {
		    }
		});
		
		preset_button_set.setOnClickListener
		(
				new View.OnClickListener()
				{
						@Override
						public void onClick(View v) 
						{
							// ArrayAdapter ids equal positions, so position 0 becomes preset 1.
							// Command 1 then uses the selected channel; afterwards the dome state
							// is read back and the popup closes.
							now_select_preset = (int)preset_set_spinner.getSelectedItemId()+1;
							
							if(now_select_preset!=-1)
							{
								SpeedDomeCmd(1,last_ch,now_select_preset);			//set Speed Dome preset
							}
							now_select_preset=-1;	
							
							SpeedDomeProcRead();
							SpeedDomeSetPreset.dismiss();			
						}
				}
		);
		preset_button_clear.setOnClickListener
		(
				new View.OnClickListener()
				{
						@Override
						public void onClick(View v) 
						{									
							// Same position-to-preset mapping as the set button; command 2 is sent
							// with the fixed channel argument shown instead of last_ch.
							now_select_preset = (int)preset_clear_spinner.getSelectedItemId()+1;
							
							if(now_select_preset!=-1)
							{			
								SpeedDomeCmd(2,0x10,now_select_preset);			//clear Speed Dome preset
							}
							now_select_preset=-1;
					
							SpeedDomeProcRead();
							SpeedDomeClearPreset.dismiss();
						}
				}
		);

		// The tab buttons only switch which control group is visible; the playback tab also passes
		// code 31 to native code.
		btinfo.setOnClickListener
		(
				new View.OnClickListener()
				{
						@Override
						public void onClick(View v) 
						{						
								setButtonState(0);
						}
				}
		);

		btcamera.setOnClickListener
		(
				new View.OnClickListener()
				{
						@Override
						public void onClick(View v) {
							setButtonState(1);
						}
				}
		);

		btpb.setOnClickListener
		(
				new View.OnClickListener()
				{
						@Override
						public void onClick(View v) 
						{
								setButtonState(2);
								checkButtonTapped(31);
						}
				}
		);


		last_play_time = 0; 

		// Built here because later menu actions and the month button use mPopupMenu and
		// mPopupMonth.
		initFunctionMenu();
		
		initMonthView();
		
		// User mode 1 opens straight into playback: the playback tab is visible and selected, and
		// the state icon is offset by PB_STATE from playback_v1.
		if(GetValue(USER_MODE)==1)
		{
			btpb.setVisibility(View.VISIBLE);
			time_label.setVisibility(View.VISIBLE);
			pbState.setVisibility(View.VISIBLE);
			pbState.setImageResource(R.drawable.playback_v1+GetValue(PB_STATE));
			setButtonState(2);
		}
		else
		{
			setButtonState(0);			
		}
		if(screen_mode == 0)	labelch.setTextSize(table_text_size);

		// Both are daemon timers. task fires every second after one second; task30ms starts after
		// 30 ms and repeats every 10 ms. Each TimerTask can be scheduled only once, so this must
		// run once per instance.
		timer = new Timer(true);
		timer.schedule(task, 1000, 1000);
		timer30ms = new Timer(true);
		timer30ms.schedule(task30ms,30, 10);
		ZoomOut();
		
		System.gc();
	}
	/**
	 * Formats a native timestamp as year/month/day hour:minute:second with zero padding, so a
	 * month of 5 prints as 05. It writes to time_label when num is 0 and to button_month
	 * otherwise; the null checks cover calls made before onCreate creates the view or after
	 * free_ui clears it.
	 */
	public void setMonthButton(int num,int stamp)
	{
		System.gc();
		Time_Struct TimeStamp = new Time_Struct();
		TimeStamp.Stamp_To_Time(stamp);
		String temp = String.format("%04d/%02d/%02d %02d:%02d:%02d", TimeStamp.Year,TimeStamp.Month,
		 		TimeStamp.Date,TimeStamp.Hour,TimeStamp.Minute,TimeStamp.Second);
		if(num==0)
		{
		 	{
		 		if(time_label!=null)
		 			time_label.setText(temp);
		 	}	
		}
		else
		{
			if(button_month!=null)
				button_month.setText(temp);
		}
	}
	
	/**
	 * Selects tab mode 0 (info), 1 (channels) or 2 (playback): that tab gets its selected drawable
	 * and its controls become visible, while the others are hidden. For mode 2 the drawable array
	 * is {0,0,1,0}, so only the playback buttons, month button and playTime_L show. Mode 4 matches
	 * no tab, so every group is hidden and every tab looks unselected, which is how the speed-dome
	 * page uses it. The month button text is refreshed on each call.
	 */
	public void setButtonState(int mode)
	{

		System.gc();
		int [] drawable = new int[4];
		int [] visible = new int[4];
		
		for(int i=0;i<4;i++)
		{
			drawable[i] = 0;
			visible[i] = View.INVISIBLE;
			if(i==mode)
			{
				drawable[i] = 1;
				visible[i] = View.VISIBLE;
			}
		}
		// each tab has a normal and a selected drawable with consecutive ids
		btinfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_btn_1+drawable[0]));
		btcamera.setBackgroundDrawable(getResources().getDrawable(R.drawable.camera_btn_1+drawable[1]));
		btpb.setBackgroundDrawable(getResources().getDrawable(R.drawable.pb_btn_1+drawable[2]));

		infoBitstream_L.setVisibility(visible[0]);
		infoFPS_L.setVisibility(visible[0]);
		infoBitstream_E.setVisibility(visible[0]);
		infoFPS_E.setVisibility(visible[0]);		
		
		for(int j=0;j<Max_ch;j++)
		{
			button[j].setVisibility(visible[1]);			
		}
		
		for(int k=0;k<4;k++)
		{
			button_pb[k].setVisibility(visible[2]);
		}
		
		button_month.setVisibility(visible[2]);
		playTime_L.setVisibility(visible[2]);
		setMonthButton(1,GetValue(MONTHTIME));
		
		visible = null;
		drawable = null;

	}

	/**
	 * Builds the month popup. Magnification is vWidth/292 in integer steps: 480 gives 1 (292×280)
	 * and 720 gives 2 (584×560), while screens under 320 use 1 with an x offset of -27 instead of
	 * 12. It must be set before YUV2_View is created, because the constructor copies
	 * monthView_Set_W and monthView_Set_H into its destination rectangle.
	 */
	public void initMonthView()
	{
	    System.gc();
	    
	    initYUV2View();
		int w =0;
			
		if(vWidth < 320)
		{
			w=-27;
			monthMagnification = 1;
		}
		else
		{
			w=12;
			monthMagnification = vWidth/monthView_Default_W;
		}
		
		monthView_Set_W = monthMagnification*monthView_Default_W; 
		monthView_Set_H = monthMagnification*monthView_Default_H; 
		AbsoluteLayout.LayoutParams param3 = new  AbsoluteLayout.LayoutParams(monthView_Set_W,monthView_Set_H,w,10);
		AbsoluteLayout layout2 = new AbsoluteLayout(this);
		layout2.setBackgroundResource(R.drawable.dialogue);
		monthView = new YUV2_View(this);
		layout2.addView(monthView,param3);
		
		View month = getLayoutInflater().inflate(R.layout.month, null);
		// The month layout only seeds the popup; its content is then replaced by the absolute
		// layout that holds the month view, and the popup is 28 by 24 pixels larger than that
		// view.
		mPopupMonth = new PopupWindow(month,(monthView_Set_W+28),(monthView_Set_H+24));
		mPopupMonth.setContentView(layout2);
	}
	
	/**
	 * Creates the set and clear preset popups at 300×110 scaled by dp (450×165 at dp 1.5). It
	 * stores their content views for the lookups in onCreate and wires each cancel button to
	 * dismiss its own popup.
	 */
	public void initSpeedDomePresetFunction()
	{
		System.gc();
		
		int view_width = (int)(300.0f*dp);
		int view_high = (int)(110.0f*dp);
		
		View speeddomesetpreset =  getLayoutInflater().inflate(R.layout.speeddomesetpreset, null);	
		SpeedDomeSetPreset  = new  PopupWindow(speeddomesetpreset,view_width,view_high);
		pSpeedDomeSetView = SpeedDomeSetPreset.getContentView();
		
		 View speeddomeclearpreset =  getLayoutInflater().inflate(R.layout.speeddomeclearpreset, null);
		 SpeedDomeClearPreset  = new  PopupWindow(speeddomeclearpreset,view_width,view_high); 
		 pSpeedDomeClearView = SpeedDomeClearPreset.getContentView();		
		
		speeddomesetpreset.findViewById(R.id.preset_set_button_cancel).setOnClickListener
		(
			new View.OnClickListener() 
			{
					public void onClick(View v) 
					{
							SpeedDomeSetPreset.dismiss();
					}
			}
		);
		speeddomeclearpreset.findViewById(R.id.preset_clear_button_cancel).setOnClickListener
		(
			new View.OnClickListener() 
			{
					public void onClick(View v) 
					{									
							SpeedDomeClearPreset.dismiss();
					}
			}
		);
}
	
	
	/**
	 * Builds the function menu popup at 320×240 times dp. Its live, playback and speed-dome
	 * entries each set the visibility of every control group, set Now_Page_Type, select a tab and
	 * resend the current channel to native code. Logout stops the timers and finishes, and cancel
	 * only closes the menu.
	 */
	public void initFunctionMenu()
	{
		System.gc();
		int view_width = (int)(320.0f*dp);
		int view_high = (int)(240.0f*dp);
		
		View function_Menu =  getLayoutInflater().inflate(R.layout.function_menu, null);	  
		mPopupMenu  = new  PopupWindow(function_Menu,view_width,view_high); 
		
		function_Menu.findViewById(R.id.btlive).setOnClickListener
		(
			new View.OnClickListener()
			{
					public void onClick(View v)
					{
						
						mPopupMenu.dismiss();
						btinfo.setVisibility(View.VISIBLE);
						btcamera.setVisibility(View.VISIBLE);
						btpb.setVisibility(View.INVISIBLE);
						time_label.setVisibility(View.INVISIBLE);
						pbState.setVisibility(View.INVISIBLE);
						
						spcamera.setVisibility(View.INVISIBLE);
						spmempoint.setVisibility(View.INVISIBLE);
						
						Button_set.setVisibility(View.INVISIBLE);
						Button_clear.setVisibility(View.INVISIBLE);
						zoomControls_SpeedDome.setVisibility(View.INVISIBLE);
						
						imageView_UL.setVisibility(View.INVISIBLE);
						imageView_U.setVisibility(View.INVISIBLE);
						imageView_UR.setVisibility(View.INVISIBLE);
						imageView_L.setVisibility(View.INVISIBLE);
						imageView_R.setVisibility(View.INVISIBLE);
						imageView_DL.setVisibility(View.INVISIBLE);
						imageView_D.setVisibility(View.INVISIBLE);
						imageView_DR.setVisibility(View.INVISIBLE);
						imageView_Central.setVisibility(View.INVISIBLE);
						
						NowSPMode.setVisibility(View.INVISIBLE);
						// Page 0 stops the held-key repeat in task30ms and keeps the dome read in
						// task running every 15 seconds.
						Now_Page_Type = 0;
						
						setButtonState(0);
						
						// Restores the highlight to last_ch, which the speed-dome page may have
						// changed through the camera spinner.
						for(int i=0;i<Max_ch;i++)
						{
							if(i==last_ch)
							{
								button[last_ch].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_2));
							}
							else
							{
								button[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_1));
							}
						}
						
						checkButtonTapped(last_ch);
						labelch.setText("CAMERA "+(last_ch+1)); 
						
						// After the channel is resent, code 30 is passed; the playback entry
						// passes 31 instead.
						checkButtonTapped(30);
					}
			}
		);		
		
		function_Menu.findViewById(R.id.btplayback).setOnClickListener
		(
				new View.OnClickListener() 
				{
						public void onClick(View v)
						{
							mPopupMenu.dismiss();
							
							btinfo.setVisibility(View.VISIBLE);
							btcamera.setVisibility(View.VISIBLE);
							btpb.setVisibility(View.VISIBLE);
							time_label.setVisibility(View.VISIBLE);
							pbState.setVisibility(View.VISIBLE);
							
							spcamera.setVisibility(View.INVISIBLE);
							spmempoint.setVisibility(View.INVISIBLE);
							
							Button_set.setVisibility(View.INVISIBLE);
							Button_clear.setVisibility(View.INVISIBLE);
							zoomControls_SpeedDome.setVisibility(View.INVISIBLE);
							
							imageView_UL.setVisibility(View.INVISIBLE);
							imageView_U.setVisibility(View.INVISIBLE);
							imageView_UR.setVisibility(View.INVISIBLE);
							imageView_L.setVisibility(View.INVISIBLE);
							imageView_R.setVisibility(View.INVISIBLE);
							imageView_DL.setVisibility(View.INVISIBLE);
							imageView_D.setVisibility(View.INVISIBLE);
							imageView_DR.setVisibility(View.INVISIBLE);
							imageView_Central.setVisibility(View.INVISIBLE);
							
							NowSPMode.setVisibility(View.INVISIBLE);
							// Page 1 suppresses the periodic SpeedDomeProcRead in task.
							Now_Page_Type = 1;
							
							setButtonState(2);
							
							for(int i=0;i<Max_ch;i++)
							{
								if(i==last_ch)
								{
									button[last_ch].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_2));
								}
								else
								{
									button[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_btn_1));
								}
							}
							
	    					checkButtonTapped(last_ch);
	    					labelch.setText("CAMERA "+(last_ch+1));    
	    					
	    					checkButtonTapped(31);
						}
				}
		);
		
	
		function_Menu.findViewById(R.id.btspdome).setOnClickListener
		(
			new View.OnClickListener()
			{
					public void onClick(View v) 
					{
						
						mPopupMenu.dismiss();

						btinfo.setVisibility(View.INVISIBLE);
						btcamera.setVisibility(View.INVISIBLE);
						btpb.setVisibility(View.INVISIBLE);
						time_label.setVisibility(View.INVISIBLE);
						pbState.setVisibility(View.INVISIBLE);
						
						Button_set.setVisibility(View.VISIBLE);
						Button_clear.setVisibility(View.VISIBLE);
						zoomControls_SpeedDome.setVisibility(View.VISIBLE);
						
						imageView_UL.setVisibility(View.VISIBLE);
						imageView_U.setVisibility(View.VISIBLE);
						imageView_UR.setVisibility(View.VISIBLE);
						imageView_L.setVisibility(View.VISIBLE);
						imageView_R.setVisibility(View.VISIBLE);
						imageView_DL.setVisibility(View.VISIBLE);
						imageView_D.setVisibility(View.VISIBLE);
						imageView_DR.setVisibility(View.VISIBLE);
						imageView_Central.setVisibility(View.VISIBLE);
						
						NowSPMode.setVisibility(View.VISIBLE);
						Now_Page_Type = 2;
						
						spcamera.setVisibility(View.VISIBLE);
						
						// Camera entries are in channel order, so a spinner position is a channel
						// index.
						List <String> allcamera= new ArrayList <String>();
						allcamera.clear();

						for(int i=0;i<Max_ch;i++)
						{
							allcamera.add("CAMERA " + (i+1));
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(MobileViewPlayer.this, android.R.layout.simple_spinner_item, allcamera);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spcamera.setAdapter(adapter);
						spcamera.setOnItemSelectedListener(new spcameraSelectedListener());
						
						spmempoint.setVisibility(View.VISIBLE);
						List <String> allSetSelect= new ArrayList <String>();
						allSetSelect.clear();
						
						// 101 entries: position 0 is the placeholder and positions 1 to 100 equal
						// the preset number.
						for(int i=0;i<=100;i++)
						{
							if(i==0)
							{
								allSetSelect.add("---");
							}
							else
							{
								allSetSelect.add("" + (i));
							}
						}
						
						adapter = new ArrayAdapter<String>(MobileViewPlayer.this, android.R.layout.simple_spinner_item, allSetSelect);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spmempoint.setAdapter(adapter);
						spmempoint.setOnItemSelectedListener(new spmempointSelectedListener());	
						// Touching resets the spinner to the placeholder, so choosing the same
						// preset again still counts as a change and fires onItemSelected. The
						// reset itself selects position 0, which the listener ignores.
						spmempoint.setOnTouchListener(new View.OnTouchListener() 
						{
						    @Override
						    public boolean onTouch(View v, MotionEvent event) 
						    {
						    	spmempoint.setSelection(0);
						        return false;
						    }
						});
						NowSPMode.setText("GO TO PRESET:");	
						
						// These listeners are set again each time this page opens, replacing the
						// previous ones.
						Button_set.setOnClickListener
						(
								new View.OnClickListener()
								{
										@Override
										public void onClick(View v) 
										{
											
											SpeedDomeSetPreset.setFocusable(true);
											SpeedDomeSetPreset.showAtLocation((View)findViewById(R.id.player), Gravity.CENTER, 0, 20);
										}
								}
						);
						Button_clear.setOnClickListener
						(
								new View.OnClickListener()
								{
										@Override
										public void onClick(View v)
										{									

											SpeedDomeClearPreset.setFocusable(true);
											SpeedDomeClearPreset.showAtLocation((View)findViewById(R.id.player), Gravity.CENTER, 0, 20);
										}
								}
						);

						imageView_R.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) {
										// Any touch event on a pad sends its start command and
										// raises its flag; returning false leaves the event to the
										// view's own handling. task30ms then repeats or drops the
										// command.
										SpeedDomeCmd(7,last_ch,-1);		// pan right		/ start
										SpeedDomeKeyTouchFlag[0] = true;
										return false;
									}
								}
						);
						imageView_UR.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(8,last_ch,-1);		// right up		/ start	
										SpeedDomeKeyTouchFlag[1] = true;
										return false;
									}
								}
						);
						imageView_U.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(9,last_ch,-1);		// tilt up		/ start
										SpeedDomeKeyTouchFlag[2] = true;
										return false;
									}
								}
						);
						imageView_UL.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(10,last_ch,-1);		// left up		/ start
										SpeedDomeKeyTouchFlag[3] = true;
										return false;
									}
								}
						);
						imageView_L.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(11,last_ch,-1);		// pan left		/ start
										SpeedDomeKeyTouchFlag[4] = true;
										return false;
									}
								}
						);
						imageView_DL.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(12,last_ch,-1);		// left down		/ start
										SpeedDomeKeyTouchFlag[5] = true;
										return false;
									}
								}
						);
						imageView_D.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(13,last_ch,-1);		// tilt down		/ start
										SpeedDomeKeyTouchFlag[6] = true;
										return false;
									}
								}
						);
						imageView_DR.setOnTouchListener
						(
								new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(View arg0, MotionEvent arg1) 
									{
										SpeedDomeCmd(14,last_ch,-1);		// right down		/ start
										SpeedDomeKeyTouchFlag[7] = true;
										return false;
									}
								}
						);
						// 300 ms between repeated zoom events while a zoom button is held; each
						// event sends a zoom command immediately followed by command 4.
						zoomControls_SpeedDome.setZoomSpeed(300);
						zoomControls_SpeedDome.setOnZoomInClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										SpeedDomeCmd(5,last_ch,-1);		// zoom in		/ start
										SpeedDomeCmd(4,last_ch,-1);		// zoom stop	/ start
									}
								}
						);			
						zoomControls_SpeedDome.setOnZoomOutClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										SpeedDomeCmd(6,last_ch,-1);		// zoom out		/ start	
										SpeedDomeCmd(4,last_ch,-1);		// zoom stop	/ start	
									}
								}
						);
						
						// Mode 4 hides all three tab groups on this page.
						setButtonState(4);
						
						// Shows the current channel; if this changes the selection,
						// spcameraSelectedListener runs and resends the channel itself.
						spcamera.setSelection(last_ch);
						checkButtonTapped(30);
						checkButtonTapped(last_ch);
						labelch.setText("CAMERA "+(last_ch+1));								
						
					}
			}
		);
		
		
		function_Menu.findViewById(R.id.btlogout).setOnClickListener
		(

				new View.OnClickListener()
				{
			
						public void onClick(View v) 
						{
							mPopupMenu.dismiss();							
							// Timers are stopped before finish so no tick runs against a finishing
							// activity; free_ui runs later from onDestroy.
							timer30ms.cancel();
							timer.cancel();
							timer30ms.purge();
							timer.purge();							
							finish();
						}
				}			

		);		
		
		function_Menu.findViewById(R.id.btcancel).setOnClickListener
		(

				new View.OnClickListener()
				{
			
						public void onClick(View v) 
						{
							mPopupMenu.dismiss();
						}
				}			

		);
	}
	
	
//**************************************************************************************************************************
/*	Monitor Area
*/
	
	TimerTask task30ms = new TimerTask()
	{
					
		// This runs on the Timer's own thread, not the UI thread. Views are therefore only
		// invalidated with postInvalidate, and text changes and popup dismissal go through
		// mHandler. A tick holds this task's lock, so free_ui waits for a running tick to end.
		public synchronized void run() 
		{
			int CheckFlag;
			// Counts ticks for the repeat block below, which is the only place that resets it.
			timerfor300ms++;
			
			// repeat the move command for every direction key still held down
			if (timerfor300ms >=10 && Now_Page_Type==2 && close_flag != 1)
			{
				for (CheckFlag=0;CheckFlag<8;CheckFlag++)
				{
					if (SpeedDomeKeyTouchFlag[CheckFlag]==true)
					{
						// Each raised flag is checked against its pad's pressed state. A pad still
						// pressed resends command 7+CheckFlag (flag 0 gives 7, flag 7 gives 14);
						// otherwise the flag is dropped and the pad stops repeating.
						int keytype=0;
						switch (CheckFlag)
						{
							case 0:
								if (imageView_R.isPressed()==true)	keytype=1;
								break;
							case 1:
								if (imageView_UR.isPressed()==true)	keytype=1;
								break;
							case 2:
								if (imageView_U.isPressed()==true)	keytype=1;
								break;
							case 3:
								if (imageView_UL.isPressed()==true)	keytype=1;
								break;
							case 4:
								if (imageView_L.isPressed()==true)	keytype=1;
								break;
							case 5:
								if (imageView_DL.isPressed()==true)	keytype=1;
								break;
							case 6:
								if (imageView_D.isPressed()==true)	keytype=1;
								break;
							case 7:
								if (imageView_DR.isPressed()==true)	keytype=1;
								break;
						}
						
						if(keytype == 1)
						{
							SpeedDomeCmd(7+CheckFlag,last_ch,-1);
						}
						else
						{   
							SpeedDomeKeyTouchFlag[CheckFlag]=false;
						}
					}
				}
				timerfor300ms=0;
			}
			
			// Polled on every tick. The result is a bit set: 1 means a new video frame, 2 the
			// month view changed, 4 refresh the month button and close the month popup, and 8
			// close the month popup only.
			int flag = LoopFromJNI();
			if(close_flag != 1)
			{
				if((flag&(1)) == (1))
				{
					panel_FPS++;
					
					dv.postInvalidate();
					
					// Compared with the last stamp so the time message is posted only when the
					// stamp changes, not on every frame.
					now_play_time = GetValue(MONTHTIME);
					
					if(last_play_time!=now_play_time)
					{
						last_play_time = now_play_time;
						if(mHandler!=null)
							mHandler.sendEmptyMessage(UPDATE_TIME1);
					}
				}
				if((flag&(2)) == (2))
				{
					if(monthView != null)
						monthView.postInvalidate();
				}
				if((flag&(4)) == (4))
				{
					if(mHandler!=null)
					{
						mHandler.sendEmptyMessage(UPDATE_TIME2);
						mHandler.sendEmptyMessage(CLOSE_MONTH);
					}
					
				}
				
				if((flag&(8)) == (8))
				{
					if(mHandler!=null)
					{
						mHandler.sendEmptyMessage(CLOSE_MONTH);
					}
					
				}				
			}	
		}			
						
	};

	/**
	 * Once a second, asks handler to refresh the readouts and advances SpeedDomeTimer. On every
	 * 15th tick it calls SpeedDomeProcRead from the timer thread, unless the playback page is
	 * showing.
	 */
	TimerTask task = new TimerTask()
	{
		public void run()
		{
			Message message = new Message();
			// Code 1 is the only case handler acts on.
			message.what = 1;
			handler.sendMessage(message);
			SpeedDomeTimer++;
			if(SpeedDomeTimer>=15)
			{
				if(Now_Page_Type!=1)
					SpeedDomeProcRead();
				SpeedDomeTimer=0;
			}
		}
	};

	// refreshes the fps and bitstream info once per second
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				// panel_FPS counts frames drawn since the previous tick, so the value shown before
				// the reset is frames per second.
				infoFPS_E.setText(""+panel_FPS);
				infoBitstream_E.setText(""+GetValue(BITSTREAM));
				panel_FPS = 0;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Video panel. It owns the pixel array and two bitmaps: 480×288 for frames up to 480 wide and
	 * 960×576 for wider ones. free_ui recycles them.
	 */
	class Panel extends View {
		private Bitmap sScreenBitmap1= null;
		private Bitmap sScreenBitmap2= null;
		private int[] sPixels_int = null;
		
		public Panel(Context context) {
			super(context);
			
			if (sScreenBitmap1 != null) {
				sScreenBitmap1.recycle();
				sScreenBitmap1 = null;
			}
			if (sScreenBitmap2 != null) {
				sScreenBitmap2.recycle();
				sScreenBitmap2 = null;
			}
			
			System.gc();
		}

		/**
		 * Lifting a finger switches to the full-screen activity. close_flag first stops drawing
		 * and timer work, then the timers stop, this activity finishes, the new one starts and
		 * free_ui releases resources. Every event is consumed.
		 */
		public boolean onTouchEvent(MotionEvent event) {

			int eventaction = event.getAction();

			switch (eventaction) {
			case MotionEvent.ACTION_UP:
				close_flag = 1;
				timer30ms.cancel();
				timer.cancel();
			    timer30ms.purge();
			    timer.purge();
			    finish();
				Intent intent = new Intent();
				intent.setClass(MobileViewPlayer.this, MobileViewFullScreen.class);
				startActivity(intent);
				free_ui();
			}
			return true;
		}

		/**
		 * Allocations are spread over calls by init_view: phase 0 allocates the pixel array, 1 the
		 * small bitmap, 2 the large one, 3 draws one grey frame, and 4 draws native pixels on each
		 * call. A phase advances only when onDraw runs while close_flag is not 1.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			int h1 = GetValue(IMAGE_HEIGHT);
			int w1 = GetValue(IMAGE_WIDTH);
			
			if(close_flag != 1)
			{
				// buffers are allocated over several frames before drawing starts
				switch(init_view)
				{
					case 0:
						init_view = 1;
						// 960 × 576 = 552960 pixels, enough for the larger bitmap.
						sPixels_int = new int[552960];
						break;
					case 1:
						sScreenBitmap1 = Bitmap.createBitmap(480, 288, Bitmap.Config.ARGB_8888);
						init_view = 2;
						break;
					case 2:
						sScreenBitmap2 = Bitmap.createBitmap(960, 576, Bitmap.Config.ARGB_8888);
						init_view = 3;
						break;
					case 3:
						// Grey placeholder frame, drawn once before native pixels are used.
						Arrays.fill(sPixels_int, 0xff808080);
						
						// setPixels uses w1 as the stride and copies w1×h1 pixels, so the array
						// must hold that many and the frame must fit the chosen bitmap. src takes
						// the frame size so the frame is scaled into dst.
						if(w1<=480)
						{
							sScreenBitmap1.setPixels(sPixels_int, 0, w1, 0, 0, w1, h1);
							src.set(0, 0, w1, h1);
							canvas.drawBitmap(sScreenBitmap1, src, dst, null);
						}
						else
						{
							sScreenBitmap2.setPixels(sPixels_int, 0, w1, 0, 0, w1, h1);
							src.set(0, 0, w1, h1);
							canvas.drawBitmap(sScreenBitmap2, src, dst, null);
						}						
						
						init_view = 4;
						break;
					case 4:
						// Replaces the array with the native frame on each call; the frame must be
						// laid out w1 pixels per row.
						sPixels_int = nativedraw2();					
						
						if(w1<=480)
						{
							sScreenBitmap1.setPixels(sPixels_int, 0, w1, 0, 0, w1, h1);
							src.set(0, 0, w1, h1);
							canvas.drawBitmap(sScreenBitmap1, src, dst, null);
						}
						else
						{
							sScreenBitmap2.setPixels(sPixels_int, 0, w1, 0, 0, w1, h1);
							src.set(0, 0, w1, h1);
							canvas.drawBitmap(sScreenBitmap2, src, dst, null);
						}		
						break;
				}
			}	
		}
		
		

	}

	/**
	 * Month view drawn from native ARGB bytes at 292×280 and scaled by monthMagnification; touches
	 * go back to native code in that same coordinate space.
	 */
	class YUV2_View extends View {

		private ByteBuffer sYUV2_Buff=null;
		private Bitmap    sYUV2_Bitmap;
		private Rect	  YUV2_src = null;
		private Rect	  YUV2_dst = null;
		private byte[] sYUV2_Pixels=null;

		public YUV2_View(Context context) {
			super(context);
			
			if (sYUV2_Bitmap != null) {
				sYUV2_Bitmap.recycle();
				sYUV2_Bitmap = null;
			}
			System.gc();

			// 4 bytes per ARGB_8888 pixel, so 4 × 292 × 280 = 327040 bytes. nativeYUV2 must return
			// no more than this, or put throws.
			sYUV2_Pixels = new byte[4 * monthView_Default_W * monthView_Default_H];
			sYUV2_Buff = ByteBuffer.allocate(4 * monthView_Default_W * monthView_Default_H);
			sYUV2_Bitmap= Bitmap.createBitmap(monthView_Default_W, monthView_Default_H, Bitmap.Config.ARGB_8888);//RGB_565: 16bpp; ARGB_8888: 32bpp
			YUV2_src = new Rect();
			YUV2_dst = new Rect();
			YUV2_src.set(0, 0, monthView_Default_W, monthView_Default_H);
			YUV2_dst.set(0, 0, monthView_Set_W, monthView_Set_H);
			
		}

		public boolean onTouchEvent(MotionEvent event) {
			int eventaction = event.getAction();
			float X,Y;
			
			// Divides by the scale so native code gets month-view coordinates: a touch at (300,
			// 100) with magnification 2 becomes (150, 50). Codes 0, 1 and 2 mark down, move and
			// up.
			if(monthMagnification>=1)			
			{
				X = (event.getX()/monthMagnification);
				Y = (event.getY()/monthMagnification);
			}
			else
			{
				X = (event.getX());
				Y = (event.getY());
			}
			Log.d("test","X="+X+" Y="+Y);
			
			switch (eventaction)
			{
				case MotionEvent.ACTION_DOWN:
					YUV2EVENT(0,X,Y);
					break;
				case MotionEvent.ACTION_UP:
					YUV2EVENT(2,X,Y);
					break;
				case MotionEvent.ACTION_MOVE:
					YUV2EVENT(1,X,Y);
					break;
			}
			return true;
		}

		@Override
		public void onDraw(Canvas canvas) {
				sYUV2_Pixels = nativeYUV2();
				sYUV2_Buff.put(sYUV2_Pixels);
				
				// Rewinding is needed twice over: copyPixelsFromBuffer reads from position 0 and
				// leaves the position at the end, and the next put must start at 0 again instead of
				// overflowing the buffer.
				sYUV2_Buff.rewind();
				sYUV2_Bitmap.copyPixelsFromBuffer(sYUV2_Buff);
				sYUV2_Buff.rewind();
				canvas.drawBitmap(sYUV2_Bitmap, YUV2_src,YUV2_dst, null);
		}
	}
	

	
	/**
	 * Releases everything in order: it stops drawing and ticks, closes the native side, stops both
	 * timers, recycles the month and panel bitmaps, then drops the view references. It is reached
	 * from both the panel's touch handler and onDestroy; the null checks skip whatever an earlier
	 * pass already cleared.
	 */
	void free_ui()
	{	
		// Set before anything is released so the timer thread and onDraw stop touching views and
		// buffers; under the tick's lock, so a tick already past its check ends first.
		synchronized (task30ms) { close_flag = 1; }
		close();
		timer30ms.cancel();
		timer30ms.purge();
		timer.cancel();
		timer.purge();
		

		
		if(monthView!= null)
		{
			if(monthView.sYUV2_Bitmap!= null)
			{
				monthView.sYUV2_Bitmap.recycle();
				monthView.sYUV2_Bitmap  = null;
			}
			if(monthView != null)
			{
				monthView = null;
			}
		}
		if(mPopupMenu != null)
		{
			mPopupMenu = null;
		}
		if(mPopupMonth != null)
		{
			mPopupMonth = null;
		}
		if(SpeedDomeSetPreset != null)
		{
			SpeedDomeSetPreset  = null;
		}
		if(SpeedDomeClearPreset != null)
		{			
			SpeedDomeClearPreset = null;
		}
		
			// Bitmaps are recycled only after close_flag is set, since onDraw would otherwise draw
			// from a recycled bitmap.
			if(dv != null)
			{
				if(dv.sScreenBitmap1!= null)
				{
					dv.sScreenBitmap1.recycle();
	           		dv.sScreenBitmap1 = null;
				}
				if(dv.sScreenBitmap2!= null)
				{
					dv.sScreenBitmap2.recycle();
	           		dv.sScreenBitmap2 = null;
				}
				dv.sPixels_int = null;		           	
				dv = null;
			}
		

		if(button!=null)
		{
			for(int i=0;i<Max_ch;i++)
			{
				if(button[i]!= null)
				{
					button[i] = null;
				}
			}
		}
		
		if(button_pb!=null)
		{
			for(int i=0;i<4;i++)
			{
				if(button_pb[i]!= null)
				{
					button_pb[i] = null;
				}
			}
		}
		
		if(spcamera!=null)
		{
			spcamera = null;
		}
		
		if(spmempoint!=null)
		{
			spmempoint = null;
		}
		
		if(Button_set!=null)
		{
			Button_set = null;
		}
		
		if(Button_clear!=null)
		{
			Button_clear = null;
		}
		
		if(zoomControls_SpeedDome!=null)
		{
			zoomControls_SpeedDome = null;
		}
		
		if(imageView_UL!=null)
		{
			imageView_UL = null;
		}
		
		if(imageView_U!=null)
		{
			imageView_U = null;
		}
		
		if(imageView_UR!=null)
		{
			imageView_UR = null;
		}
		
		if(imageView_R!=null)
		{
			imageView_R = null;
		}
		
		if(imageView_DR!=null)
		{
			imageView_DR = null;
		}
		
		if(imageView_D!=null)
		{
			imageView_D = null;
		}
		
		if(imageView_DL!=null)
		{
			imageView_DL = null;
		}
		
		if(imageView_L!=null)
		{
			imageView_L = null;
		}
		
		if(imageView_Central!=null)
		{
			imageView_Central = null;
		}
		
        // With mHandler null, task30ms stops posting time and popup messages, because it checks
        // for null first.
        mHandler = null;
        
        button_month = null;
        pbState = null;
        time_label = null;

		dst =null;
		src =null;
		System.gc();
	}


	@Override
	public void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	public void onDestroy() {

		// free_ui runs after the framework's own teardown and skips fields an earlier call already
		// cleared.
		super.onDestroy();
		free_ui();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// add function item
		menu.add(0, 0, 0, "ABOUT").setIcon(R.drawable.about);
		// Item ids 0 and 1 select the matching cases in onOptionsItemSelected.
		menu.add(0, 1, 1, "SETUP").setIcon(R.drawable.setup);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Id 0 shows an about dialog with an HTML message, id 1 opens the function menu over the
		// player layout, and id 2 stops both timers and finishes.
		switch (item.getItemId()) {
		// chose item
		// 關於
		case 0: {
			AlertDialog.Builder about = new AlertDialog.Builder(this);
			about.setMessage(
					Html.fromHtml("<b> VERSION </b><br>NetCamView V2.0.21 (1FE2F)<br>" +
							"<br>" +
							"Copyright(C) 2013")
					).setPositiveButton("ok", null);
			about.show();
			break;
		}
		// 設定
		case 1: {
			// mPopupMenu is set by initFunctionMenu during onCreate; focusable lets the popup's
			// buttons take input.
			mPopupMenu.setFocusable(true);
			mPopupMenu.showAtLocation((View)findViewById(R.id.player), Gravity.CENTER, 0, 20);

			break;
		}
		// 離開
		case 2: {
			timer30ms.cancel();
			timer.cancel();
			timer30ms.purge();
			timer.purge();
			finish();

			break;
		}
		}

		return true;

	}
	
	    /**
	     * Selecting a camera makes it current: the native selection, the label and last_ch are
	     * updated, then the dome state is read for it. It also runs when setSelection changes the
	     * position from code.
	     */
	    class spcameraSelectedListener implements AdapterView.OnItemSelectedListener
	    {
	        public void onItemSelected
	        (AdapterView<?> parent, View view, int position, long id) 
	        {
	        	checkButtonTapped(position);
				labelch.setText("CAMERA "+(position+1));	       
	            last_ch=position;

				SpeedDomeProcRead();
	        }
	        public void onNothingSelected(AdapterView<?> arg0)
	        {
		        SpeedDomeProcRead();
	        }
	     }
	    
        /**
         * Position 0 is the placeholder and is ignored. Any other position goes to native code as
         * a preset number for last_ch with command 0. If the returned channel is another camera,
         * the camera spinner, native selection, label and last_ch follow it before the dome state
         * is read.
         */
        class spmempointSelectedListener implements AdapterView.OnItemSelectedListener
        {
            public void onItemSelected
            (AdapterView<?> parent, View view, int position, long id) 
            {
            	
            	if(position!=0)
            	{
            		// the dome reports the channel owning the preset, 16 means none
	            	int r = SpeedDomeCmd(0,last_ch,position);	
	            	if(r!=16 && last_ch!=r)
	            	{
	        			// r is used as a spinner position, so it must lie in 0..Max_ch-1 whenever
	        			// it is not 16; this setSelection also makes spcameraSelectedListener run
	        			// for r.
	        			spcamera.setSelection(r,true);
	        			checkButtonTapped(r);
	        			labelch.setText("CAMERA "+(r+1));
	        			last_ch = r;
	            	}
					SpeedDomeProcRead();
            	}

            }
            public void onNothingSelected(AdapterView<?> arg0)
            {
            	SpeedDomeProcRead();
            }
        }

}
