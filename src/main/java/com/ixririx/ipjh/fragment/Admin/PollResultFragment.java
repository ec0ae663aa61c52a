/*
 * Shows the results of one poll to an admin, loading them from the project web service with an
 * AsyncTask when the view is created and listing one row per question. onCreate reads the session
 * token and the requested polling id, onCreateView binds views and then starts the fetch, and the
 * background task fills shared fields and pollList for onPostExecute to render. The inner adapter
 * reads per-question values out of maps whose keys end in the question index. The info button
 * opens PollRulesFragment with the loaded rules, and the back button pops the back stack.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PollResultFragment extends Fragment {
    /**
     * Poll fields filled by GetPollDetailTask on its worker thread and read later on the UI thread
     * by onPostExecute and the info button listener; when the response holds several polls, each
     * one overwrites these, so the last poll's values are shown.
     */
    private int pollingId;
    private String pollingTitle, pollingDescription, pollingStatus, question, option, pollingExpiry, optionAnswer, participant,
            optionResponse, responsePercentage, expiryDays, voted, creatorName, creatorGender, creatorPhoto, questionDescription;
    private int totalResponse, winPercentage, minimumResponse, optionId;

    // Session Manager Class
    SessionManager session;
    private String token;

    private LinearLayout pollLayout;
    private ListView resultListView;
    private CustomPollResultAdapter adapter;

    private TextView titleView;
    private TextView pollNameView;
    private TextView totalResponsesView;
    private TextView minResponseView;
    private ImageButton backButton, infoButton;
    private ImageView validPollImage;

    /**
     * Both are set from the fragment arguments in onCreate; requestedPollingId stays 0 when no
     * arguments are given, and that 0 is still sent to the service.
     */
    private String fragmentFrom = "";
    private int requestedPollingId;

    /**
     * Action name sent as sAction and also checked in doInBackground to decide how the response is
     * parsed.
     */
    private String getPollingAction = "getPolling";
    /**
     * Shared across fetches; each put in doInBackground replaces the same three keys, so a
     * repeated fetch sends the newest values.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    /**
     * Backing list for the result adapter; fetchPollDetail clears it before each task so a new
     * fetch does not append rows to old ones.
     */
    ArrayList<HashMap<String, Object>> pollList = new ArrayList<HashMap<String, Object>>();

    /**
     * Stays null until a task has run; onPostExecute unboxes it, so it must be set by
     * doInBackground first.
     */
    Boolean success;
    String errorMessage;

    JSONArray pollData;

    private String companyId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity());
        if (session.isLoggedIn()) {
            session.requireLogin();
            HashMap<String, String> user = session.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }
        // Argument keys must match what the caller puts in: FRAGMENT_FROM as a string and
        // pollingId as an int.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            requestedPollingId = bundle.getInt("pollingId");
            Log.d("PollResultFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_poll_result, container, false);

        // Views must be bound before setupListeners, because it starts the fetch whose
        // onPostExecute writes into these views.
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * Looks up every view this fragment updates; each id must exist in fragment_poll_result or the
     * later calls on these fields fail.
     */
    public void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        infoButton = (ImageButton) view.findViewById(R.id.img_info);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);
        resultListView = (ListView) view.findViewById(R.id.lv_poll_result);
        pollNameView = (TextView) view.findViewById(R.id.tv_poll_name);
        totalResponsesView = (TextView) view.findViewById(R.id.tv_total_responses);
        minResponseView = (TextView) view.findViewById(R.id.tv_min_response);
        validPollImage = (ImageView) view.findViewById(R.id.img_valid_poll);

        // The header text is fixed here, before any data arrives.
        titleView.setText(getResources().getString(R.string.txt_result));


    }

    /**
     * Checks network availability first and device compatibility second; if either fails it
     * dismisses any open progress dialog and shows the matching message instead of starting a
     * task.
     */
    public void fetchPollDetail(int passPollingId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Cleared here, on the UI thread, before the task starts refilling it in the
                // background.
                pollList.clear();
                GetPollDetailTask saveTask = new GetPollDetailTask(getPollingAction, token, passPollingId);
                saveTask.execute();
                // Set right after execute returns, while the task is still running, not after it
                // finishes.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String messages = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), messages, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String messages = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), messages, false);
        }
    }

    public void hideKeyboard(View v) {
        View view = v;
        // Uses the touched view's window token, so the view must still be attached to a window.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setupListeners() {
        //hide keyboard when touch other parts
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so the layout and its children
                // still receive it.
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to whatever transaction added this fragment to the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Runs on every onCreateView, so returning to this view fetches the poll again.
        fetchPollDetail(requestedPollingId);
    }


    /**
     * Loads one poll's detail: shows a loading dialog, calls the web service off the UI thread,
     * parses the JSON into fields and pollList, then renders on the UI thread.
     */
    private class GetPollDetailTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService per task instance; each AsyncTask can be executed only once, so
         * fetchPollDetail creates a fresh task each time.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int pollingId;

        GetPollDetailTask(String action, String token, int pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the dialog is dismissed in
            // onPostExecute or by fetchPollDetail's failure paths.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The request carries the action, the session token and the poll id as sAction, sToken
            // and iPollingId.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            response = webService.invokeProjectService(requestParams);

            // The response map must contain success and error entries; their string forms are
            // parsed, so "true" yields true and any other text yields false.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Compares string references; this matches because the task is built with the
                    // same field value that is compared here.
                    if (action == getPollingAction) {

                        // The data entry is a JSON array in text form, one object per poll.
                        pollData = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollData.length(); i++) {
                            JSONObject joPoll = pollData.getJSONObject(i);

                            // Qualified with the outer class because the task has its own
                            // pollingId field holding the requested id.
                            PollResultFragment.this.pollingId = joPoll.getInt("pollingId");
                            pollingTitle = joPoll.getString("pollingTittle");
                            pollingDescription = joPoll.getString("pollingDesc");
                            participant = joPoll.getString("participant");
                            minimumResponse = joPoll.getInt("minimumResponse");
                            totalResponse = joPoll.getInt("totalResponse");
                            winPercentage = joPoll.getInt("winPercentage");
                            pollingStatus = joPoll.getString("pollingStatus");
                            expiryDays = joPoll.getString("expiryDays");
                            voted = joPoll.getString("voted");
                            creatorName = joPoll.getString("creatorName");
                            creatorGender = joPoll.getString("creatorGender");
                            creatorPhoto = joPoll.getString("creatorPhoto");
                            pollingExpiry = joPoll.getString("pollingExpiry");

                            // Questions is read as a string and parsed again, so the service may
                            // send it as nested JSON text.
                            JSONArray jaChildQues = new JSONArray(joPoll.getString("Questions"));
                            Log.d("PollResultFragment", "childques: " + jaChildQues);

                            // One map holds every question of the poll, keyed by question index
                            HashMap<String, Object> polling = new HashMap<String, Object>();
                            // Totals are shared by every question of the poll, so they are stored
                            // once without an index suffix.
                            polling.put("totalResponse", totalResponse);
                            polling.put("winPercentage", winPercentage);

                            // Each question j writes its values under keys ending in j, so
                            // question 0 uses question0 and optionResponseA0, and question 1 uses
                            // question1 and optionResponseA1.
                            for (int j = 0; j < jaChildQues.length(); j++) {
                                JSONObject joChildQues = jaChildQues.getJSONObject(j);
                                Log.d("PollResultFragment", "joChildQues: " + joChildQues);

                                question = joChildQues.getString("question");
                                questionDescription = joChildQues.getString("questionDescription");
                                JSONArray jaChildOption = new JSONArray(joChildQues.getString("Options"));

                                polling.put("question" + j, question);
                                polling.put("questionDescription" + j, questionDescription);

                                for (int k = 0; k < jaChildOption.length(); k++) {
                                    JSONObject joChildOption = jaChildOption.getJSONObject(k);
                                    Log.d("PollResultFragment", "joChildOption: " + joChildOption);

                                    optionId = joChildOption.getInt("optionId");
                                    option = joChildOption.getString("option");
                                    optionAnswer = joChildOption.getString("optionAnswer");
                                    optionResponse = joChildOption.getString("optionResponse");
                                    responsePercentage = joChildOption.getString("responsePercentage");
                                    // The percentage arrives as text such as "60%"; removing the
                                    // sign leaves "60", which parseInt turns into 60 below. Any
                                    // other non-digit text makes parseInt throw
                                    // NumberFormatException, which the JSONException catch does
                                    // not handle.
                                    responsePercentage = responsePercentage.replace("%", "");

                                    // Only options labelled exactly A or B are stored; options
                                    // with any other label are read and then dropped.
                                    if (option.equals("A")) {
                                        polling.put("optionIdA" + j, optionId);
                                        polling.put("optionA" + j, option);
                                        polling.put("optionAnswerA" + j, optionAnswer);
                                        polling.put("optionResponseA" + j, Integer.parseInt(optionResponse));
                                        polling.put("responsePercentageA" + j, Integer.parseInt(responsePercentage));
                                    }

                                    if (option.equals("B")) {
                                        polling.put("optionIdB" + j, optionId);
                                        polling.put("optionB" + j, option);
                                        polling.put("optionAnswerB" + j, optionAnswer);
                                        polling.put("optionResponseB" + j, Integer.parseInt(optionResponse));
                                        polling.put("responsePercentageB" + j, Integer.parseInt(responsePercentage));
                                    }
                                }
                                Log.d("PollResultFragment", "polling: " + polling);
                                // The same map object is added once per question, so row n of the
                                // list holds the whole poll and the adapter picks question n by
                                // the key suffix matching its position.
                                pollList.add(polling);
                            }
                        }


                    }
                } catch (JSONException e) {
                    // A parse failure stops the loop, keeping whatever rows were already added,
                    // while success stays true, so onPostExecute still renders them.
                    e.printStackTrace();
                    Log.d("PollResultFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PollResultFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // Skips all view work when the fragment is no longer attached, because getResources
            // and getActivity need an attached fragment.
            if (isAdded()) {
                if (success) {

                    pollNameView.setText(pollingTitle);
                    totalResponsesView.setText(getResources().getString(R.string.txt_total_responses) + ": " + totalResponse);
                    minResponseView.setText(getResources().getString(R.string.txt_min_response_required) + ": " + minimumResponse);
                    
                    // A poll counts as valid once total responses reach the minimum: with 10
                    // responses and a minimum of 10 the green success icon is shown, with 8 of 10
                    // the total turns to the error colour and the fail icon is shown.
                    if (totalResponse >= minimumResponse) {
                        totalResponsesView.setTextColor(getResources().getColor(R.color.common_text_color));
                        validPollImage.setImageResource(R.drawable.icn_success_green);
                    } else {
                        totalResponsesView.setTextColor(getResources().getColor(R.color.txt_error));
                        validPollImage.setImageResource(R.drawable.icn_fail_red);
                    }

                    // The listener is attached only after a successful load, so it always passes
                    // the values loaded by this task.
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "PollResultFragment");
                            bundle.putString("pollingExpiry", pollingExpiry);
                            bundle.putString("participant", participant);
                            bundle.putInt("minimumResponse", minimumResponse);
                            bundle.putInt("winPercentage", winPercentage);

                            Fragment fragment = new PollRulesFragment();
                            fragment.setArguments(bundle);

                            // Hides this fragment instead of replacing it, so its views and loaded
                            // state stay intact and popping the back stack shows them again.
                            getActivity().getSupportFragmentManager().beginTransaction().hide(PollResultFragment.this)
                                    .add(R.id.frame_container, fragment)
                                    .addToBackStack("PollResultFragment")
                                    .commit();

                        }
                    });

                    Log.d("Jack", String.valueOf(pollData.length()));

                    try {

                        // Empty from and to arrays stop SimpleAdapter from binding any fields
                        // itself; all binding happens in the overridden getView.
                        adapter = new CustomPollResultAdapter(getActivity(), pollList, R.layout.list_single_poll_result,
                                new String[]{}, new int[]{});
                        resultListView.setAdapter(adapter);
                        resultListView.setTextFilterEnabled(true);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Log.e("PollResultFragment", "Error :" + ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Binds one question per row: the winning option, each option's response count and progress
     * bar, and an expandable detail section.
     */
    public class CustomPollResultAdapter extends SimpleAdapter {

        /**
         * Holds the same list object passed to the constructor, not a copy, so later changes to
         * pollList show after notifyDataSetChanged.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private ImageLoader helper = ImageLoader.getInstance();
        private ArrayList<ProgressBar> pbList = new ArrayList<>();
        private Context context;

        /**
         * Caches a row's child views in the row's tag so recycled rows skip the findViewById
         * calls.
         */
        private class ViewHolder {

            TextView questionTitle, questionOption, percentageText, optionAText, optionBText,
                    optionAnswerAText, optionAnswerBText, percentageAText, percentageBText;
            ProgressBar progressBarA, progressBarB;
            ImageButton moreDetailButton;
            LinearLayout detailLayout;
            Boolean expanded;
            /**
             * Text colour of the percentage label as inflated, kept so a recycled row can undo the
             * error colour set for a tie.
             */
            int defaultPercentageColor;
        }


        public CustomPollResultAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // The cast requires the caller to pass an ArrayList of HashMaps; any other List type
            // throws ClassCastException here.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PollResultFragment", "polllist: " + items);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            final CustomPollResultAdapter.ViewHolder holder;
            try {
                // Only fresh rows are inflated and have their holder built; recycled rows bring
                // their holder in the tag.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_poll_result, null);
                    holder = new CustomPollResultAdapter.ViewHolder();

                    holder.questionTitle = vi.findViewById(R.id.tv_ques_title);
                    holder.questionOption = vi.findViewById(R.id.tv_ques_option);
                    holder.percentageText = vi.findViewById(R.id.tv_ques_percentage);
                    holder.optionAText = vi.findViewById(R.id.tv_ques_option_a);
                    holder.optionBText = vi.findViewById(R.id.tv_ques_option_b);
                    holder.optionAnswerAText = vi.findViewById(R.id.tv_ques_option_ans_a);
                    holder.optionAnswerBText = vi.findViewById(R.id.tv_ques_option_ans_b);
                    holder.percentageAText = vi.findViewById(R.id.tv_percentage_a);
                    holder.percentageBText = vi.findViewById(R.id.tv_percentage_b);
                    holder.moreDetailButton = vi.findViewById(R.id.img_more_detail);
                    holder.progressBarA = vi.findViewById(R.id.progressBar1);
                    holder.progressBarB = vi.findViewById(R.id.progressBar2);
                    holder.detailLayout = vi.findViewById(R.id.ll_ques_detail);
                    // Read right after inflation, before any colour is changed, so it is the
                    // layout's own colour.
                    holder.defaultPercentageColor = holder.percentageText.getCurrentTextColor();

                    vi.setTag(holder);
                } else {
                    holder = (CustomPollResultAdapter.ViewHolder) vi.getTag();
                }
            } catch (Exception e) {
                Log.e("CustomPollResultAdapter", "Error :" + e.getMessage());
                // Without a holder nothing can be bound, so the row is returned as it is, which
                // may be null if inflation failed.
                return vi;
            }

            CustomPollResultAdapter.ViewHolder clickedHolder = holder;

            try {
                // Every position returns the same poll map, so the suffix below is what selects
                // the question.
                HashMap<String, Object> pollResultList = (HashMap<String, Object>) getItem(position);
                int totalResponse = Integer.parseInt(pollResultList.get("totalResponse").toString());
                int winPercentage = Integer.parseInt(pollResultList.get("winPercentage").toString());

                // A missing A or B option makes the toString calls below throw; the catch at the
                // end logs it and leaves this row's earlier values in place.
                String question = (String) pollResultList.get("question" + position);
                String questionDescription = (String) pollResultList.get("questionDescription" + position);
                String option = (String) pollResultList.get("optionA" + position);
                String optionAnswerA = (String) pollResultList.get("optionAnswerA" + position);
                int optionResponseA = Integer.parseInt(pollResultList.get("optionResponseA" + position).toString());
                int responsePercentageA = Integer.parseInt(pollResultList.get("responsePercentageA" + position).toString());

                String optionB = (String) pollResultList.get("optionB" + position);
                String optionAnswerB = (String) pollResultList.get("optionAnswerB" + position);
                int optionResponseB = Integer.parseInt(pollResultList.get("optionResponseB" + position).toString());
                int responsePercentageB = Integer.parseInt(pollResultList.get("responsePercentageB" + position).toString());

                // A recycled row starts in the collapsed state flag regardless of how its previous
                // question was left.
                holder.expanded = false;

                holder.questionTitle.setText(question);
                holder.optionAnswerAText.setText(optionAnswerA);
                holder.optionAnswerBText.setText(optionAnswerB);
                // Counts are shown against the total and bars use the total as their maximum: with
                // 6 of 10 responses the text reads 6/10 and bar A is filled to 6 of 10.
                holder.percentageAText.setText(optionResponseA + "/" + totalResponse);
                holder.percentageBText.setText(optionResponseB + "/" + totalResponse);
                holder.progressBarA.setMax(totalResponse);
                holder.progressBarB.setMax(totalResponse);
                holder.progressBarA.setProgress(optionResponseA);
                holder.progressBarB.setProgress(optionResponseB);

                Log.d("PollResultFragment", position + " " + optionResponseA + " " + totalResponse + " " + optionResponseB + " ");
                Log.d("PollResultFragment", position + " " + holder.progressBarA.getProgress()
                        + " " + holder.progressBarB.getProgress() + " " + holder.progressBarA.getMax() + " " + holder.progressBarB.getMax());

                // Resets the label visibility and colour changed by the tie branch, since this row
                // may have shown a tie before.
                holder.questionOption.setVisibility(View.VISIBLE);
                holder.percentageText.setTextColor(holder.defaultPercentageColor);
                // The larger percentage picks the winner: with A at 60 and B at 40, A's label and
                // 60% are shown, A's circle uses the green shape and B's the grey one.
                if (responsePercentageA > responsePercentageB) {

                    // Both sides of this check set the same label, circles and bar colours, so
                    // exceeding winPercentage changes nothing shown.
                    if (responsePercentageA > winPercentage) {
                        holder.questionOption.setText(option);
                        holder.percentageText.setText(responsePercentageA + "%");
                        holder.optionAText.setBackgroundResource(R.drawable.shape_circle_green);
                        holder.optionBText.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.progressBarA.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                        holder.progressBarB.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);


                    } else {
                        holder.questionOption.setText(option);
                        holder.percentageText.setText(responsePercentageA + "%");
                        holder.optionAText.setBackgroundResource(R.drawable.shape_circle_green);
                        holder.optionBText.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.progressBarA.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                        holder.progressBarB.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                    }

                } else {

                    // On a tie, such as 50 and 50, the option label is hidden, the percentage
                    // turns to the error colour and both circles use the grey shape.
                    if (responsePercentageA == responsePercentageB) {
                        holder.percentageText.setText(responsePercentageA + "%");
                        holder.percentageText.setTextColor(getResources().getColor(R.color.txt_error));
                        holder.questionOption.setVisibility(View.GONE);
                        holder.optionAText.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBText.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.progressBarA.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                        holder.progressBarB.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);

                    } else {

                        // Reached only when B is strictly higher; as in A's case, both sides of
                        // this check set the same values.
                        if (responsePercentageB > winPercentage) {
                            holder.questionOption.setText(optionB);
                            holder.percentageText.setText(responsePercentageB + "%");
                            holder.optionAText.setBackgroundResource(R.drawable.shape_circle_grey);
                            holder.optionBText.setBackgroundResource(R.drawable.shape_circle_green);
                            holder.progressBarA.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                            holder.progressBarB.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);

                        } else {
                            holder.questionOption.setText(optionB);
                            holder.percentageText.setText(responsePercentageB + "%");
                            holder.optionAText.setBackgroundResource(R.drawable.shape_circle_grey);
                            holder.optionBText.setBackgroundResource(R.drawable.shape_circle_green);
                            holder.progressBarA.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                            holder.progressBarB.getProgressDrawable().setColorFilter(Color.parseColor("#1de702"), PorterDuff.Mode.SRC_IN);
                        }

                    }

                }

                // A new listener replaces the old one on each bind; it flips the captured holder's
                // flag and shows or hides the detail section to match.
                holder.moreDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickedHolder.expanded) {
                            clickedHolder.expanded = false;
                            clickedHolder.detailLayout.setVisibility(View.GONE);
                        } else {
                            clickedHolder.expanded = true;
                            clickedHolder.detailLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } catch (Exception ex) {
                // Any binding failure is only logged, and the row is still returned to the list.
                Log.e("CustomPollResultAdapter", "Error :" + ex.getMessage());
            }
            return vi;
        }

    }

}
