/*
 * Backs the drag-sort setup list of functions. setFunction copies in only the entries marked for
 * setup, and getView shows each one's name, a FunctionButton built from its id, type and state,
 * and a drag hint when the item is in edit mode. The modify button opens a dialog to rename the
 * function. drop, called by DragSortListView, moves an item both in this list and in the setting
 * list from SysgptSetup, then tells SetupActivity the settings changed. The context must be a
 * SetupActivity, since the rename and drop paths cast it to one.
 */
package com.elsalia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.elsalia.dc.SetupActivity;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.ui.FunctionButton;

import java.util.ArrayList;

/**
 * SETTINGS FUNCTIONS LISTVIEW Adapter
 * 
 */
public class SetupAdapter extends BaseAdapter implements DragSortListView.DropListener {
	/**
	 * The filtered list of setup functions; setFunction must be called before the list asks for
	 * its count.
	 */
	private ArrayList<Function> mlstFunction;//Function list
	private LayoutInflater mInflator; //Class representing a static layout file resources and object or view
	/**
	 * Reference to this adapter, used from the anonymous listeners to call notifyDataSetChanged.
	 */
	private SetupAdapter mThis; //The current object 
	private Context mContext; //Contexts

	public SetupAdapter(Activity act) {
		mContext = act;
		mInflator = act.getLayoutInflater();
		mThis = this;
	}

	/**
	 * FUNCTIONS set list
	 * 
	 * @param lstFunction
	 */
	public void setFunction(ArrayList<Function> lstFunction) {
		// A new list is built on each call, so earlier filtering is discarded. The Function
		// objects are shared with the caller's list, so changes to their edit flag or name show
		// there too.
		mlstFunction = new ArrayList<Function>();
		for (int i = 0; i < lstFunction.size(); i++) {
			Function fun = lstFunction.get(i);
			if (fun.isSetup() == true) {
				mlstFunction.add(fun);
			}
		}

	}

