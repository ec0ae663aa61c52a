/*
 * Shows a searchable list of an event's participants parsed from a JSON array string in the
 * fragment arguments, and opens EventDetailParticipantDetailFragment for the tapped row. onCreate
 * reads session values and the arguments; onCreateView then binds views, wires listeners and calls
 * loadParticipants, in that order, because the listeners and the loader use the bound view fields.
 * Typing in the search box swaps in an adapter over a filtered sublist of participantData, and
 * cancelling swaps the full list back. The inner adapter draws each row and downloads photos into
 * a fragment-wide photoCache, falling back to default bitmaps decoded in bindViews when a download
 * fails.
 */
package com.ixririx.ipjh.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Lists the event participants
 * -- passes data to EventDetailParticipantDetailFragment
 */

public class EventDetailParticipantFragment extends Fragment {

    Fragment childFragment = null;
    RequestParams participantRequest = new RequestParams();
    /**
     * One map per parsed participant, with keys name, gender, mobile, email, photo and unit; it is
     * the full list that search filters and cancel restores, and loadParticipants appends to it
     * without clearing it first.
     */
    ArrayList<HashMap<String, Object>> participantData = new ArrayList<HashMap<String,Object>>();
    ProgressDialog progressDialog;

    /**
     * Created on every onCreate; the token, companyId, userId and userType fields are filled from
     * it only when a user is logged in, and otherwise they stay empty strings.
     */
    SessionManager session;
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean isLoggedIn = false;

    //View
    private ListView participantListView;
    private TextView hostNameView, cancelSearchView;
    private ImageButton backButton, searchButton;
    private LinearLayout rootLayout, searchLayout;
    private RelativeLayout noParticipantLayout;
    private EditText searchInput;

    /**
     * Replaced by a new instance on each load, filter and cancel; the item click listener reads
     * from this field, so a clicked position always resolves against the list currently shown.
     */
    private CustomParticipantAdapter adapter;
    private String fromFragment = "";
    private String fromFragmentRoot = "";

