/*
 * Shows a read-only preview of a poll built on earlier screens. onCreate reads the poll title,
 * description and JSON strings from the fragment arguments. onCreateView inflates the layout and
 * calls initViews, then setListeners. initViews turns the "Questions" JSON array into one map per
 * question, and CustomPollAdapter draws each map as a list row. The back controls pop the back
 * stack, while Next passes the title, description and the raw "questionlist" and "optionlist"
 * strings on to PollSettingsFragment.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PollPreviewFragment extends Fragment {

    SessionManager sessionManager;
    /**
     * Filled from the session only when isLoggedIn returns true; otherwise companyId stays empty
     * and token stays null.
     */
    private String companyId = "", token;

    private ImageButton imgNavigateBack;
    private Button btnNext, btnBack;
    private TextView tvFragmentName;
    private ListView lvPoll;
    private TextView tvPollName, tvPollDesc;
    private LinearLayout llPoll;

    /**
     * The first three are set once from the arguments in onCreate. initViews overwrites question
     * through questionNum for each parsed element, so after parsing they hold the last question's
     * values.
     */
    private String fragmentFrom = "", pollTitle, pollDesc, question, questionDescription, optionAnswerA, optionAnswerB, questionNum, questionsJson;

    RequestParams helper = new RequestParams();

    /**
     * Holds one map per question with the keys question, questionDescription, optionAnswerA,
     * optionAnswerB and questionNum, and the adapter reads its rows straight from this list. It is
     * never cleared, so each initViews call adds its parsed entries to whatever it already holds.
     */
    ArrayList<HashMap<String, Object>> quesList = new ArrayList<>();
    /**
     * This and optionListJson pass through unparsed: they are read from the arguments in onCreate
     * and handed unchanged to the next screen by the Next button.
     */
    private String questionListJson;
    private String optionListJson;
    CustomPollAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();

            // get company id & token
            companyId = user.get("companyid");
            token = user.get("token");
        }

        // Argument keys must match what the caller stored, including the spelling "pollingTittle";
        // a key that is not present leaves its field null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollTitle = bundle.getString("pollingTittle");
            pollDesc = bundle.getString("pollingDesc");
            questionsJson = bundle.getString("Questions");
            questionListJson = bundle.getString("questionlist");
            optionListJson = bundle.getString("optionlist");
            Log.d(PollPreviewFragment.class.getSimpleName(), "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_preview, container, false);
        // initViews must run before setListeners, because the listeners are attached to views that
        // initViews looks up.
        initViews(view);
        setListeners();
        return view;
    }

    public void initViews(View view) {
        tvFragmentName = view.findViewById(R.id.tv_fragment_name);
        imgNavigateBack = view.findViewById(R.id.img_navigate_back);
        btnNext = view.findViewById(R.id.btn_next);
        btnBack = view.findViewById(R.id.btn_back);
        llPoll = view.findViewById(R.id.ll_poll);
        lvPoll = view.findViewById(R.id.lv_poll);
        tvPollName = view.findViewById(R.id.tv_poll_name);
        tvPollDesc = view.findViewById(R.id.tv_poll_desc);

        tvFragmentName.setText(getResources().getString(R.string.txt_preview));
        tvPollName.setText(pollTitle);

        // An empty description hides the text view so that no blank line takes up space under the
        // title.
        if (!pollDesc.equals("")) {
            tvPollDesc.setVisibility(View.VISIBLE);
            tvPollDesc.setText(pollDesc);
        } else {
            tvPollDesc.setVisibility(View.GONE);
        }

        // Each array element must carry all five string keys. getString throws JSONException on a
        // missing key, which ends the loop and keeps only the questions parsed before it. For
        // example, with three elements where the second lacks optionAnswerB, quesList ends with
        // one entry.
        try {
            JSONArray quizObject = new JSONArray(questionsJson);
            for (int j = 0; j < quizObject.length(); j++) {
                JSONObject data = quizObject.getJSONObject(j);
                question = data.getString("question");
                questionDescription = data.getString("questionDescription");
                optionAnswerA = data.getString("optionAnswerA");
                optionAnswerB = data.getString("optionAnswerB");
                questionNum = data.getString("questionNum");

                // A fresh map is made per question because the list stores references; reusing one
                // map would make every row show the same question.
                HashMap<String, Object> t = new HashMap<String, Object>();
                t.put("question", question);
                t.put("questionDescription", questionDescription);
                t.put("optionAnswerA", optionAnswerA);
                t.put("optionAnswerB", optionAnswerB);
                t.put("questionNum", questionNum);
                quesList.add(t);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(PollPreviewFragment.class.getSimpleName(),"Fail to catch json data. ");
        }

        Log.d(PollPreviewFragment.class.getSimpleName(),"quesList: " + quesList);
        // The empty from and to arrays leave SimpleAdapter's own binding with nothing to map, so
        // getView fills each row by hand from the question map.
        adapter = new CustomPollAdapter(getActivity(), quesList, R.layout.list_single_preview_question, new String[] {}, new int[] {});
        lvPoll.setAdapter(adapter);
        lvPoll.setTextFilterEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes the soft keyboard for the window that holds the given view, using that view's window
     * token.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {
        llPoll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is only hidden when the touched container holds focus. Returning
                // false leaves the touch unconsumed, so normal touch handling continues.
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the most recent entry from the activity's fragment back stack; the bottom
                // Back button does the same.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "Questions" string is not forwarded; the settings screen gets only the
                // title, the description and the two raw list strings.
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollPreviewFragment");
                bundle.putString("pollingTittle", pollTitle);
                bundle.putString("pollingDesc", pollDesc);
                bundle.putString("questionlist", questionListJson);
                bundle.putString("optionlist", optionListJson);

                PollSettingsFragment fragment = new PollSettingsFragment();
                fragment.setArguments(bundle);
                // Hiding this fragment instead of replacing it keeps it and its view alive.
                // Popping the recorded back-stack entry removes the settings fragment and shows
                // this one again, without rerunning onCreateView.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .hide(PollPreviewFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("PollPreviewFragment")
                        .commit();
            }
        });
    }

    /**
     * Binds each question map to a list_single_preview_question row and keeps the looked-up child
     * views in a holder, so recycled rows are refilled without new lookups.
     */
    public class CustomPollAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader helper = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomPollAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The list is cast to ArrayList, so a caller must pass an ArrayList of HashMap; any
            // other List type throws ClassCastException here.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d(PollPreviewFragment.class.getSimpleName(), "polllist: " + this.items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A null convertView means no recycled row is available. A new row is inflated,
                // its child views are found once and stored in the tag. A recycled row gets its
                // holder back from the tag instead.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_preview_question, null);

                    holder = new ViewHolder();
                    holder.numView = (TextView) convertView.findViewById(R.id.tv_ques_num);
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_ques_title);
                    holder.descView = (TextView) convertView.findViewById(R.id.tv_ques_desc);
                    holder.optionAView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_a);
                    holder.optionBView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_b);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // getItem returns the map at this position from the list given to the constructor.
                HashMap<String, Object> poll = (HashMap<String, Object>) this.getItem(position);
                String num = (String) poll.get("questionNum");
                String title = (String) poll.get("question");
                String desc = (String) poll.get("questionDescription");
                String optionA = (String) poll.get("optionAnswerA");
                String optionB = (String) poll.get("optionAnswerB");

                holder.numView.setText(num);
                holder.titleView.setText(title);

                // Both branches set the visibility, because a recycled row may still carry the
                // state of the question it showed before.
                if (!desc.equals("")) {
                    holder.descView.setVisibility(View.VISIBLE);
                    holder.descView.setText(desc);
                } else {
                    holder.descView.setVisibility(View.GONE);
                }

                holder.optionAView.setText(optionA);
                holder.optionBView.setText(optionB);

            } catch (Exception e) {
                // A failure while binding is logged and the row is returned as far as it was
                // filled, so getView still hands the list a view.
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's text views so that rebinding a recycled row skips repeated findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView numView;
            TextView titleView;
            TextView descView;
            TextView optionAView;
            TextView optionBView;
        }
    }
}
