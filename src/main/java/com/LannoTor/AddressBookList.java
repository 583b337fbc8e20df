/*
 * Keeps a list of DVR logins (name, IP, port, ID, password) in a SQLite table, lets the user pick
 * one row, and then add, edit, delete or connect to it. Add and Edit open MobileView for a result,
 * and onActivityResult writes the returned fields back as an insert or update before reloading the
 * list. Connect copies the chosen row into static fields and starts this activity as a Runnable on
 * a worker thread, which calls MobileView.setFromJNI and stores a code in err. The handler reads
 * err on the UI thread to open the player or show an error. Every action that needs a row relies
 * on the item click having set ItemPosition and ItemID first, and -1 means nothing is selected.
 */
package com.LannoTor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements Runnable so Connect can pass the activity itself to a Thread, keeping the login call
 * off the UI thread.
 */
public class AddressBookList extends Activity implements Runnable{
	private static final String DB_Name = "AddressBook.db";
	private static final String DB_Table = "DVR_list";
	/**
	 * Static so the selected row's values reach run() on the worker thread; Edit, Connect and
	 * onActivityResult reset them to null before each use.
	 */
	private static String NAME=null,IP=null,PORT=null,ID=null,PW=null;
	/**
	 * Parsed port for run(); -1 means empty or non-numeric, which run() turns into error 4.
	 */
	private static int int_PORT = -1;
	/**
	 * Result written by run() and read by the handler: 0 opens the player, 4 means incomplete
	 * fields, and other values come from setFromJNI; Connect resets it to -1.
	 */
	private static int err = -1;
	/**
	 * When 1 at onCreate, the launching intent's extras are inserted as a new row, then it is set
	 * back to 0 so the insert happens once.
	 */
	public static int Flag_fromMainData;
	private static final String [] DB_FieldName = {"_id","Name","IP","Port","ID","PW"};
	/**
	 * Index 0 is used only for _id; index 1 serves every other column, so the port is stored as
	 * text and parsed in Connect.
	 */
	private static final String [] DB_FieldType = {"INTEGER PRIMARY KEY AUTOINCREMENT", "text"};
	private static final int requestCode_Add=1; 
	private static final int requestCode_Edit=2; 
	/**
	 * Builds "create table DVR_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,Name text,IP text,Port
	 * text,ID text,PW text);".
	 */
	private static final String DB_Create = 
		"create table "+
		DB_Table+"("+
		DB_FieldName[0]+" "+DB_FieldType[0]+","+
		DB_FieldName[1]+" "+DB_FieldType[1]+","+
		DB_FieldName[2]+" "+DB_FieldType[1]+","+
		DB_FieldName[3]+" "+DB_FieldType[1]+","+
		DB_FieldName[4]+" "+DB_FieldType[1]+","+
		DB_FieldName[5]+" "+DB_FieldType[1]+");";
	// The book holds login passwords, so it lives in the app's own databases folder, which other
	// apps cannot read, and not on shared storage. DatabaseHelper sets it from its context.
	private static String DB_Path;
	SQLiteDatabase AddressBook_DB;
	DatabaseHelper AddressBook_DBHelper;

	private ListView list;
	private ContentValues cv;
	private Cursor cursor;
	/**
	 * Row _id of the clicked item, used by delete and passed to the edit screen; -1 when nothing
	 * is selected.
	 */
	long ItemID = -1;
	/**
	 * List position of the clicked item; it indexes a fresh "select * from DVR_list" cursor, the
	 * same query that fills the adapter.
	 */
	int ItemPosition = -1;
	/**
	 * Scroll window recorded at click time; onScroll clears all highlights once the first visible
	 * row leaves it.
	 */
	int Old_firstVisibleItem = 0;
	int Diff_upper = 0;
	int Diff_lower = 0;
	private Button bt_CONNECT;
	private Button bt_DEL;
	private Button bt_EDIT;
	private ProgressDialog dialog;

