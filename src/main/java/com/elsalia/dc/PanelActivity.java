/*
 * Base for screens with a control panel; it passes generator and water state to a shared static
 * ControlPanel when one is set.
 */
package com.elsalia.dc;

import com.elsalia.bt.DCControl;
import com.elsalia.function.ControlPanel;

public class PanelActivity extends BaseActivity {
    protected static ControlPanel sPanel;
    public void generatorStateChange(boolean bStart) {
        // Resets the last command state to 0 even when no panel is set.
        DCControl.sLastCommandState = 0;
        if (sPanel != null)
            sPanel.generatorStateChange(bStart);
    }
    public void updateWaterState(int nHaterType) {
        if (sPanel != null)
            sPanel.updateWaterState(nHaterType);
    }
    public void updateLightItem() {
    }
}
