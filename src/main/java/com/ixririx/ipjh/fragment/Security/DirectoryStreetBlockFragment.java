/*
 * Lists the units of one block or street passed in by the caller and opens a unit's details on
 * tap. onCreate works only for a logged-in session: it reads the credentials and arguments and
 * parses the "ChildUnit" JSON string into childUnits. onCreateView binds the views, sets the
 * header texts, then turns childUnits into row maps shown by a SimpleAdapter. A row tap passes
 * that row's fields to UnitDetailsFragment, hiding this fragment and putting the transaction on
 * the back stack.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class DirectoryStreetBlockFragment extends Fragment
{

    private String token, userId, companyId;
    private String blockStreet, fragmentBefore;

    ProgressDialog progressDialog;

    private TextView hostNameText, blockStreetText;
    private ImageButton backButton;
    private LinearLayout blockLayout;

    private ListView unitListView;
    SimpleAdapter adapter;
    SessionManager sessionManager;

    RequestParams requestParams = new RequestParams();
    /**
     * A field, so it outlives view recreation. Each populateUnitList call appends to it.
     */
    ArrayList<HashMap<String, Object>> unitList = new ArrayList();

    private JSONArray childUnits;

    public DirectoryStreetBlockFragment(){
        this.companyId = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        if(sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();

            HashMap<String, String> user = this.sessionManager.getUserDetails();

            this.token = user.get("token");
            this.userId = user.get("userid");
            this.companyId = user.get("companyid");

            Bundle args = getArguments();
            if(args != null) {
                blockStreet   = args.getString("BlockStreet");
                try {
                    // "ChildUnit" must be a JSON array string. If parsing fails, childUnits stays
                    // null and populateUnitList adds no rows.
                    childUnits = new JSONArray( args.getString("ChildUnit"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DirectoryStreetBlockFragment", "Fail to catch json data. ");
                }
                fragmentBefore   = args.getString("fragment_before");
                // Sets the host activity's shared backEnabled flag from the name of the fragment
                // that opened this one.
                SecurityHomeActivityBM.backEnabled = (fragmentBefore == "SecurityHomeBottomMenuFragment") ? false : true;

                Log.d("DirectoryStreetBlockFragment", "bundle: "  + args);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_directory_street_block, container, false);

        // bindViews must run before populateUnitList, which uses blockLayout and unitListView.
        bindViews(root);

        setupBackButton();

        populateUnitList();
        return root;
    }

    public void populateUnitList(){
        try {

            // The null check in the loop condition makes a missing array produce no rows. A unit
            // object without one of the four keys throws and ends the loop, keeping the rows
            // already added.
            for(int i = 0; childUnits != null && i < childUnits.length(); i++){
                JSONObject c = childUnits.getJSONObject(i);


                HashMap<String, Object> hashMap = new HashMap<>();

                // The block name is copied into every row so the click handler can forward it with
                // the unit's own fields.
                hashMap.put("BlockStreet", blockStreet);
                hashMap.put("PropertyId",  c.getString("PropertyId"));
                hashMap.put("UnitNo",      c.getString("UnitNo"));
                hashMap.put("HomeTel",     c.getString("HomeTel"));
                hashMap.put("Resident",    c.getString("Resident"));

                unitList.add(hashMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("DirectoryStreetBlockFragment", "Fail to catch json data. ");
        }
        try{
            // The block layout is shown only when at least one child unit exists.
            if (childUnits.length() > 0)
                blockLayout.setVisibility(View.VISIBLE);
            else
                blockLayout.setVisibility(View.GONE);


            // Only UnitNo is shown, in tv_parent_title; the other keys are kept in each row for
            // the click handler.
            adapter = new SimpleAdapter(getActivity(), unitList, R.layout.list_single_block_street, new String[]{ "UnitNo" }, new int[]{ R.id.tv_parent_title } );

            adapter.notifyDataSetChanged();
            unitListView.setAdapter(adapter);
            unitListView.setTextFilterEnabled(true);
            unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    // getItem returns the row map at the tapped position in unitList.
                    HashMap<String, Object> item = (HashMap)DirectoryStreetBlockFragment.this.adapter.getItem(position);

                    Fragment fragment = new UnitDetailsFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle args = new Bundle();
                    args.putString("BlockStreet",  (String)item.get("BlockStreet"));
                    args.putString("PropertyId",   (String)item.get("PropertyId"));
                    args.putString("UnitNo",       (String)item.get("UnitNo"));
                    args.putString("HomeTel",      (String)item.get("HomeTel"));
                    args.putString("Resident",     (String)item.get("Resident"));
                    // Tells the details fragment which screen opened it.
                    args.putString("FRAGMENT_FROM", "DirectoryStreetBlockFragment");

                    fragment.setArguments(args);
                    // This fragment is removed rather than hidden and goes on the back stack, so
                    // back restores it and rebuilds its view. onCreateView then runs populateUnitList again
                    // and appends to the same unitList.
                    fragmentManager.beginTransaction().hide(DirectoryStreetBlockFragment.this).add(R.id.frame_container, fragment).addToBackStack("DirectoryStreetBlockFragment").commit();
                }
            });
        } catch (Exception e) {
            Log.e("DirectoryStreetBlockFragment", "Error :" + e.getMessage());
        }
    }

    public void  bindViews(View rootview)
    {
        this.hostNameText = (TextView) rootview.findViewById(R.id.tv_host_name);
        this.backButton   = (ImageButton) rootview.findViewById(R.id.img_navigate_back);

        this.blockStreetText = (TextView) rootview.findViewById(R.id.tv_block_street);
        this.blockLayout = (LinearLayout) rootview.findViewById(R.id.ll_block_street);
        this.unitListView = (ListView)rootview.findViewById(R.id.lv_block_street);


        // Runs while binding, so blockStreet must already be read from the arguments in onCreate.
        this.hostNameText.setText(getResources().getString(R.string.txt_neighbourhood_directory));
        this.blockStreetText.setText(blockStreet);
    }

    public void  setupBackButton()
    {
        this.backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Returns to the previous back-stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
