/*
 * Replaces a crash with an error dialog that lets the user either wipe stored settings or just
 * quit. The handler keeps the activity it is built with. On an uncaught exception it logs the
 * throwable and starts a new thread that prepares its own looper, builds and shows the dialog,
 * and then loops so the dialog's clicks are handled on that thread. Both buttons dismiss the
 * dialog and end the process with System.exit(0). The clear button first empties five named
 * preference files and the default preferences.
 */
package com.elsalia.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.elsalia.dc.R;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	private final Activity mContext;
	public ExceptionHandler(Activity context)
	{
		mContext = context;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) 
	{
	    Log.e("ExceptionHandler", "Uncaught exception in thread " + thread.getName(), exception);
	    // The dialog runs on a fresh thread with its own looper rather than on the thread that
	    // threw.
	    new Thread() 
	    {
	      @Override
	      public void run() 
	      {
	        Looper.prepare();
	        final Dialog dialogBase = showCustomDialog(R.layout.dialog_error) ;
	        Button btnClear = (Button)dialogBase.findViewById(R.id.btnClear);
	        Button btnClose = (Button)dialogBase.findViewById(R.id.btnClose);
	        btnClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogBase.dismiss();
					ClearAllData();
					System.exit(0);
				}
			});
	        
	        btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogBase.dismiss();
					System.exit(0);		
				}
			});
	           
	        dialogBase.show();
	        // Blocks this thread to process dialog events until System.exit ends the process.
	        Looper.loop();
	      }
	    }.start();
	}
	
	/**
	 * Builds a dialog with no title that cannot be cancelled, so the back key cannot close it and
	 * only its buttons end the crash screen; requestFeature is called before setContentView, as
	 * Android requires.
	 */
	private Dialog showCustomDialog(int bkResId) 
	{        
        Dialog customDialog;        
        customDialog = new Dialog(mContext);

        Window window = customDialog.getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);        

        window.setGravity(Gravity.CENTER);          

        window.setBackgroundDrawable(new ColorDrawable());
 
        window.requestFeature(Window.FEATURE_NO_TITLE); 

        LayoutInflater factory = LayoutInflater.from(mContext);

        View verifyView = factory.inflate(bkResId, null);

        customDialog.setContentView(verifyView);

        customDialog.setCancelable(false);       

        return customDialog;
    }
	/**
	 * commit writes synchronously, so the cleared data is saved before System.exit runs.
	 */
	private void ClearAllData()
	{
        ClearItemData("FunctionSettingFile");
        ClearItemData("FunctionFloorPlan");
        ClearItemData("FloorPlanSetting");
        ClearItemData("DCSetting");
        ClearItemData("LOGFILE");
        
	    SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(mContext);
	    SharedPreferences.Editor editor = defaultSP.edit();
	    editor.clear();
	    editor.commit();
	}
	
	private void ClearItemData(String strItem)
	{
        SharedPreferences settings = mContext.getSharedPreferences(strItem, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
	}
}