    /**
     * JSON array text taken from the "Participant" argument; Bundle.getString gives null when that
     * key is absent, and loadParticipants then skips loading altogether.
     */
    private String participantJson = "";



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());
        // Session values are only read when logged in; requireLogin is called only on this branch.
        if(session.isLoggedIn()){
            isLoggedIn = true;
            session.requireLogin();

            // get user data from session
            HashMap<String, String> user = session.getUserDetails();

            // token - key in user session pref
            token = user.get("token");

            //company id - key in session pref
            companyId = user.get("companyid");

            //user id - key in session pref
            userId = user.get("userid");

            //user type - key in session pref
            userType = user.get("usertype");
        }

        //get value from previous fragment
        Bundle data = getArguments();
        // Without arguments participantJson stays empty, and parsing "" throws a JSONException
        // that loadParticipants catches, so the list ends up empty.
        if (data != null) {
            this.fromFragment = data.getString("FRAGMENT_FROM");
            this.fromFragmentRoot = data.getString("FRAGMENT_FROM_ROOT");
            this.participantJson = data.getString("Participant");
            Log.d("EventDetailParticipantFragment", "bundle: " + data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_detail_participant, container, false);

        // Keeps the soft keyboard hidden when the fragment appears, so it does not pop up for the
        // search box before the user asks to search.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //find view by id
        bindViews(view);

        //set listener
        setListeners();

        //load data
        loadParticipants();

        return view;
    }

    /**
     * Builds participantData from participantJson and binds a fresh adapter over it. Each array
     * element must hold all six keys; a missing key throws JSONException, which ends the loop, so
     * elements parsed before it stay in the list and later ones are dropped. The adapter is still
     * bound after a failure, showing whatever was parsed.
     */
    public void loadParticipants() {
        if (participantJson != null) {

            //loop the json to add object to array list
            try {
                JSONArray jsonArr = new JSONArray(participantJson);

                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    String name = jsonObj.getString("name");
                    String gender = jsonObj.getString("gender");
                    String mobile = jsonObj.getString("mobile");
                    String email = jsonObj.getString("email");
                    // getString returns the text "null" for a JSON null, which loadPhoto treats as
                    // having no photo.
                    String photo = jsonObj.getString("photo");
                    String unit = jsonObj.getString("unit");

                    HashMap<String, Object> p = new HashMap<String, Object>();
                    p.put("name", name);
                    p.put("gender", gender);
                    p.put("mobile", mobile);
                    p.put("email", email);
                    p.put("photo", photo);
                    p.put("unit", unit);
                    participantData.add(p);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("EventDetailParticipantFragment", "Fail to catch json data. ");
            }
            Log.d("EventDetailParticipantFragment", "participantList: " + participantData);

            // Empty from and to arrays mean SimpleAdapter maps no fields itself; getView of
            // CustomParticipantAdapter does all row binding.
            adapter = new CustomParticipantAdapter(getActivity(), participantData, R.layout.list_single_participant, new String[] {}, new int[] {});

            participantListView.setAdapter(adapter);
            participantListView.setTextFilterEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps participants whose name contains the query, ignoring case, and shows either the
     * matches or the empty-result layout. Example: query "AN" matches names "Anna" and "Ryan" but
     * not "Bob". An empty query matches nothing, so clearing the search box shows the empty-result
     * layout rather than the full list.
     */
    public void filterParticipants(String s) {
        List<HashMap<String, Object>> tempList = new ArrayList<>();
        String name;

        for (int i = 0; i < participantData.size(); i++) {
            HashMap<String, Object> obj = participantData.get(i);
            // Each participant map needs a String name; filtering always runs over the full
            // participantData, never over the previous result.
            name = ((String) obj.get("name")).toLowerCase();

            // This check leaves tempList empty for an empty query, which is what makes the screen
            // switch to the empty-result layout.
            if (!s.isEmpty()) {
                if (name.contains(s.toLowerCase())) {
                    tempList.add(obj);
                }
            }
        }
        Log.d("EventDetailParticipantFragment", "filtered list(" + tempList.size() + "): " + tempList);

        //if filter result is more than 0
        if (tempList.size() > 0) {

            // create the adapter for the filtered list
            adapter = new CustomParticipantAdapter(getActivity(), tempList, R.layout.list_single_participant, new String[] {}, new int[] {});

            //bind data to view
            participantListView.setAdapter(adapter);
            participantListView.setTextFilterEnabled(true);
            adapter.notifyDataSetChanged();

            // Matches and the empty-result layout are mutually exclusive: exactly one of the two
            // views is visible after filtering.
            noParticipantLayout.setVisibility(View.GONE);
            participantListView.setVisibility(View.VISIBLE);

        } else {
            participantListView.setVisibility(View.GONE);
            noParticipantLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view field used by setListeners and loadParticipants, so it must run first.
     * It also decodes the two default avatars that onFailure in the photo handler draws when a
     * download fails.
     */
    public void bindViews(View view) {
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        participantListView = view.findViewById(R.id.lv_participant);
        searchButton = view.findViewById(R.id.img_search);
        rootLayout = view.findViewById(R.id.ll_root);
        searchLayout = view.findViewById(R.id.ll_search);
        noParticipantLayout = view.findViewById(R.id.rl_no_participant);
        searchInput = view.findViewById(R.id.edt_input_search);
        cancelSearchView = view.findViewById(R.id.tv_cancel_search);

        defaultMalePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
        defaultFemalePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);

        hostNameView.setText(getResources().getString(R.string.txt_participants));
    }

    /**
     * Width of the whole display in pixels from system resources, used as the distance the search
     * box slides in and out.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; the flag 0 adds no extra
     * conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {
        // A touch on the focused root hides the keyboard; returning false lets the touch carry on
        // to normal handling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Same as the root: returning false keeps list scrolling and item clicks working.
        participantListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Every scroll state change, including the start of a fling or drag, hides the keyboard.
        participantListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example through clearFocus in the search button handler, also
                // hides the keyboard.
                if (!hasFocus) hideKeyboard(v);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters the full list from scratch, so deleting characters widens
                // the result again.
                String filterString = s.toString();

                // filter the list by the typed text
                filterParticipants(filterString);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the last back stack entry, returning to the fragment that added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Enters search mode: the header is hidden, then the input slides in from the right screen
        // edge over 500 ms. setText(null) fires the text watcher with an empty string, which
        // filters to nothing, so the list stays hidden until the user types.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                hostNameView.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                searchInput.setText(null);
                searchInput.clearFocus();
                searchLayout.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(getScreenWidth(), 0, 0, 0);
                animation.setDuration(500);
                searchInput.startAnimation(animation);
                // Runs on the main looper after 500 ms, matching the animation length, so the
                // cancel text appears once the input has slid in.
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelSearchView.setVisibility(View.VISIBLE);
                        participantListView.setVisibility(View.GONE);
                        noParticipantLayout.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });

        // Leaves search mode: the full list adapter is bound at once while the input slides out to
        // the right over 500 ms, and the header comes back after the slide. The typed text is not
        // cleared here, but the search button handler clears it on the next search.
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearchView.setVisibility(View.GONE);

                // create the adapter for the full list
                adapter = new CustomParticipantAdapter(getActivity(), participantData, R.layout.list_single_participant, new String[] {}, new int[] {});

                //bind data to view
                participantListView.setAdapter(adapter);
                participantListView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();

                // Reverse of the search animation: from the input's own position out by one screen
                // width.
                TranslateAnimation animation = new TranslateAnimation(0, getScreenWidth(), 0, 0);
                animation.setDuration(500);
                searchInput.startAnimation(animation);
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backButton.setVisibility(View.VISIBLE);
                        hostNameView.setVisibility(View.VISIBLE);
                        searchInput.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                        noParticipantLayout.setVisibility(View.GONE);
                        participantListView.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });

        // Opens the detail fragment for the tapped participant, copying its six string values plus
        // two origin markers into the arguments.
        participantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads from the adapter now bound, so while filtering a position refers
                // to the filtered sublist, not to participantData.
                HashMap<String, Object> obj = (HashMap<String, Object>) adapter.getItem(position);

                // get the value of the map object
                String name = (String)obj.get("name");
                String gender = (String)obj.get("gender");
                String mobile = (String)obj.get("mobile");
                String email = (String)obj.get("email");
                String photo = (String)obj.get("photo");
                String unit = (String)obj.get("unit");

                Log.d("EventDetailParticipantFragment", "Participant selected: " + name);

                // new bundle
                Bundle participantBundle = new Bundle();
                participantBundle.putString("FRAGMENT_FROM", "EventDetailParticipantFragment");
                participantBundle.putString("FRAGMENT_FROM_ROOT", "EventDetailParticipantFragment");
                participantBundle.putString("name", name);
                participantBundle.putString("gender", gender);
                participantBundle.putString("mobile", mobile);
                participantBundle.putString("email", email);
                participantBundle.putString("photo", photo);
                participantBundle.putString("unit", unit);

                //go to Participant Detail Fragment
                Fragment detailFragment = new EventDetailParticipantDetailFragment();
                detailFragment.setArguments(participantBundle);
                // hide plus add keeps this fragment and its list alive behind the detail; the back
                // stack entry lets popBackStack remove the detail and show this fragment again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(EventDetailParticipantFragment.this)
                        .add(R.id.frame_container, detailFragment)
                        .addToBackStack(EventDetailParticipantFragment.class.getSimpleName())
                        .commit();
            }
        });
    }

    /**
     * Row adapter over a list of participant maps; getView binds name, unit and photo itself
     * instead of using SimpleAdapter's from/to mapping.
     */
    public class CustomParticipantAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, Object>> originalData = new  ArrayList<HashMap<String, Object>>();
        private ArrayList<HashMap<String, Object>> displayData = new  ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater=null;
        private Context context;

        /**
         * data must be an ArrayList of HashMaps, because the constructor casts it to that type;
         * every caller passes either participantData or the filtered tempList.
         */
        public CustomParticipantAdapter(Context context, List<? extends Map<String, ?>> data,	int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.originalData = (ArrayList<HashMap<String, Object>>) data;
            // Both fields refer to the same list passed in, so getView reads exactly the rows
            // SimpleAdapter counts.
            this.displayData = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row through the ViewHolder stored as its tag, so lookups run only for
         * newly inflated rows. Any exception while binding is logged and the view is returned as
         * it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try{
                ViewHolder holder;

                if(convertView==null ) {
                    // Inflated with a null parent, so the row's layout parameters come from the
                    // list rather than from the root's attributes.
                    convertView = inflater.inflate(R.layout.list_single_participant, null);

                    //find view by id
                    holder = new ViewHolder();
                    holder.photoView = (CircleImageView) convertView.findViewById(R.id.img_photo);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_participant_name);
                    holder.unitView = (TextView) convertView.findViewById(R.id.tv_participant_unitno);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    convertView.setTag(holder);

                } else {
                    holder=(ViewHolder)convertView.getTag();
                }

                //get the value of this item
                HashMap<String, Object> data = displayData.get(position);

                // get the value of the map object
                String name = (String)data.get("name");
                String gender = (String)data.get("gender");
                String mobile = (String)data.get("mobile");
                String email = (String)data.get("email");
                String photo = (String)data.get("photo");
                String unit = (String)data.get("unit");

                holder.nameView.setText(name);
                holder.unitView.setText(unit);

                //load photo
                holder.loadPhoto(holder.progressBar, holder.photoView, photo, gender);
            } catch (Exception e) {
                Log.e("EventDetailParticipantFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * One holder per row view; it remembers the last photo URL and gender bound to that row,
         * so a late download callback can tell whether the row still shows that participant.
         */
        private class ViewHolder {
            CircleImageView photoView;
            TextView nameView, unitView;
            ProgressBar progressBar;

            boolean photoLoaded = false;
            String photoUrl;
            String gender;

            public void loadPhoto(ProgressBar progressBar, CircleImageView iv, String url, String userGender) {
                this.progressBar = progressBar;
                this.photoView = iv;
                // The failure flag survives only a rebind to the same URL. Example: row fails on
                // URL A, so photoLoaded is true; rebinding A keeps it true, while rebinding URL B
                // resets it to false.
                photoLoaded = photoLoaded && url.equals(photoUrl);
                this.photoUrl = url;
                this.gender = userGender;

                Bitmap photo;

                // "photoLoaded" holds only while the holder shows the URL whose download failed,
                // so that row reads the default picture by gender instead of retrying. The
                // literal "null" is matched because JSONObject.getString turns a JSON null into
                // that text.
                if (url.equalsIgnoreCase("null") || url.isEmpty() || photoLoaded) {
                    // Gender entries exist only after some download failure has stored a default
                    // avatar under that gender; until then this read gives null and a download is
                    // started below.
                    photo = photoCache.get(userGender);
                } else {
                    photo = photoCache.get(url);
                }

                // A cached bitmap is shown at once with the spinner hidden; otherwise the spinner
                // shows until the download callback swaps it for the photo.
                if(photo != null){
                    progressBar.setVisibility(View.GONE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(photo);

                } else {
                    iv.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Each miss creates its own client, and the handler captures the URL it
                    // requested, so concurrent downloads for recycled rows stay apart.
                    AsyncHttpClient fd = new AsyncHttpClient();
                    fd.get(url, null, photoHandler(url));
                }
            }

            //photo downloader, made for each download with the URL it fetches
            FileAsyncHttpResponseHandler photoHandler(final String requestedUrl) {
                // This handler writes the response body to a file under the given context and
                // passes it to onSuccess.
                return new FileAsyncHttpResponseHandler(context) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        // A row rebound to another participant meanwhile is left to its own download.
                        if (!requestedUrl.equals(photoUrl)) {
                            return;
                        }
                        // Marks this URL as failed for the row, so the next bind with the same URL
                        // reads the gender default from the cache instead of downloading again.
                        photoLoaded = true;

                        // Only "F", in any case, gets the female avatar; any other gender gets the
                        // male one, cached under its own gender text. Example: gender "M" stores
                        // the male bitmap under key "M".
                        if (gender.equalsIgnoreCase("F")) {
                            photoView.setImageBitmap(defaultFemalePhoto);
                            photoCache.put(gender, defaultFemalePhoto);

                        } else {
                            photoView.setImageBitmap(defaultMalePhoto);
                            photoCache.put(gender, defaultMalePhoto);
                        }
                        progressBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // decodeFile returns null for data it cannot decode; a null cache entry
                        // reads as a miss, so the next bind of that URL downloads again.
                        Bitmap photo = BitmapFactory.decodeFile(file.getPath());

                        // Stored before the staleness check, so other rows with the same URL find
                        // it in the cache even when this row has moved on.
                        photoCache.put(requestedUrl, photo);
                        // A row rebound to another participant meanwhile is left to its own download.
                        if (!requestedUrl.equals(photoUrl)) {
                            return;
                        }
                        photoView.setImageBitmap(photo);
                        progressBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                    }
                };
            }
        }
    }

    //photo
    private Map<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
    ImageLoader appContext = ImageLoader.getInstance();
    /**
     * Both defaults stay null until bindViews decodes them from drawables.
     */
    Bitmap defaultMalePhoto = null;
    Bitmap defaultFemalePhoto = null;
}