	class DatabaseHelper extends SQLiteOpenHelper
	{
		SQLiteDatabase myDataBase;
		public DatabaseHelper(Context context){
			super(context,DB_Name, null, 1);
			DB_Path = context.getDatabasePath(DB_Name).getParent()+"/";
			File mFile = new File(DB_Path);
			// Creates the databases folder if missing so the file can be opened at DB_Path +
			// DB_Name.
			if(!mFile.exists()==true) 
				mFile.mkdirs();
			try {
				createDataBase();
			}catch (IOException e) {
				Log.d("causeWARN", "Can't create database");
			}
		}
		/**
		 * Only if checkDataBase cannot open the file does getWritableDatabase run, and that is the
		 * only path where the helper's onCreate builds the table.
		 */
		public void createDataBase() throws IOException{
			boolean dbExist = checkDataBase();
			if(dbExist==false)
			{
				this.getWritableDatabase();
			}
			else
			{
				Log.d("causeWARN", "Check over");
			}
		}
		/**
		 * Opens the file directly rather than through the helper, so a new empty file also counts
		 * as existing; this is why the activity later checks sqlite_master for the table.
		 */
		public boolean checkDataBase() {
			SQLiteDatabase checkDB = null;
			try{
				String myPath = DB_Path + DB_Name;
				checkDB = SQLiteDatabase.openOrCreateDatabase(myPath, null);
			}
			catch(SQLiteException e){
				Log.d("causeWARN", "Problem of create database");
			}
			
			if(checkDB != null)
			{
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}
 
		/**
		 * Retries the open once after an SQLException; a second failure propagates to the caller.
		 */
		public void openDB(int mode) throws SQLException
		{
			try{
				String myPath = DB_Path + DB_Name;
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, mode);
			}
			catch (SQLException e){
				Log.d("causeWARN", "Database non-closed. Reopening.");
				String myPath = DB_Path + DB_Name;
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, mode);
			}
		}
 
		public void openDB() throws SQLException
		{
			openDB(SQLiteDatabase.OPEN_READWRITE);
		}
 
