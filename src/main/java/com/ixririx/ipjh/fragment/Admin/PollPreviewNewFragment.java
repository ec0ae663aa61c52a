/*
 * Shows a read-only preview of a poll in which each question has two required answers, A and B,
 * and up to three optional ones, C, D and E. onCreate reads the poll title, description and JSON
 * strings from the fragment arguments. onCreateView then calls initViews and setListeners.
 * initViews turns the "Questions" JSON array into one map per question, adding an optional answer
 * key only when the source element has it. CustomPollAdapter draws each map as a row, showing the
 * optional answer lines only for keys present in the map. Next hands the title, description and
 * raw list strings to PollSettingsNewFragment, and the back controls pop the back stack.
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

public class PollPreviewNewFragment extends Fragment {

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
     * question, optionAnswerA, optionAnswerB and questionNum are overwritten for every parsed
     * element. optionAnswerC, D and E are assigned only when the element has that key, so they can
     * still hold a value from an earlier question.
     */
    private String fragmentFrom = "", pollTitle, pollDesc, question, optionAnswerA, optionAnswerB, optionAnswerC, optionAnswerD, optionAnswerE, questionNum, questionsJson;

    RequestParams helper = new RequestParams();

    /**
     * Holds one map per question. The optionAnswerC, D and E keys exist only when the source
     * element had them, and the adapter decides visibility by key presence, not by value. The list
     * is never cleared, so each initViews call adds to what it already holds.
     */
    ArrayList<HashMap<String, Object>> quesList = new ArrayList<>();
    /**
     * This and optionListJson are read from the arguments in onCreate and forwarded unchanged by
     * the Next button; this screen never parses them.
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
        // a missing key leaves its field null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollTitle = bundle.getString("pollingTittle");
            pollDesc = bundle.getString("pollingDesc");
            questionsJson = bundle.getString("Questions");
            questionListJson = bundle.getString("questionlist");
            optionListJson = bundle.getString("optionlist");
            Log.d(PollPreviewNewFragment.class.getSimpleName(), "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_preview_new, container, false);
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

        // An empty poll description hides its text view instead of leaving a blank line under the
        // title.
        if (!pollDesc.equals("")) {
            tvPollDesc.setVisibility(View.VISIBLE);
            tvPollDesc.setText(pollDesc);
        } else {
            tvPollDesc.setVisibility(View.GONE);
        }

        // question, optionAnswerA, optionAnswerB and questionNum are required: getString throws
        // JSONException on a missing one, which ends the loop and keeps only the questions parsed
        // before that element. For example, if the third of four elements lacks questionNum,
        // quesList ends with two entries.
        try {
            JSONArray quizObject = new JSONArray(questionsJson);
            for (int j = 0; j < quizObject.length(); j++) {
                JSONObject data = quizObject.getJSONObject(j);
                question = data.getString("question");
                optionAnswerA = data.getString("optionAnswerA");
                optionAnswerB = data.getString("optionAnswerB");
                // has checks only that the key exists, so an element without optionAnswerC skips
                // the read, and getString is never asked for an absent optional key.
                if (data.has("optionAnswerC"))
                    optionAnswerC = data.getString("optionAnswerC");
                if (data.has("optionAnswerD"))
                    optionAnswerD = data.getString("optionAnswerD");
                if (data.has("optionAnswerE"))
                    optionAnswerE = data.getString("optionAnswerE");
                questionNum = data.getString("questionNum");

                HashMap<String, Object> t = new HashMap<String, Object>();
                t.put("question", question);
                t.put("optionAnswerA", optionAnswerA);
                t.put("optionAnswerB", optionAnswerB);
                // The has checks are repeated here instead of testing the fields, because the
                // fields are not reset per question. If the first question has optionAnswerC
                // "Maybe" and the second has none, optionAnswerC still holds "Maybe" while the
                // second is parsed, yet the second map gets no optionAnswerC key.
                if (data.has("optionAnswerC"))
                    t.put("optionAnswerC", optionAnswerC);
                if (data.has("optionAnswerD"))
                    t.put("optionAnswerD", optionAnswerD);
                if (data.has("optionAnswerE"))
                    t.put("optionAnswerE", optionAnswerE);
                t.put("questionNum", questionNum);
                quesList.add(t);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(PollPreviewNewFragment.class.getSimpleName(),"Fail to catch json data. ");
        }

        Log.d(PollPreviewNewFragment.class.getSimpleName(),"quesList: " + quesList);
        // With empty from and to arrays, SimpleAdapter's own binding maps nothing, and getView
        // fills every row by hand.
        adapter = new CustomPollAdapter(getActivity(), quesList, R.layout.list_single_preview_question_new, new String[] {}, new int[] {});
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
                // The keyboard is hidden only when the touched container holds focus. Returning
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
                // FRAGMENT_FROM names this screen for the receiver. The "Questions" string is not
                // forwarded, only the title, the description and the two raw list strings.
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollPreviewNewFragment");
                bundle.putString("pollingTittle", pollTitle);
                bundle.putString("pollingDesc", pollDesc);
                bundle.putString("questionlist", questionListJson);
                bundle.putString("optionlist", optionListJson);

                PollSettingsNewFragment fragment = new PollSettingsNewFragment();
                fragment.setArguments(bundle);
                // Hiding keeps this fragment and its view alive instead of destroying them.
                // Popping the recorded back-stack entry removes the settings fragment and shows
                // this one again with its list as it was.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .hide(PollPreviewNewFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("PollPreviewNewFragment")
                        .commit();
            }
        });
    }

    /**
     * Binds each question map to a list_single_preview_question_new row through a view holder,
     * showing or hiding the optional answer lines per question.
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
            Log.d(PollPreviewNewFragment.class.getSimpleName(), "polllist: " + this.items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A null convertView means no recycled row is available, so a new row is inflated
                // and its child views are looked up once and stored in the tag. A recycled row
                // gets its holder back from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_preview_question_new, null);

                    holder = new ViewHolder();
                    holder.numView = (TextView) convertView.findViewById(R.id.tv_ques_num);
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_ques_title);
                    holder.optionAView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_a);
                    holder.optionBView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_b);
                    holder.optionCView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_c);
                    holder.optionDView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_d);
                    holder.optionEView = (TextView) convertView.findViewById(R.id.tv_ques_option_ans_e);
                    // Each optional answer has a LinearLayout found by its own id, and getView
                    // toggles the visibility of these layouts rather than of the text views.
                    holder.layoutOptionC = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_c);
                    holder.layoutOptionD = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_d);
                    holder.layoutOptionE = (LinearLayout) convertView.findViewById(R.id.ll_ques_option_e);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // getItem returns the map at this position from the list given to the constructor.
                HashMap<String, Object> poll = (HashMap<String, Object>) this.getItem(position);
                String num = (String) poll.get("questionNum");
                String title = (String) poll.get("question");
                String optionA = (String) poll.get("optionAnswerA");
                String optionB = (String) poll.get("optionAnswerB");
                // The empty defaults are used only when a key is absent, and in that case the
                // matching line is hidden, so the default text is never shown.
                String optionC = "", optionD = "", optionE = "";
                if (poll.containsKey("optionAnswerC"))
                    optionC = (String) poll.get("optionAnswerC");
                if (poll.containsKey("optionAnswerD"))
                    optionD = (String) poll.get("optionAnswerD");
                if (poll.containsKey("optionAnswerE"))
                    optionE = (String) poll.get("optionAnswerE");

                holder.numView.setText(num);
                holder.titleView.setText(title);
                holder.optionAView.setText(optionA);
                holder.optionBView.setText(optionB);

                // Visibility follows whether the key exists in the map, not whether its text is
                // empty, so a question stored with optionAnswerC "" still shows an empty C line.
                // Both branches set visibility because a recycled row may have shown optional
                // answers for another question.
                if (poll.containsKey("optionAnswerC")) {
                    holder.layoutOptionC.setVisibility(View.VISIBLE);
                    holder.optionCView.setText(optionC);
                } else
                    holder.layoutOptionC.setVisibility(View.GONE);

                if (poll.containsKey("optionAnswerD")) {
                    holder.layoutOptionD.setVisibility(View.VISIBLE);
                    holder.optionDView.setText(optionD);
                } else
                    holder.layoutOptionD.setVisibility(View.GONE);

                if (poll.containsKey("optionAnswerE")) {
                    holder.layoutOptionE.setVisibility(View.VISIBLE);
                    holder.optionEView.setText(optionE);
                } else
                    holder.layoutOptionE.setVisibility(View.GONE);

            } catch (Exception e) {
                // A failure while binding is logged and the row is returned as far as it was
                // filled, so getView still hands the list a view.
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }
            return convertView;
        }

        /**
         * Caches the row's text views and the three optional layouts so that rebinding a recycled
         * row needs no further findViewById calls.
         */
        private class ViewHolder {
            TextView numView;
            TextView titleView;
            TextView optionAView;
            TextView optionBView;
            TextView optionCView;
            TextView optionDView;
            TextView optionEView;
            LinearLayout layoutOptionC;
            LinearLayout layoutOptionD;
            LinearLayout layoutOptionE;
        }
    }
}
