/*
 * Collects a connection name, host, port, ID and password, connects through a native library on a
 * worker thread, and passes the fields to an address-book screen. The integer ModeCode extra picks
 * the behaviour: 0, the default, restores the last saved connection from a private settings file,
 * while 1 and 2 relabel the second button SAVE and return the fields to the caller as an activity
 * result. Connecting runs run() on a new thread, which stores its outcome in the static err and
 * posts to handler, which dismisses the progress dialog and then opens the player or shows an
 * error. Static Old_* fields hold a snapshot that OpenAddressBook compares with the fields to
 * decide whether to offer saving.
 */
package com.LannoTor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class MobileView extends Activity implements Runnable {
	

    private Button bt1;
    private Button bt2;
    private CheckBox isKeep;

    private ProgressDialog dialog;

    private EditText inputNAME;
    private EditText inputIP;
    private EditText inputPORT;
    private EditText inputID;
    private EditText inputPW;

    Intent intent;
	int ModeCode;

   /**
    * Snapshot taken in onCreate and refreshed only when saving is confirmed in mode 0; being
    * static, it is shared by every instance of this activity.
    */
   private  static String Old_NAME = null;
   private  static String Old_IP   = null;
   private  static String Old_PORT = null;
   private  static String Old_ID   = null;
   private  static String Old_PW   = null;
	
	/**
	 * Resource defaults, kept so mode 1 can tell an untouched form from new data.
	 */
	private static String Def_Name = null;
	private static String Def_PORT = null;
	
	/**
	 * Outcome of the last connect: -1 while pending, 0 on success, 4 for invalid input, otherwise
	 * whatever setFromJNI returned; written on the worker thread and read by handler.
	 */
	private static int err = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or Android throws; the icon can
        // only be set afterwards.
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        setContentView(R.layout.main);
        getWindow().setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, R.drawable.icon);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                
        bt1 = (Button)findViewById(R.id.bt1);
        bt2 = (Button)findViewById(R.id.bt2);
        isKeep = (CheckBox)findViewById(R.id.check1);

        inputNAME = (EditText)findViewById(R.id.entryname);
        inputIP = (EditText)findViewById(R.id.entryip);
        inputPORT = (EditText)findViewById(R.id.entryport);
        inputID = (EditText)findViewById(R.id.entryid);
        inputPW = (EditText)findViewById(R.id.entrypw);

		Def_Name = (String)getResources().getText(R.string.Default_NAME);
		Def_PORT = (String)getResources().getText(R.string.Default_PORT);

        inputNAME.setText(Def_Name);
        inputPORT.setText(Def_PORT);

        // Taken before ReadSettings fills the fields, so in mode 0 the snapshot holds the defaults
        // and an empty IP; after a saved host is restored, the first ADDRESS BOOK press sees a
        // change and asks to save.
        Old_NAME = String.valueOf(inputNAME.getText().toString());
        Old_IP   = String.valueOf(inputIP.getText().toString());
        Old_PORT = String.valueOf(inputPORT.getText().toString());
        Old_ID   = String.valueOf(inputID.getText().toString());
        Old_PW   = String.valueOf(inputPW.getText().toString());
		
      	intent = getIntent();
      	// A launch without this extra yields 0 and runs in normal mode.
      	ModeCode = intent.getIntExtra("ModeCode", 0);
      	
      	if(ModeCode == 0)//NORMAL MODE
      	{			
      		ReadSettings();
      		
      	}
      	else if(ModeCode == 1)//ADD MODE
      	{
      		this.setTitle("ADD MODE");
      		bt2.setText("SAVE");
      	}
      	else if(ModeCode == 2)//EDIT MODE
      	{

            this.setTitle("EDIT MODE");
            bt2.setText("SAVE");
      		
      		// These extras also serve as the baseline that OpenAddressBook case 2 compares
      		// against.
      		inputNAME.setText(intent.getStringExtra("NAME"));
      		inputIP.setText(intent.getStringExtra("IP"));
      		inputPORT.setText(intent.getStringExtra("PORT"));
      		inputID.setText(intent.getStringExtra("ID"));
      		inputPW.setText(intent.getStringExtra("PW"));
      		
      	}
        
        bt1.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                ConnectDVR();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                OpenAddressBook();
            }
        });     
        
    }
    
	
   /**
    * Copies the five fields into finals so the dialog listeners, which run later, see the values
    * as they were at the press; each mode either navigates at once when nothing changed or asks
    * Yes, No or Cancel first.
    */
   public void OpenAddressBook() {
        
		final String New_NAME = String.valueOf(inputNAME.getText().toString());
	    final String New_IP     = String.valueOf(inputIP.getText().toString());
	    final String New_PORT = String.valueOf(inputPORT.getText().toString());
	    final String New_ID     = String.valueOf(inputID.getText().toString());
	    final String New_PW     = String.valueOf(inputPW.getText().toString());

		switch(ModeCode)
		{
			case 0:	//NORMAL MODE
			{
				// When all five fields match the snapshot, the address book opens directly, with
				// no extras.
				if(New_NAME.equals(Old_NAME) &&
					New_IP.equals(Old_IP)     &&
					New_PORT.equals(Old_PORT) &&
					New_ID.equals(Old_ID)     &&
					New_PW.equals(Old_PW))
				{
					Intent intent = new Intent();
			        intent.setClass(MobileView.this, AddressBookList.class);
			        startActivityForResult(intent, 0); 
				}
				else//data changed!
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle("Save");
					ad.setMessage("Do you want to save to Address Book?");

					ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							//ADD AND CONTINUE.
							Old_NAME = New_NAME;
							Old_IP   = New_IP;
							Old_PORT = New_PORT;
							Old_ID   = New_ID;
							Old_PW   = New_PW;
							
							WriteSettings();		// overwrite stored settings with the READ marker
							
							// Yes sends the current fields along as extras, after the snapshot is
							// updated so a second press without edits goes straight through.
							Intent intent = new Intent();
							intent.setClass(MobileView.this, AddressBookList.class);
							
							
							AddressBookList.Flag_fromMainData = 1;//arrive from MAIN PAGE.
							intent.putExtra("NAME",New_NAME);
							intent.putExtra("IP",New_IP);
							intent.putExtra("PORT",New_PORT);
							intent.putExtra("ID",New_ID);
							intent.putExtra("PW",New_PW);
							
							startActivityForResult(intent, 0); 

						}
					});
						
					ad.setNeutralButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								
								//not save, ONLY MOVE TO ADDRESS BOOK
								Intent intent = new Intent();
						        intent.setClass(MobileView.this, AddressBookList.class);
						        startActivityForResult(intent, 0); //only LOAD, not save.
							}
						});

						
					ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
							//RETURN TO MAIN PAGE.
							}
						});

					ad.show();
				}
			}//case 0
			break;
			
			case 1://ADD MODE
			{
				// Untouched means name and port still equal the resource defaults and IP, ID and
				// PW are empty; finishing then leaves the result at the default RESULT_CANCELED.
				if(New_NAME.equals(Def_Name) &&
					inputIP.getText().length() <= 0 &&
					New_PORT.equals(Def_PORT) &&
					inputID.getText().length() <= 0 &&
					inputPW.getText().length() <= 0 )
				{//RETURN TO ADDRESS BOOK WITHOUT SAVING...
					finish();
				}
				else	//NEW DATA.
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle("Save");
					ad.setMessage("Do you want to save changes to Address Book?");

					ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {

						Intent intent = new Intent();
						intent.putExtra("NAME", New_NAME);
						intent.putExtra("IP", New_IP);
						intent.putExtra("PORT", New_PORT);
						intent.putExtra("ID", New_ID);
						intent.putExtra("PW", New_PW);
						// The caller receives RESULT_OK with the five extras; No finishes with the
						// default cancelled result, and Cancel keeps this screen open.
						setResult(RESULT_OK, intent);
						finish();
						}
					});

					ad.setNeutralButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								finish();
							}
						});

					ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								// RETURN TO ADDRESS BOOK PAGE
							}
						});

					ad.show();
				}
			}//case 1
			break;
			
			case 2://EDIT MODE
			{
				// Read from the launching intent, -1 if absent, and echoed back unchanged in the
				// result.
				final long ItemID = intent.getLongExtra("ItemID", -1);

					
				// Compares each field with the extras this edit started from; any difference leads
				// to the prompt.
				if(New_NAME.equals(intent.getStringExtra("NAME")) &&
					New_IP.equals(intent.getStringExtra("IP"))     &&
					New_PORT.equals(intent.getStringExtra("PORT")) &&
					New_ID.equals(intent.getStringExtra("ID"))     &&
					New_PW.equals(intent.getStringExtra("PW")))
				{
					//NO CHANGING, RETURN ADDRESS BOOK PAGE.
					finish();
				}
				else	//DATA is changed!
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle("Edit");
					ad.setMessage("Do you want to save changes to Address Book?");

					ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
										
								Intent intent = new Intent();
								intent.putExtra("ItemID", ItemID);
								intent.putExtra("NAME", New_NAME);
								intent.putExtra("IP", New_IP);
								intent.putExtra("PORT", New_PORT);
								intent.putExtra("ID", New_ID);
								intent.putExtra("PW", New_PW);
								setResult(RESULT_OK, intent);
								finish();

						}
					});

					ad.setNeutralButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								finish();
							}
						});

					ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
							//RETURN TO ADDRESS BOOK PAGE.
						}
					});

					ad.show();
				}
			}//case 2
			break;
		}//SWICH()
    }

    public void ConnectDVR()
    {
    		// Reset before the thread starts so the handler never acts on the previous attempt's
    		// value.
    		err = -1;
        dialog = ProgressDialog.show(MobileView.this, "", "CONNECTING...", true);
        
        // The activity itself is the Runnable, so the new thread executes run().
        Thread thread_connectDVR = new Thread(this);
        thread_connectDVR.start();
    }

    public void run() //JNI START
    {
        // Example: port "8000" with non-empty IP, ID and PW passes; "80a" or an eleven-digit port
        // fails isNumeric, and err becomes 4 without any native call.
        if(inputIP.getText().length() > 0 &&
           inputPORT.getText().length() > 0 &&
           inputID.getText().length() > 0 &&
           inputPW.getText().length() > 0 &&
           isNumeric(inputPORT.getText().toString()))
        {
        	String ip  = String.valueOf(inputIP.getText().toString());
        	// Cannot throw here, since isNumeric already confirmed that the text parses as an int.
        	int port   = Integer.valueOf(inputPORT.getText().toString());
        	String id  = String.valueOf(inputID.getText().toString());
        	String pw  = String.valueOf(inputPW.getText().toString());
        	
        	// A blocking native call, kept off the UI thread.
        	err = setFromJNI(ip, port, id, pw);
        	if(err == 0) WriteSettings(ip, port, id, pw); // remember the last good connection
        }
        else //invalid! Does not support item
        {
        	err = 4;
        }
        
        // Posted on every path, so the progress dialog is always dismissed.
        handler.sendEmptyMessage(0);
        
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread, where dialogs and activity starts are allowed.
     */
    private Handler handler = new Handler() //JNI END
    {
        @Override
        public void handleMessage(Message msg) 
        {
            dialog.dismiss();
            if ( err == 0 )
            {
            	//not error!
            	Intent intent = new Intent();
                intent.setClass(MobileView.this, MobileViewPlayer.class);
                startActivity(intent); //move to view player
            }
            else
            {
            	// The native close runs on every failure, before the error dialog is built.
            	MobileView.close();
            	//error! stay main view and notify error status
            	AlertDialog.Builder about = new AlertDialog.Builder(MobileView.this);
				// Codes 1 to 3 share one network message and 4 reports unusable input; any other
				// nonzero code shows a dialog with only the OK button.
				switch (err)
				{
					case 0:
					{
						//never goes here!
					}
					break;
					
					case 1:
					{
						about.setMessage(Html.fromHtml(
							"<b> Network failed </font></b><br>  please connect again."));
					}
					break;

					case 2:
					{	
						about.setMessage(Html.fromHtml(
							"<b> Network failed </font></b><br>  please connect again."));
					}
					break;

					case 3:
					{
						about.setMessage(Html.fromHtml(
							"<b> Network failed </font></b><br>  please connect again."));
					}
					break;
					
					case 4:
					{
						about.setMessage(Html.fromHtml(
							"<b> ERROR </font></b><br>  Does not support"));
					}
					break;
				}
				
				about.setPositiveButton("OK", null);
				about.show();
            }
        }
    };
    
    /**
     * Only digits that fit an int pass, so a sign, a space or a port too long to parse fails. An
     * empty string returns true; run guards against that with its length check.
     */
    public static boolean isNumeric(String str)
    {
      int i = str.length();
      while(--i >= 0)
      {
        if (!Character.isDigit(str.charAt(i)))
          return false;
      }
      try {
        Integer.parseInt(str);
      } catch (NumberFormatException e) {
        return str.length() == 0;
      }
      return true;
    }

    /**
     * The file is written as lines: host, port, then a 1 or 0 flag, with ID and password following
     * only after a 1; ReadSettings parses the same order.
     */
    public void WriteSettings(String ip, int port, String id, String pw)
	{
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try{
            // MODE_PRIVATE truncates, so each save replaces the previous file content.
            fOut = openFileOutput("LannoTor.ini", MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            osw.write(ip + "\n");
            osw.write(port + "\n");
            if(isKeep.isChecked() )
            {
                osw.write("1\n");
                osw.write(id + "\n");
                osw.write(pw + "\n");
            }
            else
            {
                osw.write("0\n");
            }
            osw.flush();

        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }	
	}

    /**
     * Writes just the READ marker, which ReadSettings treats as nothing to restore.
     */
    public void WriteSettings()
	{
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try{
            fOut = openFileOutput("LannoTor.ini", MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);
            osw.write("READ\n");
            osw.flush();

        }catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }	
	}


    public void ReadSettings(){
        FileInputStream fIn = null;
        InputStreamReader isr = null;

        // One read of at most 255 chars; Str_len holds how many were actually read, so longer
        // files are cut short.
        char[] inputBuffer = new char[255];
        int Str_len = 0;
        String data = null;

        try{
            fIn = openFileInput("LannoTor.ini");
            isr = new InputStreamReader(fIn);
            Str_len = isr.read(inputBuffer);
            data = new String(inputBuffer);

            // Example: for "host\n8000\n1\nuser\npass\n" (22 chars) the first newline is at 4,
            // giving "host"; each later step drops that line plus its newline and shrinks Str_len,
            // 22 to 17 to 12 to 10 to 5, yielding "8000", "1", "user" and "pass".
            int Str_e = data.indexOf("\n");
            String temp = data.substring(0, Str_e);
            // The marker leaves every field at its default.
            if(temp.equals("READ"))
            {
                return;
            }            
//ip
            inputIP.setText(data.substring(0, Str_e));

            data = data.substring(Str_e+1, Str_len);
            Str_len = Str_len - (Str_e+1);
            Str_e = data.indexOf("\n");

//port
            inputPORT.setText(data.substring(0, Str_e));

            data = data.substring(Str_e+1, Str_len);
            Str_len = Str_len - (Str_e+1);
            Str_e = data.indexOf("\n");

//remember?
            String isChecked = data.substring(0, Str_e);
            // A flag line that is not a number throws NumberFormatException, which the catch block
            // handles, leaving the later fields unset.
            int Bool = Integer.valueOf(isChecked.toString()).intValue();

            // With flag 0 no ID or PW lines follow, so the next newline search finds none, the
            // following substring throws, and the catch block ends parsing with those fields
            // unset.
            if(Bool > 0)
            {
                isKeep.setChecked(true);
            }
            else
            {
                isKeep.setChecked(false);
                Toast.makeText(MobileView.this, "If you will store this data in this page, please press 'ADDRESS BOOK' to store.", Toast.LENGTH_LONG).show();
            }

            data = data.substring(Str_e+1, Str_len);
            Str_len = Str_len - (Str_e+1);
            Str_e = data.indexOf("\n");

//id
            inputID.setText(data.substring(0, Str_e));

            data = data.substring(Str_e+1, Str_len);
            Str_len = Str_len - (Str_e+1);
            Str_e = data.indexOf("\n");

//pw
            inputPW.setText(data.substring(0, Str_e));

            Toast.makeText(MobileView.this, "If you will store this data in this page, please press 'ADDRESS BOOK' to store.", Toast.LENGTH_LONG).show();
				
        }catch(Exception e)
        {
            // Also reached on first run, when openFileInput throws FileNotFoundException because
            // no file exists yet; the fields keep their defaults.
            e.printStackTrace();
        }
        finally
        {
            try {
                // The null checks cover an open that failed before either stream was assigned.
                if(isr != null)
                {
                    isr.close();
                }
                if(fIn != null)
                {
                    fIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        // Item ids 0 to 3 are the values matched in onOptionsItemSelected.
        menu.add(0, 0, 0, "ADDRESS BOOK").setIcon(R.drawable.addressbook);
        menu.add(0, 1, 1, "CONNECT").setIcon(R.drawable.connect);
        menu.add(0, 2, 2, "ABOUT").setIcon(R.drawable.about);
        menu.add(0, 3, 3, "EXIT").setIcon(R.drawable.exit);
        
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
            super.onOptionsItemSelected(item);
        // ADDRESS BOOK and CONNECT take the same paths as the two buttons.
        switch (item.getItemId()) 
        {
            case 0: 
            OpenAddressBook();
            break;
    
            case 1:
            ConnectDVR();
            break;
    
            case 2: 
    			AlertDialog.Builder about = new AlertDialog.Builder(this);
    			about.setMessage(Html.fromHtml("<b> VERSION </b><br>" + "LannoTor V2.0.21 (1FE2F)<br><br>" + "Copyright(C) 2013"));
    			about.setPositiveButton("OK", null);
    			about.show();

            break;
    
            case 3:
            finish();//exit application
            break;
        }
    
        return true;
    }
    	
   /**
    * Blocking native connect; handler treats 0 as success and any other value as an error code.
    */
   public static native int setFromJNI(String ip, int port, String id, String pw);
    
   static {
              // Runs once at class load, so the library is present before either native method is
              // called.
              System.loadLibrary("LannoTor");
           }
   
   /**
    * Native; called from handler after every failed connect.
    */
   public static native void close(); 

}
