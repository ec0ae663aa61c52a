package com.ixririx.ipjh.fragment.Residence;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One favourite visitor, read only, opened from the favourites list and after an edit with the
 * argument "favId"; its edit button opens FavouriteVisitorDetailEditFragment with the visitor's
 * values.
 */
public class FavouriteVisitorDetailFragment extends Fragment {

    private String token;
    private String favId;
    private JSONObject personal = new JSONObject();
    private JSONObject vehicle = new JSONObject();
    private TextView textName, textMobile, textEmail, textIdentity, textVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        token = sessionManager.getUserDetails().get("token");
        favId = getArguments().getString("favId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourite_visitor_detail, container, false);
        textName = v.findViewById(R.id.textFavouriteName);
        textMobile = v.findViewById(R.id.textFavouriteMobile);
        textEmail = v.findViewById(R.id.textFavouriteEmail);
        textIdentity = v.findViewById(R.id.textFavouriteIdentity);
        textVehicle = v.findViewById(R.id.textFavouriteVehicle);
        Button buttonEdit = v.findViewById(R.id.buttonFavouriteEdit);
        buttonEdit.setOnClickListener(view -> openEdit());
        new GetFavouriteTask().execute();
        return v;
    }

    private void openEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("favId", favId);
        bundle.putString("visitType", "FAVOURITE");
        bundle.putString("name", personal.optString("name"));
        bundle.putString("email", personal.optString("email"));
        bundle.putString("mobile", personal.optString("mobile"));
        bundle.putString("idType", personal.optString("identityType"));
        bundle.putString("idNo", personal.optString("identityNo"));
        bundle.putString("nationality", personal.optString("nationality"));
        bundle.putString("gender", personal.optString("gender"));
        bundle.putString("photo", personal.optString("photo"));
        bundle.putString("carPlateNo", vehicle.optString("vehicleNo"));
        bundle.putString("type", vehicle.optString("vehicleType"));
        bundle.putString("colour", vehicle.optString("vehicleColor"));
        Fragment fragment = new FavouriteVisitorDetailEditFragment();
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment).addToBackStack("FavouriteVisitorDetailFragment").commit();
    }

    /** The favourite lists hold each visitor; this one is found there by its id. */
    private class GetFavouriteTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getMyFavouriteLists");
            params.put("sToken", token);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            try {
                if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                    JSONArray list = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        if (item.optString("id").equals(favId)) {
                            personal = new JSONObject(item.getString("PERSONAL"));
                            vehicle = new JSONObject(item.getString("VEHICLE"));
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("FavouriteVisitorDetail", "Fail to catch json data. ");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean found) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded() || !found) {
                return;
            }
            textName.setText(personal.optString("name"));
            textMobile.setText(personal.optString("mobile"));
            textEmail.setText(personal.optString("email"));
            textIdentity.setText(personal.optString("identityNo"));
            textVehicle.setText(vehicle.optString("vehicleNo"));
        }
    }
}
