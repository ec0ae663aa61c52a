package com.ixririx.ipjh.fragment.MyAccount;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DoorAccessListingFragment;
import com.ixririx.ipjh.fragment.LiftAccessListingFragment;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visitor's view of one of their own visits: where and whom they visit, when, its status and
 * its QR pass, with the door and lift access the visit gives. Opened from the my-visits lists,
 * their search and the calendar with the arguments "ID" (the visit), "caller" and
 * "FRAGMENT_FROM_ROOT".
 */
public class MyVisitDetail2 extends Fragment {

    private String token;
    private String visitorId;
    private JSONObject visit;
    private TextView textNeighbourhood, textHost, textUnit, textVisitDate, textStatus;
    private ImageView imageQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        token = sessionManager.getUserDetails().get("token");
        visitorId = getArguments().getString("ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_visit_detail2, container, false);
        textNeighbourhood = v.findViewById(R.id.textMyVisitNeighbourhood);
        textHost = v.findViewById(R.id.textMyVisitHost);
        textUnit = v.findViewById(R.id.textMyVisitUnit);
        textVisitDate = v.findViewById(R.id.textMyVisitDate);
        textStatus = v.findViewById(R.id.textMyVisitStatus);
        imageQrCode = v.findViewById(R.id.imageMyVisitQrCode);
        Button buttonDoor = v.findViewById(R.id.buttonMyVisitDoorAccess);
        Button buttonLift = v.findViewById(R.id.buttonMyVisitLiftAccess);
        buttonDoor.setOnClickListener(view -> openAccess(new DoorAccessListingFragment()));
        buttonLift.setOnClickListener(view -> openAccess(new LiftAccessListingFragment()));
        new GetVisitTask().execute();
        return v;
    }

    /** The access lists show the visit's own doors and lifts when they come from this screen. */
    private void openAccess(Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "MyVisitDetail2");
        bundle.putString("visitorId", visitorId);
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().hide(this)
                .add(R.id.frame_container, fragment).addToBackStack("MyVisitDetail2").commit();
    }

    private class GetVisitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            RequestParams params = new RequestParams();
            params.put("sAction", "getVisitor");
            params.put("iVisitorId", visitorId);
            params.put("sToken", token);
            HashMap<String, Object> response = new WebService().invokeProjectService(params);
            try {
                if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                    visit = new JSONArray(response.get("data").toString()).getJSONObject(0);
                    return true;
                }
            } catch (JSONException e) {
                Log.d("MyVisitDetail2", "Fail to catch json data. ");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (!success) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                return;
            }
            // The lists' one-tap gate opens again once the visit is shown.
            CommonUtilities.isAdvertisementEnabled = true;
            textNeighbourhood.setText(visit.optString("CompanyName"));
            textHost.setText(visit.optString("OwnerName"));
            textUnit.setText(visit.optString("UnitNo"));
            textVisitDate.setText(visit.optString("VisitDate").toUpperCase() + ", " + visit.optString("VisitTime"));
            textStatus.setText(statusWord(visit.optString("Status")));
            try {
                Bitmap bitmap = new QRCodeEncoder(visit.optString("qrcode"), null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500).encodeAsBitmap();
                imageQrCode.setImageBitmap(bitmap);
            } catch (WriterException e) {
                Log.d("MyVisitDetail2", "QR code not made: " + e.getMessage());
            }
        }
    }

    /** The word the visit lists' status filters give a visit's status; another code is shown as it comes. */
    private String statusWord(String status) {
        switch (status) {
            case "A": return getString(R.string.txt_status_accept);
            case "P": return getString(R.string.txt_status_pending);
            case "R": return getString(R.string.txt_rejected);
            case "C": return getString(R.string.txt_cancelled);
            case "I": return getString(R.string.txt_checked_in2);
            case "O": return getString(R.string.txt_checked_out);
            case "T": return getString(R.string.txt_expired);
            default: return status;
        }
    }
}
