package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.Result;
import com.ixririx.ipjh.utils.RequestParams;
import com.ixririx.ipjh.adapter.SecurityGuardAdapter;
import com.ixririx.ipjh.entity.SecurityGuard;
import com.ixririx.ipjh.fragment.Admin.EditSecurityGuardFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The security guards tab of the admin's Security screen (TabSecurityCompanyInfoFragment): the
 * company's guards (GUARD of getSecurityCompany2); a tap loads the guard's record (getSecurityGuard2)
 * and opens EditSecurityGuardFragment with it.
 */
public class SecurityGuardInfoTabFragment extends Fragment {

    private ListView guardsListView;
    private View noGuardsView;
    private String token;
    private final ArrayList<SecurityGuard> guards = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_security_guard_info, container, false);
        guardsListView = view.findViewById(R.id.lv_guards);
        noGuardsView = view.findViewById(R.id.rl_no_guards);
        guardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                new GetSecurityGuard(guards.get(position).getSecurityGuardId()).execute();
            }
        });

        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new GetSecurityGuards().execute();
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return view;
    }

    private class GetSecurityGuards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            guards.clear();
            requestParams.put("sAction", "getSecurityCompany2");
            requestParams.put("sToken", token);
            Result result = new WebService().sendRequest(requestParams);
            JSONArray data = result.isSuccess() && result.getDataObject() != null ? result.getDataObject().optJSONArray("GUARD") : null;
            for (int i = 0; data != null && i < data.length(); i++) {
                guards.add(new SecurityGuard(data.optJSONObject(i)));
            }
            return !guards.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean found) {
            if (!isAdded()) {
                return;
            }
            guardsListView.setVisibility(found ? View.VISIBLE : View.GONE);
            noGuardsView.setVisibility(found ? View.GONE : View.VISIBLE);
            guardsListView.setAdapter(new SecurityGuardAdapter(getActivity(), guards));
        }
    }

    private class GetSecurityGuard extends AsyncTask<Void, Void, SecurityGuard> {
        private final String guardId;

        GetSecurityGuard(String guardId) {
            this.guardId = guardId;
        }

        @Override
        protected SecurityGuard doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getSecurityGuard2");
            requestParams.put("sToken", token);
            requestParams.put("iSecurityGuardId", guardId);
            Result result = new WebService().sendRequest(requestParams);
            return result.isSuccess() && result.getDataObject() != null ? new SecurityGuard(guardId, result.getDataObject()) : null;
        }

        @Override
        protected void onPostExecute(SecurityGuard guard) {
            if (guard == null || !isAdded()) {
                return;
            }
            Fragment fragment = new EditSecurityGuardFragment();
            Bundle args = new Bundle();
            args.putSerializable("securityGuardObj", guard);
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment).addToBackStack("SecurityGuardInfoTabFragment").commit();
        }
    }
}
