/*
 * Fetches one poll from the project web service, shows each of its questions with two answer
 * circles A and B, records one chosen option id per question and posts the choices back as a
 * comma-separated list. onCreate reads the session token and the pollingId and userType arguments.
 * onCreateView binds the views, and setupListeners ends by starting loadPollDetail.
 * GetPollDetailTask parses the reply into fields and questionList maps on a background thread,
 * then builds one row per map whose click listeners edit selectedOptionIds. The vote button checks
 * that every question is answered before submitVote runs VoteTask, and a successful vote opens a
 * dialog leading to a fragment chosen by userType; both tasks share the requestParams, response,
 * success and error fields.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class VotingFragment extends Fragment {
    /**
     * These action names are sent as sAction. GetPollDetailTask also compares getPollingAction by
     * reference, so the task must be handed this same field. companyId stays empty when there is
     * no session.
     */
    private String companyId = "", token, getPollingAction = "getPolling", doPollingAction = "doPolling";
    SessionManager sessionManager;
    /**
     * response, success and error are written by whichever task ran last, on its background
     * thread, and read back in that task's onPostExecute.
     */
    HashMap<String, Object> response;
    /**
     * One RequestParams instance is shared by both tasks. Each put replaces a key of the same
     * name, and keys set by one task stay in the map for the other unless they are overwritten.
     */
    RequestParams requestParams = new RequestParams();
    Boolean success;
    /**
     * After parsing, questions holds the Questions array of the last poll in the reply. The vote
     * button compares its length with the number of chosen options.
     */
    JSONArray questions, options, pollData;
    String error;
    private String question, questionDescription, option, optionAnswer, optionResponse, responsePercentage, participant, pollingExpiry, creatorName, creatorGender, creatorPhoto, expiryDays, voted, pollingStatus, pollingDesc, pollingTitle, optionId;
    /**
     * selectedPollingId is the id from the arguments and is used for both fetching and voting.
     * pollingId is overwritten with the id found in the server reply.
     */
    private int pollingId, winPercentage, minimumResponse, totalResponse, selectedPollingId;
    /**
     * Holds one map per question, with keys "question", "questionDescription" and "questionNum"
     * plus per-option keys ending in A or B. It is filled on the background thread and read in
     * onPostExecute.
     */
    ArrayList<HashMap<String, Object>> questionList = new ArrayList<HashMap<String, Object>>();
    private LinearLayout questionListLayout, voteLayout;
    private TextView fragmentNameView, questionTitleView, questionDescView, optionAnswerAView, optionAnswerBView, pollNameView, pollDescView, questionNumView, errorView;
    /**
     * These are parallel arrays indexed by row position, so each click listener can recolour both
     * circles of its own question.
     */
    private TextView[] optionAViews, optionBViews;
    private Button voteButton;
    private ImageButton backButton;
    private AlertDialog dialog;
    /**
     * Holds at most one option id per question, because the click handlers replace a question's
     * earlier choice in place instead of adding a second one. The order follows when each question
     * was first answered, not the question order.
     */
    ArrayList<String> selectedOptionIds = new ArrayList<String>();
    /**
     * userType comes from the arguments and decides which fragment opens after a successful vote.
     * optionIdList is rebuilt on each vote press.
     */
    private String fromFragment = "", userType, optionIdList = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // Without a logged-in session, token stays null and companyId stays empty.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");// get user session company id value
            token = user.get("token");
        }

        //get extra data passed in from previous fragment
        Bundle bundle = getArguments();
        // When no arguments are passed, selectedPollingId stays 0 and userType stays null.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            selectedPollingId = bundle.getInt("pollingId");
            userType = bundle.getString("userType");
            Log.d("VotingFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_voting, container, false);
        // Binding must come first, because setupListeners attaches listeners to these views and
        // then starts the poll load.
        bindViews(view);
        setupListeners();

        return view;
    }

    public void bindViews(View view) {
        fragmentNameView = (TextView) view.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        voteLayout = (LinearLayout) view.findViewById(R.id.ll_vote);
        pollNameView = (TextView) view.findViewById(R.id.tv_poll_name);
        pollDescView = (TextView) view.findViewById(R.id.tv_poll_desc);
        voteButton = (Button) view.findViewById(R.id.btn_vote);
        errorView = (TextView) view.findViewById(R.id.tv_error);
        questionListLayout = (LinearLayout) view.findViewById(R.id.ll_ques_list);

        fragmentNameView.setText(getResources().getString(R.string.txt_vote));
    }

    //load poll detail
    public void loadPollDetail(int pollId) {
        // The network check runs first, then the device check. If either fails, any progress
        // dialog is dismissed and a message is shown instead of starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Cleared before the task starts so that a reload does not append duplicate
                // question maps.
                questionList.clear();
                new GetPollDetailTask(getPollingAction, token, pollId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    //get poll detail task for background
    private class GetPollDetailTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;
        private final int pollingId;

        /**
         * Captures the action, token and id at creation, so the background thread does not read
         * them from the fragment.
         */
        GetPollDetailTask(String action, String token, int pollingId) {
            webService = new WebService();
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog is closed in onPostExecute.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Writes into the fragment's shared requestParams. The three keys overwrite values
            // left there by earlier requests.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            response = webService.invokeProjectService(requestParams);

            // Both "success" and "error" are read with toString, so the reply map must contain
            // both keys or a NullPointerException is thrown on the background thread.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                try {
                    // This compares string references. It is true here only because loadPollDetail
                    // passes the getPollingAction field itself.
                    if (action == getPollingAction) {
                        // "data" arrives as JSON text in which each element is a poll. With
                        // several polls, the scalar fields end up holding the last poll's values,
                        // while questionList collects the questions of all of them.
                        pollData = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollData.length(); i++) {
                            JSONObject childPoll = pollData.getJSONObject(i);
                            // Qualified with VotingFragment.this to set the fragment's field,
                            // because the task has its own final pollingId.
                            VotingFragment.this.pollingId = childPoll.getInt("pollingId");
                            pollingTitle = childPoll.getString("pollingTittle");
                            pollingDesc = childPoll.getString("pollingDesc");
                            participant = childPoll.getString("participant");
                            minimumResponse = childPoll.getInt("minimumResponse");
                            totalResponse = childPoll.getInt("totalResponse");
                            winPercentage = childPoll.getInt("winPercentage");
                            pollingStatus = childPoll.getString("pollingStatus");
                            expiryDays = childPoll.getString("expiryDays");
                            voted = childPoll.getString("voted");
                            creatorName = childPoll.getString("creatorName");
                            creatorGender = childPoll.getString("creatorGender");
                            creatorPhoto = childPoll.getString("creatorPhoto");
                            pollingExpiry = childPoll.getString("pollingExpiry");
                            questions = new JSONArray(childPoll.getString("Questions"));

                            for (int j = 0; j < questions.length(); j++) {
                                JSONObject joChildQues = questions.getJSONObject(j);
                                Log.d("VotingFragment", "joChildQues: " + joChildQues);
                                question = joChildQues.getString("question");
                                questionDescription = joChildQues.getString("questionDescription");
                                options = new JSONArray(joChildQues.getString("Options"));
                                HashMap<String, Object> quesHmap = new HashMap<String, Object>();
                                quesHmap.put("question", question);
                                quesHmap.put("questionDescription", questionDescription);

                                //index or number of question
                                int n = j + 1;
                                quesHmap.put("questionNum", n + ".");

                                for (int k = 0; k < options.length(); k++) {
                                    JSONObject joChildOption = options.getJSONObject(k);
                                    Log.d("VotingFragment", "joChildOption: " + joChildOption);
                                    optionId = joChildOption.getString("optionId");
                                    option = joChildOption.getString("option");
                                    optionAnswer = joChildOption.getString("optionAnswer");
                                    optionResponse = joChildOption.getString("optionResponse");
                                    responsePercentage = joChildOption.getString("responsePercentage");
                                    // The percent sign is stripped so that "45%" becomes 45
                                    // through Integer.parseInt. A value such as "45.5" throws
                                    // NumberFormatException, which the JSONException handler below
                                    // does not catch.
                                    responsePercentage = responsePercentage.replace("%", "");

                                    // Only options labelled exactly "A" or "B" are stored, and
                                    // others are skipped. A later option with the same label
                                    // overwrites the earlier keys.
                                    if (option.equals("A")) {
                                        quesHmap.put("optionIdA", optionId);
                                        quesHmap.put("optionA", option);
                                        quesHmap.put("optionAnswerA", optionAnswer);
                                        quesHmap.put("optionResponseA", optionResponse);
                                        quesHmap.put("responsePercentageA", Integer.parseInt(responsePercentage));

                                    }
                                    if (option.equals("B")) {
                                        quesHmap.put("optionIdB", optionId);
                                        quesHmap.put("optionB", option);
                                        quesHmap.put("optionAnswerB", optionAnswer);
                                        quesHmap.put("optionResponseB", optionResponse);
                                        quesHmap.put("responsePercentageB", Integer.parseInt(responsePercentage));
                                    }

                                }
                                questionList.add(quesHmap);
                            }

                        }
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.d("VotingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("VotingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure, only the progress dialog is dismissed. error holds the server message,
            // but it is not shown here.
            if (success) {
                pollNameView.setText(pollingTitle);
                pollDescView.setText(pollingDesc);
                Log.d("Robin",String.valueOf(pollData.length()));
                try {
                    // Removes the rows from any earlier load before rebuilding.
                    questionListLayout.removeAllViews();

                    // Both arrays are sized to questionList, so index i matches row i and its
                    // listeners.
                    optionAViews = new TextView[questionList.size()];
                    optionBViews = new TextView[questionList.size()];
                    for (int i = 0; i < questionList.size(); i++) {
                        View questionView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_preview_question, null);
                        questionNumView = (TextView) questionView.findViewById(R.id.tv_ques_num);
                        questionTitleView = (TextView) questionView.findViewById(R.id.tv_ques_title);
                        questionDescView = (TextView) questionView.findViewById(R.id.tv_ques_desc);
                        optionAViews[i] = (TextView) questionView.findViewById(R.id.tv_ques_option_a);
                        optionBViews[i] = (TextView) questionView.findViewById(R.id.tv_ques_option_b);
                        optionAnswerAView = (TextView) questionView.findViewById(R.id.tv_ques_option_ans_a);
                        optionAnswerBView = (TextView) questionView.findViewById(R.id.tv_ques_option_ans_b);

                        questionNumView.setText(questionList.get(i).get("questionNum").toString());
                        questionTitleView.setText(questionList.get(i).get("question").toString());
                        questionDescView.setText(questionList.get(i).get("questionDescription").toString());
                        // The description line is hidden when the description is an empty string.
                        if (!questionList.get(i).get("questionDescription").toString().equals(""))
                        {
                            questionDescView.setVisibility(View.VISIBLE);
                            questionDescView.setText(questionList.get(i).get("questionDescription").toString());
                        }
                        else
                            questionDescView.setVisibility(View.GONE);
                        // If a question lacks option A or B, get returns null and toString throws.
                        // The catch below logs this, and rows after that question are not built.
                        optionAnswerAView.setText(questionList.get(i).get("optionAnswerA").toString());
                        optionAnswerBView.setText(questionList.get(i).get("optionAnswerB").toString());

                        // set onclick event for option A and B TextView in respective question
                        final String optionIdA = questionList.get(i).get("optionIdA").toString();
                        final String optionIdB = questionList.get(i).get("optionIdB").toString();
                        // Copied into a final local so each listener refers to its own row. The
                        // two ids are captured the same way.
                        final int index = i;
                        optionAViews[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen circle turns green and the other one grey.
                                optionAViews[index].setBackgroundResource(R.drawable.shape_circle_green);
                                optionBViews[index].setBackgroundResource(R.drawable.shape_circle_grey);
                                Log.d("VotingFragment", "optionida: " + optionIdA);

                                // There are three cases. If neither id of this question is listed,
                                // A is appended. If A is already listed, it is removed and
                                // reinserted at the same index, leaving the list unchanged. If B
                                // is listed, A replaces it at B's position. For example, with list
                                // ["5","12"], A "11" and B "12": indexOf("12") is 1, removing
                                // leaves ["5"], and add(1,"11") gives ["5","11"].
                                if (!selectedOptionIds.contains(optionIdA) && !selectedOptionIds.contains(optionIdB))
                                {
                                    selectedOptionIds.add(optionIdA);
                                }
                                else if (selectedOptionIds.contains(optionIdA))
                                {
                                    int index = selectedOptionIds.indexOf(optionIdA);
                                    selectedOptionIds.remove(optionIdA);
                                    selectedOptionIds.add(index, optionIdA);
                                }
                                else if (selectedOptionIds.contains(optionIdB))
                                {
                                    int index = selectedOptionIds.indexOf(optionIdB);
                                    selectedOptionIds.remove(optionIdB);
                                    selectedOptionIds.add(index, optionIdA);
                                }
                            }
                        });

                        optionBViews[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Mirrors the option A handler, putting B's id into this
                                // question's slot.
                                optionAViews[index].setBackgroundResource(R.drawable.shape_circle_grey);
                                optionBViews[index].setBackgroundResource(R.drawable.shape_circle_green);
                                Log.d("VotingFragment", "optionidb: " + optionIdB);
                                if (!selectedOptionIds.contains(optionIdA) && !selectedOptionIds.contains(optionIdB))
                                {
                                    selectedOptionIds.add(optionIdB);
                                }
                                else if (selectedOptionIds.contains(optionIdA))
                                {
                                    int index = selectedOptionIds.indexOf(optionIdA);
                                    selectedOptionIds.remove(optionIdA);
                                    selectedOptionIds.add(index, optionIdB);
                                }
                                else if (selectedOptionIds.contains(optionIdB))
                                {
                                    int index = selectedOptionIds.indexOf(optionIdB);
                                    selectedOptionIds.remove(optionIdB);
                                    selectedOptionIds.add(index, optionIdB);
                                }
                            }
                        });
                        questionListLayout.addView(questionView);
                    }

                } catch (Exception e) {
                    Log.e("VotingFragment", "Error :" + e.getMessage());
                }

            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setupListeners() {
        // Hide soft keyboard when user touch any empty space
        voteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so it still reaches the layout's
                // normal handling.
                return false;
            }
        });

        // Set event for back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous entry on the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("VotingFragment", "1optionidlist: " + selectedOptionIds);
                //check if all questions have chosen option
                if (questions == null || questions.length() != selectedOptionIds.size())
                    errorView.setVisibility(View.VISIBLE);
                else {
                    errorView.setVisibility(View.INVISIBLE);
                    // Reset on every press so that a retry does not append to the previous string.
                    optionIdList = "";
                    for (int i = 0; i < selectedOptionIds.size(); i++){
                        // Each id is parsed and printed back: ["3","07"] becomes "3,7". A
                        // non-numeric id throws NumberFormatException here, and ids appear in
                        // selection order.
                        optionIdList += String.valueOf(Integer.parseInt(selectedOptionIds.get(i)));
                        if (i != selectedOptionIds.size() - 1)
                            optionIdList += ",";
                    }

                    Log.d("VotingFragment", "2optionidlist: " + optionIdList);
                    // Votes for selectedPollingId from the arguments, not for the id parsed from
                    // the reply.
                    submitVote(selectedPollingId, optionIdList);
                }


            }
        });

        // load data to display in the list view
        loadPollDetail(selectedPollingId);
    }

    //submit the selected options
    public void submitVote(int pollId, String optionId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // questionList is emptied, but the rows already built stay on screen.
                questionList.clear();
                new VoteTask(doPollingAction, token, pollId, optionId).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    //vote task for background
    private class VoteTask extends AsyncTask<Void, Void, Void> {
        WebService webService;
        private final String action;
        private final String token;
        private final int pollingId;
        private final String optionIds;


        VoteTask(String action, String token, int pollingId, String optionIds) {
            webService = new WebService();
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.optionIds = optionIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            // iOptionsId carries the comma-separated list built by the vote button.
            requestParams.put("iOptionsId", optionIds);

            response = webService.invokeProjectService(requestParams);

            // No data is parsed from this reply; only the success flag decides what onPostExecute
            // does.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("VotingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // On failure the loading dialog closes and nothing else is shown.
            if (success) {
                showSuccessDialog();
            }
        }
    }

    /**
     * Builds a confirmation dialog from dialog_common that cannot be cancelled, and whose OK
     * button replaces this fragment with the next screen.
     */
    private void showSuccessDialog() {
        // initialize custom dialog
        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogView = li.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        //set dialog_common layout to alertDialog builder
        alertDialogBuilder.setView(dialogView);

        //prevent user to cancel dialog by tapping around the outside
        alertDialogBuilder.setCancelable(false);

        // set message dialog
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button confirmBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView dialogMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        //validate platform version
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        // On API level 21 and above, drawable backgrounds are applied to the layout and the
        // button. Older versions keep the layout's defaults.
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            confirmBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure to load the icon or message is only logged, and the dialog is still shown.
        try {
            dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
            dialogMsg.setText(getResources().getString(R.string.txt_response_success_msg));
        } catch (Exception e) {
            Log.e("VotingFragment", "" + e.getMessage());
        }

        //create alert dialog
        dialog = alertDialogBuilder.create();

        // The window background is made transparent so that only the layout's own background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        //btn ok click
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "VotingFragment");
                Fragment nextFrag;
                // Residents and resident owners go to SharedPollFragment, and all other user types
                // go to TabEPollingFragment. userType must be non-null here, since it comes from
                // the arguments.
                if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")){
                    nextFrag = new SharedPollFragment();
                }else{
                    nextFrag = new TabEPollingFragment();
                }
                nextFrag.setArguments(bundle);
                // replace is committed without addToBackStack, so this transaction is not recorded
                // on the back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, nextFrag)
                        .commit();
            }
        });
    }
}