	/**
	 * Whether a function is hidden
	 * @param nID component of the index
	 * @return always false
	 */
	public boolean isNotDisplayFunction(int nID) {
		return false;
	}
	/**
	 *Return the number of functions
	 */
	public int getCount() {
		return mlstFunction.size();
	}
	/**
	 * judge all items is enable
	 * @return false
	 */
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}
	/**
	 * An item can be selected only while it is in edit mode
	 * 
	 * @param nPosition position
	 */
	public boolean isEnabled(int nPosition) {
		// Only items in edit mode can be selected or clicked.
		return mlstFunction.get(nPosition).isEdit();
	}

	public Object getItem(int position) {
		return mlstFunction.get(dataPosition(position));
	}

	public long getItemId(int position) {
		// The id is the position, so an item's id changes when it is dragged.
		return position;
	}

	/**
	 * Maps a list position to a data position
	 */
	private int dataPosition(int nPosition) {
		// Identity mapping: list and data positions are the same, and every lookup passes through
		// here unchanged.
		return nPosition;
	}

	/**
	 * Toggles edit mode of the item at the given position
	 * @param Position
	 */
	public void setFunctionNameEditPosition(int Position) {
		Function fun = mlstFunction.get(dataPosition(Position));
		// Flips the item's edit flag and refreshes, so the drag hint and the name field follow the
		// new mode.
		fun.setEdit(!fun.isEdit());
		mThis.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		//ViewHolder
		ViewHolder viewHolder;
		// Getting a component (Investing, safety, lighting and other functions)
		Function fun = mlstFunction.get(dataPosition(position));

		// General ListView optimization method,
		// Getting a control position in convertView and saved in viewHolder cache the viewHolder values
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflator.inflate(com.elsalia.dc.R.layout.list_setup_function, null);
			viewHolder = new ViewHolder();
			//modify button
			viewHolder.btnModify = (Button) convertView.findViewById(com.elsalia.dc.R.id.btnmodifyname);
			//Functional names
			viewHolder.txtName = (EditText) convertView.findViewById(com.elsalia.dc.R.id.txtfunctionname);
			//FunctionButton
			viewHolder.btnFun = (FunctionButton) convertView.findViewById(com.elsalia.dc.R.id.btnfunction);
			viewHolder.txtDragMe = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtDragMe);
			//Cache the holder in the view
			convertView.setTag(viewHolder);
		}

		// Show the drag hint only for items in edit mode
		int nVisibility = fun.isEdit() ? View.VISIBLE : View.INVISIBLE;
		// INVISIBLE rather than GONE keeps the hint's space, so rows keep the same layout in both
		// modes.
		viewHolder.txtDragMe.setVisibility(nVisibility);

		viewHolder.txtName.setText(fun.getName());
		// The name field can be edited only in edit mode.
		viewHolder.txtName.setEnabled(fun.isEdit());
		viewHolder.btnModify.setBackgroundColor(Color.TRANSPARENT);
		
		// Type 8 names show only the part before the "1Aa1" marker
		if(fun.getType()==Function.FUN_TYPE_ALARM){
			String strName=fun.getName();
			// For example, a name "Awning1Aa1x" shows as "Awning"; names without the marker are
			// shown whole.
			int nEndIndex=strName.indexOf("1Aa1");
			if(nEndIndex!=-1){
				strName=strName.substring(0, nEndIndex);
				viewHolder.txtName.setText(strName);
			}
		}
		
		// The FunctionButton gets the function's id, type and state so it can draw itself.
		viewHolder.btnFun.setIndex(fun.getID());
		viewHolder.btnFun.setType(fun.getType());
		// Set the function button state
		viewHolder.btnFun.setState(fun.getState());

		// Modify the event handling the button
		viewHolder.btnModify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The function is looked up again at click time, using the position captured when
				// this row was bound.
				Function fun = mlstFunction.get(dataPosition(position));
				runModifyProcess(fun);
			}
		});

		return convertView;
	}

	/**
	 * Displays the specified interface Dialog
	 * @param bkResId,resource file
	 * @return customDialog
	 */
	private Dialog showCustomDialog(int bkResId) {
		//new objects Dialog
		Dialog customDialog = new Dialog (mContext);
		// Window flags and features are set before setContentView, because requestFeature must
		// come before content is added.
		Window window=customDialog.getWindow();
		//Blur behind the dialog
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		//dialog Gravity
		window.setGravity(Gravity.CENTER);
		//Set the background color
		window.setBackgroundDrawable(new ColorDrawable());
		//Hide the title bar
		window.requestFeature(Window.FEATURE_NO_TITLE);
		View verifyView = LayoutInflater.from(mContext).inflate(bkResId,null);
		customDialog.setContentView(verifyView);
		// Not cancelable, so the back key does not dismiss it; only OK or Cancel close it.
		customDialog.setCancelable(false);
		return customDialog;
	}

	/**
	 * A dialog box pops up, and displays the configuration file name, modify the END response
	 * @param fun
	 */
	private void runModifyProcess(Function fun) {
		//showCustomDialog Dialog to modify the configuration file name
		final Dialog dialogBase = showCustomDialog(com.elsalia.dc.R.layout.dialog_modify_config_name);
		//OK and Cancel buttons of the dialog, as well as the name field
		final Button btnOK = (Button) dialogBase.findViewById(com.elsalia.dc.R.id.btnOK);
		Button btnCancel = (Button) dialogBase.findViewById(com.elsalia.dc.R.id.btnCancel);
		final EditText etConfigName = (EditText) dialogBase.findViewById(com.elsalia.dc.R.id.etConfigName);

		// Set the file name field and select all on focus
		etConfigName.setText(fun.getName());
		// Selecting all on focus lets typing replace the whole old name.
		etConfigName.setSelectAllOnFocus(true);

		// Update the status of the Activity setting edit
		SetupActivity act = (SetupActivity) mContext;
		//Set the modified state
		act.setItemEdit(etConfigName);
		
		// Confirm the modification Button Click Event
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty name makes OK do nothing and leaves the dialog open; whitespace-only
				// names are accepted.
				if (!etConfigName.getText().toString().equals("")) {
					// This renames the shared Function object, so any other list holding it sees
					// the new name.
					fun.setName(etConfigName.getText().toString());
					//Soft keyboard is hidden
					hideKeyboard(etConfigName);
					mThis.notifyDataSetChanged();
					// Update the status of the Activity setting edit
					SetupActivity act = (SetupActivity) mContext;
					//Set the modified state
					act.setItemEdit(null);
					//Settings have changed
					act.OnFunctionSettingChange();
					//Disabling Pop-ups
					dialogBase.dismiss();
				}
			}
		});

		// Cancel the modification of the Button Click Event
		btnCancel.setOnClickListener(new View.OnClickListener() {
			// Cancel leaves the name unchanged and, unlike OK, does not reset SetupActivity's
			// edited item.
			public void onClick(View v) {
				//Disabling Pop-ups
				dialogBase.dismiss();
			}
		});

		// Pop-up Dialog
		dialogBase.show();
	}

	/**
	 * Hides the soft keyboard
	 * @param editText
	 */
	private void hideKeyboard(EditText editText) {
		//Defined input_method_service class 
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 requests no special hide behaviour.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Moves an item
	 * @param from Initial position
	 * @param to   Endpoint location
	 */
	public void drop(int from, int to) {
		// The move happens only when the drop target is in edit mode and the positions differ;
		// otherwise nothing changes.
		Function funTo = mlstFunction.get(dataPosition(to));
		//If you move the list is set to edit
		if (funTo.isEdit() == true && from != to) {
			//Initial settings state
			Function funstart = mlstFunction.get(dataPosition(from));
			//To remove from the location
			mlstFunction.remove(dataPosition(from));
			//Add the target location
			mlstFunction.add(dataPosition(to), funstart);
			// The same move is then mirrored in SysgptSetup's setting list by shifting the item
			// the same distance from its index there. Example: a drop from 4 to 1 gives an offset
			// of 3, so an item at index 7 in the settings moves to index 4.
			mThis.notifyDataSetChanged();
			//The original number of offsets
			int nOffset = dataPosition(from) - dataPosition(to);
			//Get the existing settings
			ArrayList<Function> arySetting = SysgptSetup.getCurrentFunctionSetting();
			//To obtain the current origin of position
			int nStart = SysgptSetup.getFunctionIndex(funstart.getID());
			//To remove from the location
			arySetting.remove(nStart);
			//Add the target location
			arySetting.add(nStart - nOffset, funstart);
			//Change Settings State
			SetupActivity act = (SetupActivity) mContext;
			// Tells the activity that the function settings changed.
			act.OnFunctionSettingChange();
		}
	}

	/**
	 * Rendering pattern
	 */
	static class ViewHolder {
		Button btnModify;
		EditText txtName;
		TextView txtDragMe;
		FunctionButton btnFun;
	}

}
