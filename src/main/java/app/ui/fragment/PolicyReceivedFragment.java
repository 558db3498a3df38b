package app.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AppLog;
import app.kpu.storage.KpuPreferences;

import com.samsung.android.knox.kpu.demo.R;

/**
 * Shows the stored policy text in one TextView. A boolean argument read when the view is created
 * decides whether the current policy or the cross-profile policy from KpuPreferences is shown. The
 * text is read only at that point, so later changes to the stored policy appear only after the
 * view is created again.
 */
public class PolicyReceivedFragment extends Fragment {
    public static final int DEFAULT_FLAG = 0;

    public TextView mPolicyDetailView;
    public boolean isCrossProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("PolicyReceivedFragment", "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug("PolicyReceivedFragment", "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("PolicyReceivedFragment", "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_received_policy, container, false);
        mPolicyDetailView = view.findViewById(R.id.policy_detail);
        // Needs an arguments bundle set before the fragment is shown. If the key is absent,
        // getBoolean returns false and the current policy is shown.
        isCrossProfile = getArguments().getBoolean("isCrossProfileKey");
        if (!isCrossProfile) {
            mPolicyDetailView.setText(KpuPreferences.getInstance().getCurrentPolicy());
        } else {
            mPolicyDetailView.setText(KpuPreferences.getInstance().getCrossProfilePolicy());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        AppLog.info("PolicyReceivedFragment", "@onDestroy");
        super.onDestroy();
    }

}