		public SQLiteDatabase getDB()
		{
			return myDataBase;
		}
 
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Also called directly by the activity when sqlite_master shows the table is missing.
			db.execSQL(DB_Create);
		}
		/**
		 * Left empty; the helper is always built with version 1.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbooklist);
		setTitle("ADDRESS BOOK");
		DisableFun();
		list = (ListView) findViewById(R.id.ListView01);

		AddressBook_DBHelper = new DatabaseHelper(this);
		// The mounted branch opens through openDB and must create the table itself, since the
		// helper's onCreate may never have run.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			AddressBook_DBHelper.openDB();
			AddressBook_DB = AddressBook_DBHelper.getDB();			
			// Looks up the table by name; a count of 0 means the file exists without DVR_list, so
			// the create statement is run on this connection.
			cursor = AddressBook_DB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"+DB_Table+"'", null);
			if (cursor.getCount()==0) 
				AddressBook_DBHelper.onCreate(AddressBook_DB);
			cursor.close();
		}
		else
			AddressBook_DB = AddressBook_DBHelper.getWritableDatabase();
			
		//Insert data from MainData
		if (Flag_fromMainData==1)
		{
			Intent intent = this.getIntent();
			cv = new ContentValues();
			cv.clear();
			cv.put(DB_FieldName[1], intent.getStringExtra("NAME"));
			cv.put(DB_FieldName[2], intent.getStringExtra("IP"));
			cv.put(DB_FieldName[3], intent.getStringExtra("PORT"));
			cv.put(DB_FieldName[4], intent.getStringExtra("ID"));
			cv.put(DB_FieldName[5], intent.getStringExtra("PW"));
			AddressBook_DB.insert(DB_Table, null, cv);
			cv.clear();
			Flag_fromMainData = 0;
		}

		// Closes this connection; RefreshListView opens its own through a new helper and keeps it
		// open for the adapter's cursor.
		AddressBook_DB.close();
		RefreshListView();

		if(list.getCount()==0)
			Toast.makeText(this, "NO DATA", Toast.LENGTH_LONG).show();
	
		AbsListView.OnScrollListener ScrollListener = new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			// Child views are reused while scrolling, so a blue row can move to another item; this
			// clears them all, then recolours the selected one.
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
	  
				// Example: clicking position 5 with rows 3 to 8 visible gives Old 3, Diff_upper 2,
				// Diff_lower 3, so highlights clear when the first visible row drops below 0 or
				// rises above 5.
				if ((firstVisibleItem<(Old_firstVisibleItem-Diff_lower))|| 
					(firstVisibleItem>(Old_firstVisibleItem+Diff_upper)))
				{
					for(int i=0;i<view.getChildCount();i++)
						view.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}

				// Example: ItemPosition 5, first visible 3, four rows visible gives diff 2, so
				// child 2 turns blue; the check at the next step rejects diff equal to the visible
				// count.
				if ((firstVisibleItem<=ItemPosition) && (ItemPosition<=firstVisibleItem+visibleItemCount))
				{
					int diff = ItemPosition-firstVisibleItem;
					if ((diff>=0)&&(diff<=(visibleItemCount-1)))
						view.getChildAt(diff).setBackgroundColor(Color.BLUE);
				}

			}
		};
		list.setOnScrollListener(ScrollListener);
		AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
			// getChildAt counts from the first visible row, so only rows between firstPosition and
			// lastPosition are recoloured, each at index i minus firstPosition.
			public void onItemClick(AdapterView<?> list,View v,int position,long id) {
				ItemID = id;
				ItemPosition = position;

				Old_firstVisibleItem = list.getFirstVisiblePosition();
				Diff_upper = position-list.getFirstVisiblePosition();
				Diff_lower = list.getLastVisiblePosition() -position;
				int firstPosition = list.getFirstVisiblePosition();
				int lastPosition = list.getLastVisiblePosition();

				EnableFun();
				for(int i=0;i<list.getCount();i++){
					if((i>=firstPosition)&&(i<=lastPosition))
					{
						View item = list.getChildAt(i-firstPosition);
						if (i==position)
							item.setBackgroundColor(Color.BLUE);
						else
							item.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		};
		list.setOnItemClickListener(ItemClickListener);
	}

	/**
	 * ModeCode 1 puts MobileView in add mode; the result comes back under requestCode_Add.
	 */
	public void Add(View CList)
	{
		Intent intent_Add = new Intent();
		intent_Add.setClass(AddressBookList.this, MobileView.class);
		intent_Add.putExtra("ModeCode",1);
		startActivityForResult(intent_Add, requestCode_Add);
	}

	/**
	 * Reads the row at ItemPosition from a new query and sends its fields plus ItemID, which
	 * onActivityResult reads back to choose the row to update.
	 */
	public void Edit(View CList)
	{
		list = (ListView) findViewById(R.id.ListView01);
		if((list.getCount()==0)||(ItemPosition==-1))
			return;
		NAME = IP = PORT = ID = PW = null;
		cursor = AddressBook_DB.rawQuery("select * from "+DB_Table,null);
		if (cursor.getCount()>ItemPosition)
			cursor.moveToPosition(ItemPosition);
		else
			return;
		NAME = cursor.getString(cursor.getColumnIndex(DB_FieldName[1]));
		IP = cursor.getString(cursor.getColumnIndex(DB_FieldName[2]));
		PORT = cursor.getString(cursor.getColumnIndex(DB_FieldName[3]));
		ID = cursor.getString(cursor.getColumnIndex(DB_FieldName[4]));
		PW = cursor.getString(cursor.getColumnIndex(DB_FieldName[5]));
		cursor.close();
		Intent intent_Edit = new Intent();
		intent_Edit.setClass(AddressBookList.this, MobileView.class);
		intent_Edit.putExtra("ModeCode",2);
		intent_Edit.putExtra("ItemID",ItemID);
		intent_Edit.putExtra("NAME",NAME);
		intent_Edit.putExtra("IP",IP);
		intent_Edit.putExtra("PORT",PORT);
		intent_Edit.putExtra("ID",ID);
		intent_Edit.putExtra("PW",PW);
		startActivityForResult(intent_Edit, requestCode_Edit);
	}

	/**
	 * Reads only the name for the confirm dialog; the delete itself matches on ItemID, not the
	 * list position.
	 */
	public void Del(View CList)
	{
		list = (ListView) findViewById(R.id.ListView01);
		if((list.getCount()==0)||(ItemPosition==-1))
			return;
		cursor = AddressBook_DB.rawQuery("select * from "+DB_Table,null);
		if (cursor.getCount()>ItemPosition)
			cursor.moveToPosition(ItemPosition);			
		else
			return;
		String DVR_Name = cursor.getString(cursor.getColumnIndex(DB_FieldName[1]));
		cursor.close();
		AlertDialog.Builder ad = new AlertDialog.Builder(AddressBookList.this);
		ad.setTitle("Delete DVR");       
		ad.setMessage(DVR_Name);         
		ad.setPositiveButton("Delete",new DialogInterface.OnClickListener(){     
			public void onClick(DialogInterface dialoginterface, int i){
				// After the delete the connection is closed, the selection cleared and the buttons
				// disabled, and RefreshListView opens a new connection.
				AddressBook_DB.delete(DB_Table,DB_FieldName[0]+" = "+ItemID,null);
				AddressBook_DB.close();
				ItemPosition = -1;
				ItemID = -1;
				RefreshListView();
				DisableFun();
			}
		});
		ad.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
			}
		});
		ad.show(); 
	}

	/**
	 * Example: Port "8000" gives int_PORT 8000, while "" or a non-numeric value gives -1; the
	 * progress dialog stays up until the handler dismisses it.
	 */
	public void Connect(View CList)
	{
		list = (ListView) findViewById(R.id.ListView01);
		if((list.getCount()==0)||(ItemPosition==-1))
			return;
		NAME = IP = PORT = ID = PW = null;
		int_PORT = -1;
		cursor = AddressBook_DB.rawQuery("select * from "+DB_Table,null);
		if (cursor.getCount()>ItemPosition)
			cursor.moveToPosition(ItemPosition);			
		else
			return;
		IP = cursor.getString(cursor.getColumnIndex(DB_FieldName[2]));
		PORT = cursor.getString(cursor.getColumnIndex(DB_FieldName[3]));			
		if (PORT.length()>0 && MobileView.isNumeric(PORT))
			int_PORT = Integer.parseInt(PORT);
		else
			int_PORT = -1;
		ID = cursor.getString(cursor.getColumnIndex(DB_FieldName[4]));
		PW = cursor.getString(cursor.getColumnIndex(DB_FieldName[5]));			
		cursor.close();
		err=-1;
		dialog = ProgressDialog.show(this, "", "CONNECTING...", true);
		Thread thread_connectDVR = new Thread(this);
		thread_connectDVR.start();
	}
		
	/**
	 * Closes the helper and the connection before finishing the activity.
	 */
	public void Back(View CList)
	{
		Intent intent = new Intent();
		intent.putExtra("ModeCode", 0);
		intent.setClass(this, MobileView.class);
		AddressBook_DBHelper.close();
		AddressBook_DB.close();
		this.finish();
	}

	/**
	 * Builds a new helper on every call; startManagingCursor ties the cursor to the activity's
	 * lifecycle, and select * supplies the _id column SimpleCursorAdapter needs. It shows Name in
	 * ItemTitle and IP in ItemText.
	 */
	public void RefreshListView()
	{
		list = (ListView) findViewById(R.id.ListView01);
		AddressBook_DBHelper = new DatabaseHelper(this);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			AddressBook_DBHelper.openDB();
			AddressBook_DB = AddressBook_DBHelper.getDB();
		}
		else
		{
			AddressBook_DBHelper = new DatabaseHelper(this);
			AddressBook_DB = AddressBook_DBHelper.getWritableDatabase();
		}
		cursor = AddressBook_DB.rawQuery("select * from "+DB_Table,null);
		startManagingCursor(cursor);
		String[] from = {DB_FieldName[1],DB_FieldName[2]};
		SimpleCursorAdapter Adapter_DB = new SimpleCursorAdapter(this,R.layout.list_items,cursor,from,new int[]{R.id.ItemTitle,R.id.ItemText});
		list.setAdapter(Adapter_DB);
	}

	/**
	 * Only Delete, Edit and Connect need a selected row; Add and Back are never toggled.
	 */
	public void EnableFun()
	{
		bt_DEL = (Button) findViewById(R.id.Button_DEL);
		bt_EDIT = (Button) findViewById(R.id.Button_EDIT);
		bt_CONNECT = (Button) findViewById(R.id.Button_CONNECT);
		bt_DEL.setEnabled(true);
		bt_EDIT.setEnabled(true);
		bt_CONNECT.setEnabled(true);
	}
	
	public void DisableFun()
	{
		bt_DEL = (Button) findViewById(R.id.Button_DEL);
		bt_EDIT = (Button) findViewById(R.id.Button_EDIT);
		bt_CONNECT = (Button) findViewById(R.id.Button_CONNECT);
		bt_DEL.setEnabled(false);
		bt_EDIT.setEnabled(false);
		bt_CONNECT.setEnabled(false);
	}
	
	/**
	 * A null intent writes nothing. Otherwise the request code chooses an insert or an update by
	 * the returned ItemID, and any other code skips the write but still refreshes and clears the
	 * selection.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		if(intent==null)
			return;
		super.onActivityResult(requestCode, resultCode, intent);
		NAME = IP = PORT = ID = PW = null;
		NAME = intent.getStringExtra("NAME");
		IP = intent.getStringExtra("IP");
		PORT = intent.getStringExtra("PORT");
		ID = intent.getStringExtra("ID");
		PW = intent.getStringExtra("PW");
		long itemID = intent.getLongExtra("ItemID", -1);
		cv = new ContentValues();
		cv.clear();
		cv.put(DB_FieldName[1], NAME);
		cv.put(DB_FieldName[2], IP);
		cv.put(DB_FieldName[3], PORT);
		cv.put(DB_FieldName[4], ID);
		cv.put(DB_FieldName[5], PW);
		switch (requestCode)
		{
			case requestCode_Add:
				AddressBook_DB.insert(DB_Table, null, cv); 
			break;

			case requestCode_Edit:
				AddressBook_DB.update(DB_Table, cv, (DB_FieldName[0]+" = "+itemID), null);
			break;
		}
		AddressBook_DB.close();
		cv.clear();
		ItemPosition = -1;
		ItemID = -1;
		RefreshListView();
		DisableFun();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 4 match the cases in onOptionsItemSelected.
		menu.add(0,0,0,"CONNECT").setIcon(R.drawable.icon_connect);
		menu.add(0,1,1,"BACK").setIcon(R.drawable.icon_back);
		menu.add(0,2,2,"ADD").setIcon(R.drawable.icon_add);
		menu.add(0,3,3,"EDIT").setIcon(R.drawable.icon_edit);
		menu.add(0,4,4,"DEL").setIcon(R.drawable.icon_del);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Connect, Edit and Del ignore their View argument, so they are called with null; these
		// three first need a selected row, or a toast is shown.
		switch(item.getItemId())
		{
		case 0:
			if (ItemPosition==-1)
				Toast.makeText(this, "Please click one item in the list.", Toast.LENGTH_LONG).show();
			else
				Connect(null);
			break;
		case 1:
			Back(null);
			break;
		case 2:
			Add(null);
			break;
		case 3:
			if (ItemPosition==-1)
				Toast.makeText(this, "Please click one item in the list.", Toast.LENGTH_LONG).show();
			else
				Edit(null);
			break;
		case 4:
			if (ItemPosition==-1)
				Toast.makeText(this, "Please click one item in the list.", Toast.LENGTH_LONG).show();
			else
				Del(null);
			break;
		}
		return true;
	}
	/**
	 * Runs on the worker thread. With IP, ID and PW non-empty and a port of 0 or more it stores
	 * setFromJNI's result, otherwise it stores 4, then messages the handler so UI work leaves this
	 * thread.
	 */
	public void run()
	{
		if((IP.length()>0)&&(int_PORT>=0)&&(ID.length()>0)&&(PW.length()>0))
		{
			err = MobileView.setFromJNI(IP,int_PORT,ID,PW);
		}
		else
			err=4;
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created while the activity is constructed, so its messages are handled on the UI thread.
	 * Codes 1 to 3 share one network message, and any other non-zero code shows a dialog with only
	 * the OK button.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog.isShowing()){dialog.dismiss();}
			if (err==0)
			{
				Intent intent = new Intent();
				intent.setClass(AddressBookList.this, MobileViewPlayer.class);
				startActivity(intent);
			}
			else
			{
				MobileView.close();
				AlertDialog.Builder about = new AlertDialog.Builder(AddressBookList.this);
				switch (err) {
				case 1:
					about.setMessage(Html.fromHtml("<b> Network failed </font></b><br>  please connect again.  "));
					break;
				case 2:
					about.setMessage(Html.fromHtml("<b> Network failed </font></b><br>  please connect again.  "));
					break;
				case 3:
					about.setMessage(Html.fromHtml("<b> Network failed </font></b><br>  please connect again.  "));
					break;
				case 4:
					about.setMessage(Html.fromHtml("<b> ERROR </font></b><br>  Does not support"));
					break;
				}
				about.setPositiveButton("OK", null);
				about.show();
			}
		}
	};

}
