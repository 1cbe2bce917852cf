/*
 * Builds an admin menu whose buttons lead to further actions. The ADC and power buttons open
 * ADCActivity and BatteryActivity, but only while DCControl reports the BCM connected. The
 * hour-meter button opens a dialog that either sends a typed hour-meter value or sends a reset
 * command through SysgptCommand. The calibrator button launches another installed app by package
 * name. On hardware version 2 the generator hour-meter row is hidden.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elsalia.bt.DCControl;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.SysgptSetup;

public class AdminActivity extends BaseActivity
{
    private Button btnADC;
    private Button mbtnPower;
    private Button mbtnClearHourMeters;
    private Button mbtnCalibrator;
    private EditText medtMeter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin);

        // Hiding this row is the only difference between hardware versions on this screen. The
        // button inside it is still found and wired below.
        if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
        {
            LinearLayout layoutGeneratorHM = (LinearLayout)findViewById(R.id.layoutGeneratorHM);
            layoutGeneratorHM.setVisibility(View.GONE);
        }

        btnADC = (Button)findViewById(R.id.btnADC);
        mbtnPower = (Button)findViewById(R.id.btnPower);
        mbtnClearHourMeters = (Button)findViewById(R.id.btnClearHourMeters);
        mbtnCalibrator = (Button)findViewById(R.id.btnCalibrator);

        btnADC.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DCControl dc = DCControl.getInstance();
                // If the BCM is not connected the click does nothing and gives no feedback.
                if (dc.isBCMConnected())
                {
                    Intent newAct = new Intent();
                    newAct.setClass(AdminActivity.this, ADCActivity.class);
                    startActivity(newAct);
                }
            }
        });

        mbtnPower.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DCControl dc = DCControl.getInstance();
                if (dc.isBCMConnected())
                {
                    Intent newAct = new Intent();
                    newAct.setClass(AdminActivity.this, BatteryActivity.class);
                    startActivity(newAct);
                }
            }
        });


        mbtnClearHourMeters.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DCControl dc = DCControl.getInstance();
                // The dialog is shown only while connected. The connection is not checked again
                // when OK or Clear is pressed later.
                if (dc.isBCMConnected())
                {
                    final Dialog dialogBase = showCustomDialog(R.layout.dialog_sethourmeter);

                    Button btnOK = (Button)dialogBase.findViewById(R.id.btnSaveOK);
                    Button btnCancel = (Button)dialogBase.findViewById(R.id.btnSaveCancel);
                    Button btnClear = (Button)dialogBase.findViewById(R.id.btnClear);
                    // medtMeter is reassigned each time the dialog opens, so the OK listener reads
                    // the field of the most recent dialog.
                    medtMeter = (EditText)dialogBase.findViewById(R.id.edtHourMeters);

                    btnOK.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String strMeter = medtMeter.getText().toString();
                            try
                            {
                                // An empty or non-numeric entry makes parseFloat throw. The catch
                                // below only prints the trace, and the dialog stays open so the
                                // user can correct the value.
                                float nMeter = Float.parseFloat(strMeter);
                                SysgptCommand command = SysgptCommand.getInstance();
                                // The command and the toast run only after a successful parse. The
                                // dialog closes last, and only on success.
                                command.setHourMeter(nMeter);
                                Toast.makeText(mAct, "Set Generator Hour Meters", Toast.LENGTH_LONG).show();
                                dialogBase.dismiss();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });

                    btnClear.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            SysgptCommand command = SysgptCommand.getInstance();
                            // The byte argument 1 is the value this screen passes to Reset for the
                            // hour-meter clear.
                            command.Reset((byte)1);
                            Toast.makeText(mAct, "Clear Generator Hour Meters", Toast.LENGTH_LONG).show();
                            dialogBase.dismiss();
                        }
                    });

                    btnCancel.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialogBase.dismiss();
                        }
                    });
                    dialogBase.show();
                }
            }
        });

        mbtnCalibrator.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sPkgName = "org.openaos.tscalibrator";
                // Returns null when the package named in sPkgName is not installed or has no
                // launchable activity. In that case the click does nothing.
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(sPkgName);
                if (LaunchIntent != null)
                {
                    // This flag starts the app in its own task rather than on this activity's back
                    // stack.
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(LaunchIntent);
                }
            }
        });
    }
}
