/*
 * Shows seven tank-level spinners, fills them from the level data that arrives through the command
 * listener, and sends back any levels the user changed before the screen closes. onResume
 * registers mListener and then requests the current levels. updateTankAdj unpacks the reply into
 * mnSelected and the spinner positions. A key press starts the exit flow: if any spinner differs
 * from mnSelected, a save dialog either posts runSetting, which sends each changed level, or
 * discards the edits. Both paths end in toFinish.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.SysgptSetup;
import com.elsalia.listener.MainSysgptCommandListener;

public class ADCActivity extends BaseActivity
{
    private Spinner []maSpinner;
    /**
     * Holds the last levels reported for each spinner, index-aligned with spinnId, so that edits
     * can be found by comparing against the current spinner positions.
     */
    private int []mnSelected;

    /**
     * The position in this list is the value sent and received, not the label. The eleven entries
     * give positions 0 to 10, which matches the clamp to 10 in updateTankAdj.
     */
    private String []spinnItem =  {"0K", "25K", "50K","75K", "100K","125K","150K","185K","200K","225K","250K"};
    /**
     * This order fixes each spinner's index 0 to 6, which is also its nibble slot in the reply
     * data and its id in AdjustTankLevel.
     */
    private int []spinnId = {R.id.spinnFresh1, R.id.spinnFresh2, R.id.spinnBlack1, R.id.spinnBlack2,
            R.id.spinnGray1, R.id.spinnGray2, R.id.spinnGray3};
    protected ProgressDialog mProgSetting;
    private int mExitCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adc);
        Spinner mSpinner;
        maSpinner = new Spinner[spinnId.length];
        mnSelected = new int[spinnId.length];
        for(int i = 0; i < spinnId.length; i++)
        {
            mSpinner = (Spinner)findViewById(spinnId[i]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.adc_spinner, spinnItem);
            adapter.setDropDownViewResource(R.layout.adc_spinner);
            // Replaces the layout id with the index i, so runSetting can read the tank index back
            // from getId(). After this the R.id values no longer find these spinners.
            mSpinner.setId(i);
            mSpinner.setAdapter(adapter);
            maSpinner[i] = mSpinner;
            maSpinner[i].setId(i);
        }
    }

    /* (non-Javadoc)
     * @see com.elsalia.dc.BaseActivity#onResume()
     */
    @Override
    public synchronized void onResume()
    {
        super.onResume();

        SysgptCommand command = SysgptCommand.getInstance();
        // The listener is registered before the query so that mListener is already in place for
        // the response.
        command.setListener(mListener);

        getADCState();

        // On hardware version 2 the second fresh row is only hidden. Its spinner still takes part
        // in the change check and in sending.
        if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
        {
            LinearLayout mlayout = (LinearLayout)findViewById(R.id.layoutFresh2);
            mlayout.setVisibility(View.GONE);
        }
    }

    private void getADCState()
    {
        SysgptCommand command = SysgptCommand.getInstance();
        command.QueryTankLevel();
    }

    private class ADCCommandListener extends MainSysgptCommandListener
    {
        @Override
        public void updateTankAdj(byte []byData)
        {
            // Each byte packs two 4-bit tank levels (low nibble first)
            mnSelected[0] = byData[4] & 0x0F;
            // Example: byData[4] = 0x3A gives mnSelected[0] = 10 and mnSelected[1] = 3. The & 0x0F
            // undoes sign extension from >>, so 0xF2 still yields 15 here.
            mnSelected[1] = (byData[4] >> 4) & 0x0F;
            mnSelected[2] = byData[5] & 0x0F;
            mnSelected[3] = (byData[5] >> 4) & 0x0F;
            mnSelected[4] = byData[6] & 0x0F;
            mnSelected[5] = (byData[6] >> 4) & 0x0F;
            mnSelected[6] = byData[7] & 0x0F;
            for(int i = 0; i < spinnId.length; i++)
            {
                // Any nibble from 11 to 15 is clamped to 10, the last spinner position, so
                // setSelection stays in range.
                if(mnSelected[i] > 10)
                {
                    mnSelected[i] = 10;
                }
                maSpinner[i].setSelection(mnSelected[i]);
            }
        }
    };
    /**
     * This is initialized during construction, so it already exists when onResume registers it.
     */
    private ADCCommandListener mListener = new ADCCommandListener();

    /**
     * The Handler is created on the thread that constructs the activity, so runSetting later runs
     * on that same thread.
     */
    private Handler mHandler = new Handler();
    private boolean mbProg = false;
    /**
     * Sends only the spinners whose position differs from the last reported level, then closes the
     * progress dialog and leaves the screen.
     */
    private final Runnable runSetting = new Runnable()
    {
        public void run()
        {
            int nPosinition;
            for(int i = 0; i < spinnId.length; i++)
            {
                nPosinition = maSpinner[i].getSelectedItemPosition();
                if(mnSelected[i] != nPosinition)
                {
                    SysgptCommand command = SysgptCommand.getInstance();
                    int nID = maSpinner[i].getId();
                    command.AdjustTankLevel(nID, nPosinition);
                }
            }
            mProgSetting.dismiss();
            toFinish();
        };
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = true;

        // While mbProg is true, further presses of these keys go to super instead of starting the
        // exit flow again.
        if(keyCode == KeyEvent.KEYCODE_BUTTON_1 && mbProg == false)
        {
            // An exit code of 1 makes toFinish return to MainActivity. An exit code of 2 only
            // finishes.
            mExitCode = 1;
            updateADCSetting();
        }
        else if(keyCode == KeyEvent.KEYCODE_BUTTON_2 && mbProg == false)
        {
            mExitCode = 2;
            updateADCSetting();
        }
        else
            bRet = super.onKeyDown(keyCode, event);

        return bRet;
    }

    private void updateADCSetting()
    {
        mbProg = true;
        boolean bChange = isADCChange();
        if(bChange)
        {
            final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);

            Button btnOK = (Button)dialogBase.findViewById(R.id.btnSaveOK);
            Button btnCancel = (Button)dialogBase.findViewById(R.id.btnSaveCancel);

            btnOK.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialogBase.dismiss();
                    mProgSetting = ProgressDialog.show(mAct, "Setting", "Setting ADC to BCM...");
                    mProgSetting.show();
                    // Posting with a delay lets the progress dialog appear before runSetting sends
                    // the commands.
                    mHandler.postDelayed(runSetting, 300);
                }
            });

            btnCancel.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialogBase.dismiss();
                    // Cancel leaves the screen without sending anything, so the edits are dropped.
                    toFinish();
                }
            });
            dialogBase.show();
        }
        else
            toFinish();
    }

    /**
     * Returns true on the first spinner whose position differs from mnSelected. If no levels have
     * arrived yet, mnSelected is all zeros, so any non-zero selection counts as a change.
     */
    private boolean isADCChange()
    {
        boolean bRet = false;
        int nPosinition;
        for(int i = 0; i < spinnId.length; i++)
        {
            nPosinition = maSpinner[i].getSelectedItemPosition();
            if(mnSelected[i] != nPosinition)
            {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    private void toFinish()
    {
        finish();
        // Called right after finish() so the activity closes without a transition animation.
        overridePendingTransition(0, 0);

        if(mExitCode == 1)
        {
            Intent newAct = new Intent();
            newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newAct.setClass(mAct, MainActivity.class);
            newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mAct.startActivity(newAct);
        }
    }
}
