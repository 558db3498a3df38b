/*
 * Reacts to a tap on the apply-policies control in one of two ways: it starts the policy flow
 * through the UiManager singleton, or, for a cross-profile policy source, it shows a short toast
 * instead.
 */
package kpu.ui;

import android.view.View;
import android.widget.Toast;

import app.common.AppLog;
import app.kpu.storage.KpuPreferences;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Listener that starts applying the latest policies, unless they come from a cross-profile source.
 */
public class ApplyPoliciesClickListener implements View.OnClickListener
{
    public final KPUStartActivity activity;

    public ApplyPoliciesClickListener( KPUStartActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View v )
    {
        AppLog.info( "KPUStartActivity", "onClick: Apply latest policies" );
        // Any source other than cross-profile starts the flow, but startFlow still ignores the
        // request while the current state is not idle.
        if ( KpuPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE )
        {
            UiManager.getInstance().startFlow();
        }
        else
        {
            AppLog.info( "KPUStartActivity", "Apply the policies from cross-profile source" );
            Toast.makeText( activity.getApplicationContext(),
                    "Please apply policies from the original source", Toast.LENGTH_SHORT ).show();
        }
    }
}
