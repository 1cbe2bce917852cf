/*
 * Lets the user view and change over-current levels for nine outputs through spinners. onResume
 * registers a listener and queries the current levels, and the reply fills mnSelected and sets
 * each spinner's selection. BUTTON_1 or BUTTON_2 compares spinner positions with mnSelected. If any
 * differ, a save dialog appears, and on OK a delayed runnable sends only the changed levels, then
 * finishes. A level maps to a spinner index as value minus one, with 255 standing for the final
 * "OFF" entry.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.SysgptSetup;
import com.elsalia.listener.MainSysgptCommandListener;

public class OverCurrentActivity extends BaseActivity {
    /**
     * Options for the first two spinners; index 15 is "OFF", reached from level values 16 and
     * above.
     */
    private String[] spinnItem1 = new String[] { "1A", "2A", "3A", "4A", "5A", "6A", "7A", "8A",
                                        "9A", "10A", "11A", "12A", "13A", "14A", "15A", "OFF"};
    /**
     * Options for the other seven spinners; index 40 is "OFF".
     */
    private String[] spinnItem2 = new String[] { "1A", "2A", "3A", "4A", "5A", "6A", "7A", "8A",
                                        "9A", "10A", "11A", "12A", "13A", "14A", "15A", "16A", "17A", "18A",
                                        "19A", "20A", "21A", "22A", "23A", "24A", "25A", "26A", "27A", "28A",
                                        "29A", "30A", "31A", "32A", "33A", "34A", "35A", "36A", "37A", "38A",
                                        "39A", "40A", "OFF"};
    /**
     * The order here fixes the spinner index i used everywhere else, including the reply byte 4 +
     * i that fills that spinner's level.
     */
    private int spinnId[] = new int[] {R.id.spinnAwning1, R.id.spinnAwning2, R.id.spinnRJ,
                                       R.id.spinnHitch, R.id.spinnSlide1, R.id.spinnSlide2,
                                       R.id.spinnSlide3, R.id.spinnSlide4, R.id.spinnSlide5,};
    private Spinner maSpinner[];
    private int mExitCode = 0;
    private Handler mHandler = new Handler();
    protected ProgressDialog mProgSetting;
    private boolean mbProg = false;
    /**
     * Levels last reported by the device, by spinner index; null until the first reply arrives,
     * and read by both the change check and the send loop.
     */
    private int mnSelected[];
    /**
     * Runs on the handler's thread 300 ms after the save is confirmed, sending one adjust command
     * for each spinner whose position differs from its reported level, then closes the progress
     * dialog and leaves.
     */
    private final Runnable runSetting = new Runnable() {
        public void run() {
            for (int i = 0; i < spinnId.length; i++) {
                int nPosinition = maSpinner[i].getSelectedItemPosition();
                if (ValueToIndex(mnSelected[i]) != nPosinition) {
                    SysgptCommand command = SysgptCommand.getInstance();
                    // This id is the spinner index set in onCreate, not the layout id.
                    int nID = maSpinner[i].getId();
                    // For example, spinner 0 at position 4 sends 5, and at position 15 sends 255.
                    command.AdjustOverCurrentLevel(nID, IndexToValue(i, nPosinition));
                }
            }
            mProgSetting.dismiss();
            toFinish();
        }
    };
    private OverCurrentCommandListener mListener = new OverCurrentCommandListener();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overcurrent);
        maSpinner = new Spinner[spinnId.length];
        for (int i = 0; i < spinnId.length; i++) {
            Spinner spinner = (Spinner) findViewById(spinnId[i]);
            ArrayAdapter<String> adapter;
            if (i<2) adapter = new ArrayAdapter<String>(this, R.layout.adc_spinner, spinnItem1);
            else     adapter = new ArrayAdapter<String>(this, R.layout.adc_spinner, spinnItem2);
            adapter.setDropDownViewResource(R.layout.adc_spinner);
            // Replaces the layout id with the index i; runSetting later reads it back as the id
            // passed to AdjustOverCurrentLevel.
            spinner.setId(i);
            spinner.setAdapter(adapter);
            maSpinner[i] = spinner;
        }
    }
    @Override
    public synchronized void onResume() {
        super.onResume();
        SysgptCommand command = SysgptCommand.getInstance();
        // Registering again on each resume makes this screen the receiver of replies after another
        // screen has set its own listener.
        command.setListener(mListener);
        getOverCurrent();
        // On hardware version 2 the awning, hitch and rear jack rows are hidden, but their
        // spinners stay in every loop.
        if (SysgptSetup.getHWVersion()==SysgptSetup.VERSION_JRVCS105)
            hideOther();
    }
    private void hideOther() {
        int hideId[] = new int[] {
                R.id.layoutAwning1, R.id.layoutAwning2, R.id.layoutHitch, R.id.layoutRearJack,
        };
        for (int i = 0; i < hideId.length; i++) {
            LinearLayout layout = (LinearLayout) findViewById(hideId[i]);
            layout.setVisibility(View.GONE);
        }
    }
    private void getOverCurrent() {
        SysgptCommand command = SysgptCommand.getInstance();
        command.setListener(mListener);
        command.QueryOverCurrentLevel();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // mbProg blocks a second save flow once one has begun; it is never cleared, because every
        // path of that flow ends in finish.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_1 && mbProg == false) {
            // Exit code 1 makes toFinish also bring MainActivity forward, while code 2 only
            // finishes.
            mExitCode = 1;
            updateOverCurrentSetting();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_2 && mbProg == false) {
            mExitCode = 2;
            updateOverCurrentSetting();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    private void updateOverCurrentSetting() {
        mbProg = true;
        // With no change the screen closes without asking.
        boolean bChange = isOverCurrentchange();
        if (bChange) {
            final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);
            Button btnOK = (Button) dialogBase.findViewById(R.id.btnSaveOK);
            Button btnCancel = (Button) dialogBase.findViewById(R.id.btnSaveCancel);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBase.dismiss();
                    mProgSetting = ProgressDialog.show(mAct, "Setting", "Setting Overcurrent to BCM...");
                    mProgSetting.show();
                    // The delay lets the progress dialog show before the send loop runs on the
                    // same handler.
                    mHandler.postDelayed(runSetting, 300);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBase.dismiss();
                    toFinish();
                }
            });
            dialogBase.show();
        } else {
            toFinish();
        }
    }
    private boolean isOverCurrentchange() {
        // Before the first reply there is no level to compare with, so nothing counts as changed.
        if (mnSelected == null)
            return false;
        for (int i = 0; i < spinnId.length; i++) {
            int nPosinition = maSpinner[i].getSelectedItemPosition();
            if (ValueToIndex(mnSelected[i]) != nPosinition) {
                return true;
            }
        }
        return false;
    }
    private void toFinish(){
        finish();
        if (mExitCode == 1) {
            Intent newAct = new Intent();
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are removed, rather than a new copy being stacked.
            newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newAct.setClass(mAct, MainActivity.class);
            mAct.startActivity(newAct);
        }
    }
    /**
     * Maps a level to a spinner index: 5 becomes 4 ("5A"), clamped 16 becomes 15 and clamped 41
     * becomes 40 ("OFF"), and any negative value becomes 0.
     */
    private int ValueToIndex(int nValue) {
        return (nValue < 0 ? 0 : nValue - 1);
    }
    // The last spinner entry ("OFF") is sent as 255
    private int IndexToValue(int nID, int nIndex) {
        // Inverse of ValueToIndex, so index 3 becomes 4; the index-40 test also covers the short
        // lists, which never reach it.
        return (((nID < 2 && nIndex == 15) || nIndex == 40) ? 255 : nIndex + 1);
    }

    /**
     * Receives replies through the shared SysgptCommand instance; only the level reply is handled
     * here.
     */
    private class OverCurrentCommandListener extends MainSysgptCommandListener {
        @Override
        public void updateOverCurrentState(byte[] byData) {
            mnSelected = new int[spinnId.length];
            // Java bytes are signed, so raw values above 127 arrive negative.
            mnSelected[0] = byData[4];
            mnSelected[1] = byData[5];
            mnSelected[2] = byData[6];
            mnSelected[3] = byData[7];
            mnSelected[4] = byData[8];
            mnSelected[5] = byData[9];
            mnSelected[6] = byData[10];
            mnSelected[7] = byData[11];
            mnSelected[8] = byData[12];

            // A byte of 0xFF reads as -1
            for (int i = 0; i < mnSelected.length; i++) {
                if (mnSelected[i] == -1) {
                    mnSelected[i] = 255;
                }
            }
            // Clamping sends 255 and any other out-of-range level to the "OFF" slot: 255 becomes
            // 16 (index 15) for the first two spinners and 41 (index 40) for the rest.
            for (int i = 0; i < spinnId.length; i++) {
                if (i < 2) {
                    mnSelected[i] = Math.min(mnSelected[i], 16);
                } else {
                    mnSelected[i] = Math.min(mnSelected[i], 41);
                }
                maSpinner[i].setId(i);
                // Storing the clamped value keeps ValueToIndex(mnSelected[i]) equal to this
                // selection, so spinners the user leaves alone never count as changed.
                maSpinner[i].setSelection(ValueToIndex(mnSelected[i]));
            }
        }
    };
}
