/*
 * Shows one poll's details and results: it reads the login session and fragment arguments, calls
 * the web service in a background task, and turns the returned JSON into two expandable groups,
 * poll details and results. onCreate must run first, because the task sends the token and
 * pollingId it stores there; onCreateView then binds the views and starts the fetch. The task
 * fills shared lists and maps, which PollDetailAdapter then reads as its groups and children. The
 * result child compares the response count with the minimum, sets isPollValid, and on that basis
 * picks ValidPollQuestionAdapter, which shows counts and pass or fail per question, or
 * QuestionAdapter, which shows only the option texts.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * GetPollingTask fills the fields below off the main thread, and the adapters read them later on
 * the main thread. The hand-over happens in the task's onPostExecute, which creates the adapter
 * only after parsing has finished.
 */
public class PollResultNewFragment extends Fragment {
    private final String logTag = "PollResultNewFragment";
    /**
     * These come from the session in onCreate, except status, which comes from the fragment
     * arguments and is shown in the header.
     */
    private String token, status, usertype, userId, username;
    /**
     * These are scratch values that are overwritten for each poll, question and option while
     * parsing. After the loop they hold the last poll's values, so the title and description set
     * in onPostExecute come from the last poll in the data array.
     */
    private String condoId,companyId,pollingTitle,pollingDesc,minimumResponse,pollId,questionTitle,
            answer,optionText,optionIdText,optionAnswerText,optionResponseValue,optionResponsePercentage,
            totalResponse,pollingStatus,winPercentage,expiryDays,canVote,voted,pollCreatorId,canVoteStatus,pollingExpiry,
            questionText,questionNum,answerRaw,modifiedTime,optionIdValue,optionLetter,optionAnswerValue,optionResponseCount,
            responsePercentageText,hasAdmin,hasCommittee,hasResidentOwner,hasResident,maximumResponse;
    private SessionManager sessionManager;
    /**
     * This is sent as sAction, and doInBackground compares the task's action against it. JSON is
     * only parsed when the two match.
     */
    private String actionName = "getPolling2";
    ProgressDialog progressDialog;
    /**
     * The request parameters are a field, so every run of the task fills the same object. Putting
     * the same three keys again replaces the earlier values.
     */
    RequestParams requestParams = new RequestParams();
    JSONArray pollsArray, questionsArray;
    /**
     * This holds one details map per poll. These maps are the children of the "poll details"
     * group.
     */
    ArrayList<HashMap<String, Object>> pollList = new ArrayList<>();
    /**
     * This holds one map per question, with its question, answer and OptionList. The same list
     * object is also stored in each result summary under "questionList".
     */
    ArrayList<HashMap<String, Object>> questionList = new ArrayList<>();
    /**
     * This is replaced with a fresh list for every question, so each question map keeps its own
     * options.
     */
    ArrayList<HashMap<String, Object>> optionList = new ArrayList<>();
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;
    /**
     * This holds one result summary per poll (title, description, totals, questions). These maps
     * are the children of the "result" group.
     */
    ArrayList<HashMap<String, Object>> pollResultList = new ArrayList<>();
    /**
     * These are the group header maps, each keyed by "groupTitle". A successful parse always
     * leaves exactly two: details first, then result.
     */
    ArrayList<HashMap<String, Object>> tier1List = new ArrayList<>();
    /**
     * The keys are the same localized title strings stored in tier1List, and the adapter finds a
     * group's children by looking up its title here.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> tier2Map = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    private String fragmentFrom;
    private String fragmentFromRoot;

    private String pollingId;

    private ExpandableListView pollListView;
    private LinearLayout rootLayout;
    private ImageButton backButton;
    private TextView hostNameView;
    private TextView pollTitleView, pollDescriptionView;
    private PollDetailAdapter pollDetailAdapter;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter questionAdapter;

    /**
     * The defaults keep these strings non-null, so the string calls in onPostExecute can run even
     * if no poll was parsed.
     */
    public PollResultNewFragment(){
        token = "";
        userId = "";
        username = "";
        usertype = "";
        pollingTitle = "";pollingDesc = "";modifiedTime="";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is created here so that GetPollingTask.onPreExecute can show it. It needs
        // getActivity(), so the fragment must already be attached.
        progressDialog = new ProgressDialog(getActivity());

        // Session class instance
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Login is enforced before the stored user details are read below.
        sessionManager.requireLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get token
        token = user.get("token");
        usertype = user.get("usertype");
        userId = user.get("userid");
        username = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d(logTag, "usertype: "+usertype);

        //get bundle
        Bundle bundle = this.getArguments();
        // Arguments are optional here, and without them these fields stay null.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            // getInt returns 0 when the key is missing, so pollingId becomes "0" in that case. It
            // is kept as a string because that is how it is put into the request.
            pollingId = String.valueOf(bundle.getInt("pollingId"));
            // status is shown in the header. It also decides how each question's answer is parsed:
            // as an object when it equals the localized "voted" text, otherwise as plain text.
            status = bundle.getString("status");
            bundleCreatorId = bundle.getString("creatorId");

            Log.d(logTag, "bundle: "+bundle+fragmentFrom);
        }
    }

    String bundleCreatorId;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, because the fragment manager attaches
        // the returned view itself.
        View view = inflater.inflate(R.layout.fragment_poll_result_new2,container,false);

        // bindViews must run before setListeners, because the listeners are set on the views it
        // looks up. bindViews also starts the network fetch.
        bindViews(view);
        setListeners();

        return view;
    }

    public void bindViews(View view){
        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        pollListView = view.findViewById(R.id.lv_poll);
        rootLayout = view.findViewById(R.id.ll_root);
        pollTitleView = view.findViewById(R.id.tv_poll_title);
        pollDescriptionView = view.findViewById(R.id.tv_poll_description);

        // The header text is the status argument as passed in.
        hostNameView.setText(status);

        // The fetch starts only after every view is bound, because onPostExecute writes to the
        // title, description and list views.
        fetchPollData();
    }

    public void hideKeyboard(View v) {
        // This hides the soft keyboard for whichever window holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setListeners(){
        //exit keyboard
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The keyboard is hidden only when the touched root layout itself has focus.
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }
                // Returning false leaves the touch unconsumed, so the event still goes on to
                // normal handling.
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's name is compared case-insensitively. When the screen was opened
                // from NotificationDialogActivity, back goes through the activity's own back
                // handling.
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    // popBackStack() is called on the support fragment manager when the screen was not opened
                    // from NotificationDialogActivity.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });
    }

    private void fetchPollData(){
        // Network availability is checked first, then device compatibility. The task starts only
        // when both pass.
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCompatible()) {
                new GetPollingTask(actionName,token,pollingId).execute();
                // The shared static pendingLogout flag is cleared once the request has been
                // started.
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                // This fragment's progressDialog has not been shown yet, because only onPreExecute
                // shows it. The error paths therefore dismiss only the CommonUtilities dialog
                // before showing the message.
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * This is a flat list of question maps across every poll in the response, numbered from 1
     * within each poll. Options are stored under letter-suffixed keys such as optionAnswerA and
     * optionResponseB. Both question adapters read this list.
     */
    ArrayList<HashMap<String, Object>> allQuestionList = new ArrayList<>();
    /**
     * participantRoles collects localized role names from the poll's Y/N flags. participantsText
     * is the joined sentence built from them and stored in the details map.
     */
    private ArrayList<String> participantRoles = new ArrayList<>();
    private String participantsText = "";
    /**
     * The action, token and pollingId are fixed when the task is built. onPreExecute and
     * onPostExecute run on the main thread around doInBackground, which runs on a worker thread
     * and writes the fragment's shared fields.
     */
    private class GetPollingTask extends AsyncTask<Void,Void,Boolean> {
        private final String action;
        private final String token;
        private final String pollingId;
        WebService webService = new WebService();

        GetPollingTask(String action,String token,String pollingId){
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The same three keys are written on every run, so a repeated fetch sends the current
            // action, token and poll id.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            // The service result is expected to contain "success" and "error" entries, because
            // toString() is called on both without a null check.
            response = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // Every shared list and map is emptied before parsing, even when the request failed,
            // so a repeated run never appends to earlier results.
            tier1List.clear();
            tier2Map.clear();
            pollList.clear();
            questionList.clear();
            optionList.clear();
            participantRoles.clear();
            pollResultList.clear();
            allQuestionList.clear();
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            // JSON is parsed only when the service reported success. Otherwise the cleared lists
            // stay empty and only an error is logged.
            if(success) {
                try {
                    // Get all JSONArray from the response
                    if (action.equals(actionName)) {
                        // "data" holds a JSON array of polls, which is normally the single poll
                        // requested by iPollingId.
                        pollsArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollsArray.length(); i++) {
                            JSONObject singlePoll = pollsArray.getJSONObject(i);
                            pollId = singlePoll.getString("pollingId");
                            pollingTitle = singlePoll.getString("pollingTittle");
                            pollingDesc = singlePoll.getString("pollingDesc");
                            minimumResponse = singlePoll.getString("minimumResponse");
                            totalResponse = singlePoll.getString("totalResponse");
                            winPercentage = singlePoll.getString("winPercentage");
                            pollingStatus = singlePoll.getString("pollingStatus");
                            expiryDays = singlePoll.getString("expiryDays");
                            modifiedTime = singlePoll.getString("modifiedtime");
                            canVote = singlePoll.getString("canVote");
                            voted = singlePoll.getString("voted");
                            pollCreatorId = singlePoll.getString("creatorId");
                            canVoteStatus = singlePoll.getString("canVote");
                            pollingExpiry = singlePoll.getString("pollingExpiry");
                            hasAdmin = singlePoll.getString("hasAdmin");
                            hasCommittee = singlePoll.getString("hasCommittee");
                            hasResidentOwner = singlePoll.getString("hasResidentOwner");
                            hasResident = singlePoll.getString("hasResident");
                            maximumResponse = singlePoll.getString("maximunResponse");

                            // Each flag counts only when it equals "Y", ignoring case. Roles are
                            // added in a fixed order: administrator, committee member, unit owner,
                            // resident.
                            if(hasAdmin.equalsIgnoreCase("Y")){
                                participantRoles.add(getResources().getString(R.string.txt_administrator));
                            }
                            if(hasCommittee.equalsIgnoreCase("Y")){
                                participantRoles.add(getResources().getString(R.string.txt_committee_member));
                            }
                            if(hasResidentOwner.equalsIgnoreCase("Y")){
                                participantRoles.add(getResources().getString(R.string.txt_role_unit_owner));
                            }
                            if(hasResident.equalsIgnoreCase("Y")){
                                participantRoles.add(getResources().getString(R.string.txt_role_resident));
                            }

                            // Roles are joined into a sentence and appended to participantsText.
                            // For example, [Admin, Committee, Resident] gives "Admin, " at j=0,
                            // "Committee and " at j=1 (size-2) and "Resident" at j=2, so the
                            // result is "Admin, Committee and Resident". With one role, that role
                            // replaces the text instead.
                            for(int j=0;j<participantRoles.size();j++){
                                String participant = participantRoles.get(j);
                                if(participantRoles.size()>1){
                                    if(j == participantRoles.size()-2){
                                        participant = participant+" "+getResources().getString(R.string.txt_and)+" ";
                                    } else if (j == participantRoles.size()-1){
                                        participant = participant;
                                    } else {
                                        participant = participant+", ";
                                    }
                                    participantsText = participantsText+participant;
                                } else {
                                    participantsText = participant;
                                }
                            }

                            // This local map hides the field of the same name inside the loop
                            // body. Here it is this poll's details map, while after the loop
                            // tier2Map again means the group-title map.
                            HashMap<String, Object> tier2Map = new HashMap<>();
                            tier2Map.put("pollingId",pollId);
                            tier2Map.put("pollingTittle",pollingTitle);
                            tier2Map.put("pollingDesc",pollingDesc);
                            tier2Map.put("minimumResponse",minimumResponse);
                            tier2Map.put("totalResponse",totalResponse);
                            tier2Map.put("winPercentage",winPercentage);
                            tier2Map.put("pollingStatus",pollingStatus);
                            tier2Map.put("expiryDays",expiryDays);
                            tier2Map.put("modifiedtime",modifiedTime);
                            tier2Map.put("canVote",canVote);
                            tier2Map.put("voted",voted);
                            tier2Map.put("creatorId",pollCreatorId);
                            tier2Map.put("creatorName",canVoteStatus);
                            tier2Map.put("pollingExpiry",pollingExpiry);
                            tier2Map.put("participants",participantsText);
                            tier2Map.put("maximumResponse",maximumResponse);
                            // Questions arrives as a JSON array. If it is missing, or any
                            // getString key is absent, a JSONException ends parsing at that point.
                            questionsArray = new JSONArray(singlePoll.get("Questions").toString());
                            for (int j = 0; j < questionsArray.length(); j++) {
                                JSONObject singleQuestion = questionsArray.getJSONObject(j);
                                questionTitle = singleQuestion.getString("question");
                                // When status equals the localized "voted" text, answer must be a
                                // JSON object and its selectedOptionId is used. Otherwise answer
                                // is read as a plain string. A mismatch throws JSONException.
                                if(status.equals(getResources().getString(R.string.txt_voted))) {
                                    answer = singleQuestion.getJSONObject("answer").getString("selectedOptionId");
                                } else {
                                    answer = singleQuestion.getString("answer");
                                }

                                HashMap<String, Object> question = new HashMap<>();
                                question.put("question",questionTitle);
                                question.put("answer",answer);


                                // answerRaw is always the string form of "answer", so in the voted
                                // case it is the whole object's JSON text.
                                answerRaw = singleQuestion.getString("answer");
                                questionText = singleQuestion.getString("question");
                                // The question number is the 1-based index within its poll, so it
                                // restarts at 1 for each poll.
                                questionNum = String.valueOf(j+1);

                                HashMap<String, Object> map = new HashMap<>();
                                map.put("question",questionText);
                                map.put("questionNum",questionNum);
                                map.put("answer",answerRaw);
                                // Poll-level totals are copied into every question map, so
                                // ValidPollQuestionAdapter can draw per-question bars without
                                // looking up the poll.
                                map.put("totalResponse",totalResponse);
                                map.put("minimumResponse",minimumResponse);
                                map.put("winPercentage",winPercentage);

                                JSONArray optionArray = new JSONArray(singleQuestion.get("Options").toString());
                                // A new list per question keeps earlier questions' OptionList
                                // entries from being overwritten.
                                optionList = new ArrayList<>();
                                for (int k = 0; k < optionArray.length(); k++) {
                                    JSONObject singleOption = optionArray.getJSONObject(k);
                                    optionIdText = singleOption.getString("optionId");
                                    optionText = singleOption.getString("option");
                                    optionAnswerText = singleOption.getString("optionAnswer");
                                    optionResponseValue = singleOption.getString("optionResponse");
                                    optionResponsePercentage = singleOption.getString("responsePercentage");

                                    HashMap<String, Object> listMap = new HashMap<>();
                                    listMap.put("optionId",optionIdText);
                                    listMap.put("option",optionText);
                                    listMap.put("optionAnswer",optionAnswerText);
                                    listMap.put("optionResponse",optionResponseValue);
                                    listMap.put("responsePercentage",optionResponsePercentage);

                                    optionList.add(listMap);

                                    optionIdValue = singleOption.getString("optionId");
                                    optionLetter = singleOption.getString("option");
                                    optionAnswerValue = singleOption.getString("optionAnswer");
                                    optionResponseCount = singleOption.getString("optionResponse");
                                    responsePercentageText = singleOption.getString("responsePercentage");

                                    // Each option is filed under keys suffixed with its letter,
                                    // matched ignoring case, but the suffix is always uppercase,
                                    // so "a" ends up under optionAnswerA. An option whose letter
                                    // is not A to E still goes into optionList but adds no keys to
                                    // the flat map.
                                    if (optionLetter.equalsIgnoreCase("A")) {
                                        map.put("optionA", optionLetter);
                                        map.put("optionIdA", optionIdValue);
                                        map.put("optionAnswerA", optionAnswerValue);
                                        map.put("optionResponseA", optionResponseCount);
                                        map.put("responsePercentageA", responsePercentageText);
                                    } else if (optionLetter.equalsIgnoreCase("B")) {
                                        map.put("optionB", optionLetter);
                                        map.put("optionIdB", optionIdValue);
                                        map.put("optionAnswerB", optionAnswerValue);
                                        map.put("optionResponseB", optionResponseCount);
                                        map.put("responsePercentageB", responsePercentageText);
                                    } else if (optionLetter.equalsIgnoreCase("C")) {
                                        map.put("optionC", optionLetter);
                                        map.put("optionIdC", optionIdValue);
                                        map.put("optionAnswerC", optionAnswerValue);
                                        map.put("optionResponseC", optionResponseCount);
                                        map.put("responsePercentageC", responsePercentageText);
                                    } else if (optionLetter.equalsIgnoreCase("D")) {
                                        map.put("optionD", optionLetter);
                                        map.put("optionIdD", optionIdValue);
                                        map.put("optionAnswerD", optionAnswerValue);
                                        map.put("optionResponseD", optionResponseCount);
                                        map.put("responsePercentageD", responsePercentageText);

                                    } else if (optionLetter.equalsIgnoreCase("E")) {
                                        map.put("optionE", optionLetter);
                                        map.put("optionIdE", optionIdValue);
                                        map.put("optionAnswerE", optionAnswerValue);
                                        map.put("optionResponseE", optionResponseCount);
                                        map.put("responsePercentageE", responsePercentageText);
                                    }
                                }
                                // The flat map feeds the recycler adapters. The nested question
                                // map, with its own option list, goes into questionList.
                                allQuestionList.add(map);
                                question.put("OptionList",optionList);
                                questionList.add(question);
                            }
                            Log.d(logTag, "elv Ques List: "+allQuestionList.toString());

                            // The result summary's totalResponse and minimumResponse keys are the
                            // ones getChildView reads for the result group. It has no expiry or
                            // participants keys, so those come back null there.
                            HashMap<String, Object> tier1Map = new HashMap<>();
                            tier1Map.put("pollingTittle",pollingTitle);
                            tier1Map.put("pollingDesc",pollingDesc);
                            tier1Map.put("totalResponse",totalResponse);
                            tier1Map.put("minimumResponse",minimumResponse);
                            tier1Map.put("questionList",questionList);
                            pollResultList.add(tier1Map);

                            pollList.add(tier2Map);
                        }

                        //list tier1
                        HashMap<String, Object> titleTier1Map = new HashMap<>();
                        String titlePoll = getResources().getString(R.string.txt_poll_details);
                        titleTier1Map.put("groupTitle",titlePoll);
                        tier1List.add(titleTier1Map);
                        //2nd
                        HashMap<String, Object> resultTier1Map = new HashMap<>();
                        String titleResult = getResources().getString(R.string.txt_result);
                        resultTier1Map.put("groupTitle",titleResult);
                        tier1List.add(resultTier1Map);

                        //list tier2
                        tier2Map.put(titlePoll,pollList);
                        tier2Map.put(titleResult,pollResultList);

                        Log.d(logTag, "listTier1: "+tier1List.toString());
                        Log.d(logTag, "listTier2: "+tier2Map.toString());

                    }
                } catch (JSONException e) {
                    // On a JSONException, success stays true, so onPostExecute still builds the
                    // list from whatever was parsed before the failure.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            // onPostExecute reads the success field rather than this return value, and the two
            // always hold the same value here.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed in both outcomes. On failure nothing else on the screen
            // changes.
            progressDialog.dismiss();
            if(success){
                pollTitleView.setText(CommonUtilities.encodeSecureValue(pollingTitle));
                // When the description is empty its view is removed from the layout instead of
                // being left blank.
                if(!pollingDesc.isEmpty()) {
                    pollDescriptionView.setText(CommonUtilities.encodeSecureValue(pollingDesc));
                } else {
                    pollDescriptionView.setVisibility(View.GONE);
                }

                try {
                    // The group indicator is placed at the right edge of the screen. For example,
                    // with a width of 1080 px and density 3, the bounds are 1080-120=960 to
                    // 1080-30=1050.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    // Below API 18 only absolute bounds exist. From API 18 on, relative bounds are
                    // used, so they follow layout direction.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        pollListView.setIndicatorBounds(width - dpToPx(40),width - dpToPx(10));
                    } else {
                        pollListView.setIndicatorBoundsRelative(width - dpToPx(40),width - dpToPx(10));
                    }
                    // The adapter keeps references to tier1List and tier2Map, so a later run of
                    // the task that clears them changes what it reads. After this, group 1, the
                    // result group, is expanded.
                    pollDetailAdapter = new PollDetailAdapter(getActivity(), tier1List, tier2Map);
                    pollListView.setAdapter(pollDetailAdapter);
                    pollListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    //expand the result group
                    pollListView.expandGroup(1);
                } catch (Exception e){
                    // Any exception while building the list is only printed. The title and
                    // description stay set, but the list may be left without an adapter.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user. Its custom layout is set after show(),
            // so it replaces the content the dialog installs when it is first shown.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * The result is rounded to the nearest pixel. For example, 40 dp at density 2.0 gives 80.5,
     * which truncates to 80; 10 dp at density 1.5 gives 15.5, which truncates to 15.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Groups come from parentList. Children are found by taking the group's "groupTitle" and
     * looking it up in childMap, so every title must have an entry there.
     */
    public class PollDetailAdapter extends BaseExpandableListAdapter {

        private ArrayList<HashMap<String, Object>> parentList;
        private HashMap<String, ArrayList<HashMap<String,Object>>> childMap;
        private LayoutInflater inflater = null;
        private Activity activity;
        private Boolean initialFlag = false;
        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
        private final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET };

        /**
         * Child views are cached by "group-child" position, so each child position is inflated
         * once and the same view is returned afterwards, whatever recycled view the list passes
         * in.
         */
        HashMap<String,View> viewCache = new HashMap<>();

        public PollDetailAdapter(Activity activity, ArrayList<HashMap<String, Object>> list, HashMap<String,ArrayList<HashMap<String,Object>>> childMap){
            parentList = list;
            this.childMap = childMap;
            this.activity = activity;

            // The inflater stays null without an activity. In that case the inflate calls in the
            // view methods throw inside their try blocks.
            if(activity != null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(logTag, "parentlist: "+parentList+" childlist: "+this.childMap);

        }

        @Override
        public int getGroupCount() {
            return parentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // If a group's title has no key in childMap, get returns null and size() throws.
            return childMap.get(getGroup(groupPosition).get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return parentList.get(groupPosition);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            return childMap.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are simply positions, which matches hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group row is inflated only when there is no recycled view. Otherwise its
            // holder is taken back from the view's tag.
            ViewHolderTier1 holder;

            HashMap<String, Object> dataGroup = getGroup(groupPosition);
            getChildrenCount(groupPosition);

            try {
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.list_poll_detail_title, null);

                    holder = new ViewHolderTier1();

                    holder.layout = convertView.findViewById(R.id.ll_group);
                    holder.titleView = convertView.findViewById(R.id.tv_parent_title);
                    holder.horzIndicator = convertView.findViewById(R.id.iv_indicator_horz);
                    holder.vertIndicator = convertView.findViewById(R.id.iv_indicator_vert);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderTier1) convertView.getTag();
                }

                // Expanded groups show the vertical indicator and collapsed groups show the
                // horizontal one. The title colour is the same in both states.
                if (isExpanded) {
                    holder.titleView.setTextColor(Color.parseColor("#757575"));
                    holder.vertIndicator.setVisibility(View.VISIBLE);
                    holder.horzIndicator.setVisibility(View.GONE);
                } else {
                    holder.titleView.setTextColor(Color.parseColor("#757575"));
                    holder.vertIndicator.setVisibility(View.GONE);
                    holder.horzIndicator.setVisibility(View.VISIBLE);
                }

                // Any failure while binding the group row is swallowed. Whatever view was built so
                // far is returned.
                holder.titleView.setText((String)dataGroup.get("groupTitle"));
            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolderTier2 holder;
            HashMap<String, Object> dataChild = getChild(groupPosition, childPosition);

            // The cache key joins group and child positions. For example, the first result child
            // is "1-0".
            String parentLabelKey = groupPosition + "-" + childPosition;
            Log.d(logTag, "group child pos: "+parentLabelKey);

            // get child resource
            String minimumResp, totalResp, winPer, expiryDate, participants,maxResponse;

            String expiryDateGMT;

            // For result-group children, the participants, pollingExpiry and maximumResponse keys
            // are missing from the summary map, so those values are null.
            minimumResp = (String) dataChild.get("minimumResponse");
            participants = (String) dataChild.get("participants");
            expiryDate = (String) dataChild.get("pollingExpiry");
            maxResponse = (String) dataChild.get("maximumResponse");
            winPer = (String) dataChild.get("winPercentage");
            totalResp = (String) dataChild.get("totalResponse");

            Log.d(logTag, "expiry: "+expiryDate);

            // reformat the expiry date for display
            if(expiryDate != null) {
                SimpleDateFormat sdfGMT2 = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);
                Date dateGMT = null;
                try {
                    dateGMT = sdfGMT2.parse(expiryDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                expiryDateGMT = dateGMT != null ? sdf2.format(dateGMT).toUpperCase() : expiryDate;
                Log.d(logTag, "expiry formatted: "+expiryDateGMT);
            } else {
                expiryDateGMT = "";
            }

            try {
                // The branch is chosen by comparing the group title with the localized "poll
                // details" string. Any other group is treated as the result group.
                if ((getGroup(groupPosition).get("groupTitle")).equals(getResources().getString(R.string.txt_poll_details))) {
                    convertView = viewCache.get(parentLabelKey);

                    if (convertView == null) {
                        holder = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_detail,null);
                        holder.expiryView = convertView.findViewById(R.id.tv_poll_expiry);
                        holder.participantsView = convertView.findViewById(R.id.tv_participants);
                        holder.totalParticipantView = convertView.findViewById(R.id.tv_total_no_participant);
                        holder.minParticipantsView = convertView.findViewById(R.id.tv_min_no_participants);
                        holder.minPercentageView = convertView.findViewById(R.id.tv_min_percentage_win_poll);

                        convertView.setTag(holder);

                        viewCache.put(parentLabelKey, convertView);

                    } else {
                        holder = (ViewHolderTier2) convertView.getTag();
                    }

                    // The raw expiry is tested for lowercase am or pm, and the replacement is made
                    // in the formatted text.
                    if (expiryDate.contains("am")) {
                        holder.expiryView.setText(expiryDateGMT.replace("am", "AM"));
                    } else if (expiryDate.contains("pm")) {
                        holder.expiryView.setText(expiryDateGMT.replace("pm", "PM"));
                    } else {
                        holder.expiryView.setText(expiryDateGMT);
                    }
                    holder.participantsView.setText(participants);
                    // The total-participants line shows the poll's maximum response count.
                    holder.totalParticipantView.setText(maxResponse);
                    holder.minParticipantsView.setText(minimumResp);
                    // The win percentage arrives as a bare number, so the percent sign is appended
                    // here.
                    holder.minPercentageView.setText(winPer+"%");

                } else {
                    convertView = viewCache.get(parentLabelKey);

                    if (convertView == null) {
                        holder = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_result_question, null);


                        holder.questionRecycler = convertView.findViewById(R.id.rv_question);
                        holder.totalResponsesView = convertView.findViewById(R.id.tv_total_responses);
                        holder.overallResultView = convertView.findViewById(R.id.tv_overall_result);
                        holder.lackingView = convertView.findViewById(R.id.tv_lacking_msg);

                        convertView.setTag(holder);

                        viewCache.put(parentLabelKey, convertView);

                    } else {
                        holder = (ViewHolderTier2) convertView.getTag();
                    }
                    holder.totalResponsesView.setText(totalResp);
                    // A poll is invalid only when total responses are strictly below the minimum,
                    // so reaching the minimum exactly counts as valid.
                    double lackingPercentage = 0;
                    if(Double.parseDouble(totalResp) < Double.parseDouble(minimumResp)) {
                        holder.totalResponsesView.setTextColor(Color.parseColor("#e90100"));
                        holder.lackingView.setVisibility(View.VISIBLE);

                        // The shortfall is given as a percentage of the minimum, rounded to one
                        // decimal. For example, a minimum of 3 and a total of 1 gives 2/3*100 =
                        // 66.67, times 10 = 666.7, rounded to 667, divided by 10 = 66.7.
                        lackingPercentage = Math.round(((Double.parseDouble(minimumResp) - Double.parseDouble(totalResp)) / Double.parseDouble(minimumResp)) * 100 * 10) / 10.0;
                        // The "[count]" placeholder in the localized message is replaced with that
                        // percentage.
                        holder.lackingView.setText(getResources().getString(R.string.txt_poll_lacking).replace("[count]", String.valueOf(lackingPercentage)));
                        holder.overallResultView.setText(getResources().getString(R.string.txt_invalid));

                        holder.overallResultView.setTextColor(Color.parseColor("#e90100"));
                        // isPollValid is a fragment field that is set here and read a few lines
                        // below to choose the question adapter.
                        isPollValid =false;

                    } else {
                        holder.overallResultView.setText(getResources().getString(R.string.txt_valid));
                        holder.overallResultView.setTextColor(Color.parseColor("#1bab07"));
                        isPollValid = true;
                    }

                    Log.d(logTag, "total response: "+Integer.parseInt(totalResp));
                    Log.d(logTag, "minimum response: "+Integer.parseInt(minimumResp));
                    Log.d(logTag, "lacking percentage: "+lackingPercentage);
                    Log.d(logTag, "poll valid: "+isPollValid);

                    //question recycler
                    holder.questionRecycler.setNestedScrollingEnabled(false);
                    // The layout manager and adapter fields are replaced on every bind of a result
                    // child, so they always refer to the latest row bound.
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    holder.questionRecycler.setLayoutManager(layoutManager);//question
                    if (isPollValid) {
                        // Both adapters are given allQuestionList, which holds every poll's
                        // questions from the response, not only this child's questionList.
                        questionAdapter = new ValidPollQuestionAdapter(allQuestionList);

                    } else {
                        questionAdapter = new QuestionAdapter(allQuestionList);
                    }
                    questionAdapter.notifyDataSetChanged();
                    holder.questionRecycler.setAdapter(questionAdapter);
                }

            } catch (Exception e){
                // Binding errors are only printed. The cached or freshly inflated view is still
                // returned.
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which works with the single-choice mode set on the list.
            return true;
        }

        /**
         * Holds the group row views, so recycled group rows skip findViewById.
         */
        private class ViewHolderTier1 {
            private LinearLayout layout;
            private TextView titleView;
            private ImageView vertIndicator;
            private ImageView horzIndicator;
        }

        /**
         * One holder type serves both child layouts. Only the fields that belong to the inflated
         * layout are filled, and the rest stay null.
         */
        private class ViewHolderTier2 {
            //poll detail
            private TextView expiryView;
            private TextView participantsView;
            private TextView totalParticipantView;
            private TextView minParticipantsView;
            private TextView minPercentageView;
            //question
            private RecyclerView questionRecycler;
            //result
            private TextView totalResponsesView;
            private TextView overallResultView;
            private TextView lackingView;
        }

    }

    /**
     * Written by the result-group binding in PollDetailAdapter. True selects
     * ValidPollQuestionAdapter and false selects QuestionAdapter.
     */
    boolean isPollValid = false;

    /**
     * For each question it shows response counts, progress bars and percentages per option, picks
     * the top option, and marks the question pass or fail against winPercentage.
     */
    public class ValidPollQuestionAdapter extends RecyclerView.Adapter<ValidPollQuestionAdapter.ViewHolder>{
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public ValidPollQuestionAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ValidPollQuestionAdapter.ViewHolder holder, int position) {
            HashMap<String, Object> currentData = items.get(position);
            Log.d(logTag, "data "+position+": "+ currentData.toString());

            String questionNum, question, answer, optionAnswerA, optionAnswerB,
                    optionAnswerC,optionAnswerD,optionAnswerE;
            int responseA, responseB, responseC, responseD,responseE, percentageA, percentageB, percentageC, percentageD, percentageE, totalResponse, minimumResponse, winPercentage;

            // Options C to E are optional, so their text defaults to empty and their counts to
            // zero until the keys below show that they exist.
            optionAnswerC = "";
            optionAnswerD = "";
            optionAnswerE = "";

            responseC = 0;
            responseD = 0;
            responseE = 0;
            percentageC = 0;
            percentageD = 0;
            percentageE = 0;

            questionNum = (String) currentData.get("questionNum");
            question = (String) currentData.get("question");
            answer = (String) currentData.get("answer");

            optionAnswerA = (String)currentData.get("optionAnswerA");
            optionAnswerB = (String)currentData.get("optionAnswerB");
            // Options A and B must be present, and every count and percentage must be a
            // whole-number string. The percent sign is stripped first, so "40%" parses as 40.
            totalResponse = Integer.parseInt((currentData.get("totalResponse")).toString());
            minimumResponse = Integer.parseInt((currentData.get("minimumResponse")).toString());
            winPercentage = Integer.parseInt((currentData.get("winPercentage")).toString());
            responseA = Integer.parseInt((currentData.get("optionResponseA")).toString());
            responseB = Integer.parseInt((currentData.get("optionResponseB")).toString());
            percentageA = Integer.parseInt((currentData.get("responsePercentageA").toString()).replace("%",""));
            percentageB = Integer.parseInt((currentData.get("responsePercentageB").toString()).replace("%",""));

            // The flag is reset on every bind, so the first tap on a freshly bound row always
            // opens its details.
            holder.selectedFlag = false;

            if(currentData.containsKey("optionAnswerC")){
                optionAnswerC = (String) currentData.get("optionAnswerC");
                responseC = Integer.parseInt((currentData.get("optionResponseC")).toString());
                percentageC = Integer.parseInt((currentData.get("responsePercentageC")).toString().replace("%",""));
            }

            if(currentData.containsKey("optionAnswerD")){
                optionAnswerD = (String) currentData.get("optionAnswerD");
                responseD = Integer.parseInt((currentData.get("optionResponseD")).toString());
                percentageD = Integer.parseInt((currentData.get("responsePercentageD")).toString().replace("%",""));
            }

            if(currentData.containsKey("optionAnswerE")){
                optionAnswerE = (String) currentData.get("optionAnswerE");
                responseE = Integer.parseInt((currentData.get("optionResponseE")).toString());
                percentageE = Integer.parseInt((currentData.get("responsePercentageE")).toString().replace("%",""));
            }

            //set data into textview
            //number
            holder.numberView.setText(questionNum+". ");
            //question
            holder.titleView.setText(CommonUtilities.encodeSecureValue(question));
            //option a b c d e
            holder.optionAnsAView.setText(CommonUtilities.encodeSecureValue(optionAnswerA));
            holder.optionAnsBView.setText(CommonUtilities.encodeSecureValue(optionAnswerB));

            //set percentage textview
            holder.percentAView.setText(responseA+" / "+totalResponse+" ("+percentageA+"%)");
            holder.percentBView.setText(responseB+" / "+totalResponse+" ("+percentageB+"%)");

            //set pb
            holder.barA.setMax(totalResponse);
            holder.barB.setMax(totalResponse);
            holder.barA.setProgress(responseA);
            holder.barB.setProgress(responseB);
            // SRC_IN tints only the drawn part of the progress drawable green.
            holder.barA.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.barB.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), android.graphics.PorterDuff.Mode.SRC_IN);

            //by default, get result from option a and b, to set highest
            holder.topOptionView = holder.optionAView;
            holder.topPercentage = percentageA;
            if(holder.topPercentage < percentageB){
                holder.topOptionView = holder.optionBView;
                holder.topPercentage = percentageB;
            }

            // Visibility is set both ways on every bind, because a recycled holder may still show
            // an option row from a question that had more options.
            if(currentData.containsKey("optionAnswerC")){
                //set visibility of layout
                holder.optionCLayout.setVisibility(View.VISIBLE);
                holder.barC.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsCView.setText(CommonUtilities.encodeSecureValue(optionAnswerC));
                holder.percentCView.setText(responseC+" / "+totalResponse+" ("+percentageC+"%)");
                //set pb
                holder.barC.setMax(totalResponse);
                holder.barC.setProgress(responseC);
                holder.barC.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), android.graphics.PorterDuff.Mode.SRC_IN);
                //check if percentageC is higher
                if(percentageC > holder.topPercentage){
                    holder.topOptionView = holder.optionCView;
                    holder.topPercentage = percentageC;
                }
            } else {
                //set visibility of layout
                holder.optionCLayout.setVisibility(View.GONE);
                holder.barC.setVisibility(View.GONE);
            }

            if(currentData.containsKey("optionAnswerD")){
                //set visibility of layout
                holder.optionDLayout.setVisibility(View.VISIBLE);
                holder.barD.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsDView.setText(CommonUtilities.encodeSecureValue(optionAnswerD));
                holder.percentDView.setText(responseD+" / "+totalResponse+" ("+percentageD+"%)");
                //set pb
                holder.barD.setMax(totalResponse);
                holder.barD.setProgress(responseD);
                holder.barD.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), android.graphics.PorterDuff.Mode.SRC_IN);
                //check if percentageD is higher
                if(percentageD > holder.topPercentage){
                    holder.topOptionView = holder.optionDView;
                    holder.topPercentage = percentageD;
                }
            } else {
                //set visibility of layout
                holder.optionDLayout.setVisibility(View.GONE);
                holder.barD.setVisibility(View.GONE);
            }

            if(currentData.containsKey("optionAnswerE")){
                //set visibility of layout
                holder.optionELayout.setVisibility(View.VISIBLE);
                holder.barE.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsEView.setText(CommonUtilities.encodeSecureValue(optionAnswerE));
                holder.percentEView.setText(responseE+" / "+totalResponse+" ("+percentageE+"%)");
                //set pb
                holder.barE.setMax(totalResponse);
                holder.barE.setProgress(responseE);
                holder.barE.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), android.graphics.PorterDuff.Mode.SRC_IN);
                //check if percentageE is higher
                if(percentageE > holder.topPercentage){
                    holder.topOptionView = holder.optionEView;
                    holder.topPercentage = percentageE;
                }
            } else {
                //set visibility of layout
                holder.optionELayout.setVisibility(View.GONE);
                holder.barE.setVisibility(View.GONE);
            }

            //after check all percentage
            if(holder.topPercentage > winPercentage) {
                //passed
                //set highest layout bg
                holder.topOptionView.setBackgroundResource(R.drawable.shape_circle_green2);
                //status to pass
                holder.statusView.setText(getResources().getString(R.string.txt_status_pass));
                holder.statusView.setTextColor(Color.parseColor("#1bab07"));
                //set top option bg
                //if percentageA == topPercentage, means option a is top, then update the bg of layout
                if(percentageA == holder.topPercentage){
                    holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);
                }
                if(percentageB == holder.topPercentage){
                    holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);
                }
                if(currentData.containsKey("optionAnswerC")) {
                    if(percentageC == holder.topPercentage){
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }
                }
                if(currentData.containsKey("optionAnswerD")) {
                    if(percentageD == holder.topPercentage){
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }
                }
                if(currentData.containsKey("optionAnswerD")) {
                    if(percentageE == holder.topPercentage){
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }
                }
            } else {
                //not passed
                //status to fail
                holder.statusView.setText(getResources().getString(R.string.txt_status_fail));
                holder.statusView.setTextColor(Color.parseColor("#e90100"));
            }

            // A new listener is set on every bind and works on this holder's own flag. Each tap
            // shows or hides the detail section.
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.selectedFlag){
                        holder.detailLayout.setVisibility(View.VISIBLE);
                        holder.selectedFlag = true;
                    } else {
                        holder.detailLayout.setVisibility(View.GONE);
                        holder.selectedFlag = false;
                    }
                }
            });
        }

        @Override
        public ValidPollQuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against the parent for layout parameters but not attached, which
            // RecyclerView requires.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_valid_single_question, parent, false);
            ValidPollQuestionAdapter.ViewHolder viewHolder = new ValidPollQuestionAdapter.ViewHolder(view);
            return viewHolder;
        }

        /**
         * Holds every view of one question row, looked up once, plus the running top-option state
         * used while binding.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            //layout
            LinearLayout titleLayout,detailLayout,optionALayout,optionBLayout,optionCLayout,optionDLayout,
                    optionELayout;
            TextView numberView, titleView, statusView;
            //detail text
            TextView optionAView, optionBView, optionCView, optionDView, optionEView, optionAnsAView, optionAnsBView, optionAnsCView, optionAnsDView,optionAnsEView, percentAView, percentBView, percentCView, percentDView,percentEView;
            //pb
            ProgressBar barA,barB,barC,barD,barE;
            //image
            ImageView moreDetailImage;
            //element check
            Boolean selectedFlag;

            //which is top option
            TextView topOptionView;
            /**
             * topOptionView and topPercentage are set during binding to the option with the
             * highest percentage so far.
             */
            int topPercentage;

            public ViewHolder(final View itemView) {
                super(itemView);
                numberView = itemView.findViewById(R.id.tv_ques_num);
                titleView = itemView.findViewById(R.id.tv_ques_title);
                statusView = itemView.findViewById(R.id.tv_ques_status);
                moreDetailImage = itemView.findViewById(R.id.img_more_detail);
                //layout
                titleLayout = itemView.findViewById(R.id.ll_ques_title);
                detailLayout = itemView.findViewById(R.id.ll_ques_detail);
                //textview
                optionAView = itemView.findViewById(R.id.tv_ques_option_a);
                optionBView = itemView.findViewById(R.id.tv_ques_option_b);
                optionCView = itemView.findViewById(R.id.tv_ques_option_c);
                optionDView = itemView.findViewById(R.id.tv_ques_option_d);
                optionEView = itemView.findViewById(R.id.tv_ques_option_e);
                optionAnsAView = itemView.findViewById(R.id.tv_ques_option_ans_a);
                optionAnsBView = itemView.findViewById(R.id.tv_ques_option_ans_b);
                optionAnsCView = itemView.findViewById(R.id.tv_ques_option_ans_c);
                optionAnsDView = itemView.findViewById(R.id.tv_ques_option_ans_d);
                optionAnsEView = itemView.findViewById(R.id.tv_ques_option_ans_e);
                percentAView = itemView.findViewById(R.id.tv_ques_option_percentage_a);
                percentBView = itemView.findViewById(R.id.tv_ques_option_percentage_b);
                percentCView = itemView.findViewById(R.id.tv_ques_option_percentage_c);
                percentDView = itemView.findViewById(R.id.tv_ques_option_percentage_d);
                percentEView = itemView.findViewById(R.id.tv_ques_option_percentage_e);
                //layout
                optionALayout = itemView.findViewById(R.id.ll_ques_option_a);
                optionBLayout = itemView.findViewById(R.id.ll_ques_option_b);
                optionCLayout = itemView.findViewById(R.id.ll_ques_option_c);
                optionDLayout = itemView.findViewById(R.id.ll_ques_option_d);
                optionELayout = itemView.findViewById(R.id.ll_ques_option_e);
                //progressbar
                barA = itemView.findViewById(R.id.pb_option_a);
                barB = itemView.findViewById(R.id.pb_option_b);
                barC = itemView.findViewById(R.id.pb_option_c);
                barD = itemView.findViewById(R.id.pb_option_d);
                barE = itemView.findViewById(R.id.pb_option_e);
            }
        }
    }

    /**
     * Used when the poll is invalid. It shows only the question number, question text and option
     * texts, without counts, bars or a pass or fail status.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public QuestionAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(QuestionAdapter.ViewHolder holder, int position) {
            HashMap<String, Object> currentData = items.get(position);
            Log.d(logTag, "data "+position+": "+ currentData.toString());

            String questionNum, question, answer,
                    optionIdA, optionIdB, optionIdC, optionIdD, optionIdE, optionAnswerA, optionAnswerB,
                    optionAnswerC,optionAnswerD,optionAnswerE;

            // Options C to E default to empty text when their keys are missing, and their rows are
            // hidden below.
            optionAnswerC = "";
            optionAnswerD = "";
            optionAnswerE = "";

            questionNum = (String) currentData.get("questionNum");
            question = (String) currentData.get("question");
            answer = (String) currentData.get("answer");

            optionAnswerA = (String)currentData.get("optionAnswerA");
            optionAnswerB = (String)currentData.get("optionAnswerB");
            optionIdA = (String)currentData.get("optionIdA");
            optionIdB = (String)currentData.get("optionIdB");

            if(currentData.containsKey("optionAnswerC")){
                optionAnswerC = (String)currentData.get("optionAnswerC");
                optionIdC = (String)currentData.get("optionIdC");
            }

            if(currentData.containsKey("optionAnswerD")){
                optionAnswerD = (String)currentData.get("optionAnswerD");
                optionIdD = (String)currentData.get("optionIdD");
            }

            if(currentData.containsKey("optionAnswerE")){
                optionAnswerE = (String)currentData.get("optionAnswerE");
                optionIdE = (String)currentData.get("optionIdE");
            }

            //set data into textview
            //number
            holder.numberView.setText(questionNum+". ");
            //question
            holder.titleView.setText(CommonUtilities.encodeSecureValue(question));
            //option a b c d e
            holder.optionAnsAView.setText(CommonUtilities.encodeSecureValue(optionAnswerA));
            holder.optionAnsBView.setText(CommonUtilities.encodeSecureValue(optionAnswerB));

            // Visibility is set both ways on every bind, because a recycled holder may still show
            // rows left over from a question with more options.
            if(currentData.containsKey("optionAnswerC")){
                //set visibility of layout
                holder.optionCLayout.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsCView.setText(CommonUtilities.encodeSecureValue(optionAnswerC));
            } else {
                //set visibility of layout
                holder.optionCLayout.setVisibility(View.GONE);
            }

            if(currentData.containsKey("optionAnswerD")){
                //set visibility of layout
                holder.optionDLayout.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsDView.setText(CommonUtilities.encodeSecureValue(optionAnswerD));
            } else {
                //set visibility of layout
                holder.optionDLayout.setVisibility(View.GONE);
            }

            if(currentData.containsKey("optionAnswerE")){
                //set visibility of layout
                holder.optionELayout.setVisibility(View.VISIBLE);
                //set textview
                holder.optionAnsEView.setText(CommonUtilities.encodeSecureValue(optionAnswerE));
            } else {
                //set visibility of layout
                holder.optionELayout.setVisibility(View.GONE);
            }
        }

        @Override
        public QuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Single-question rows use their own layout, which has no progress bars or status
            // view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_detail_single_question, parent, false);
            QuestionAdapter.ViewHolder viewHolder = new QuestionAdapter.ViewHolder(view);
            return viewHolder;
        }

        /**
         * Holds the row views, looked up once per inflated row. C to E keep layout references so
         * they can be hidden.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            //layout
            LinearLayout optionCLayout,optionDLayout,optionELayout;
            TextView numberView, titleView;
            //detail text
            TextView optionAView, optionBView, optionCView, optionDView, optionEView, optionAnsAView, optionAnsBView, optionAnsCView, optionAnsDView,optionAnsEView;

            public ViewHolder(final View itemView) {
                super(itemView);
                numberView = itemView.findViewById(R.id.tv_ques_num);
                titleView = itemView.findViewById(R.id.tv_ques_title);
                //textview
                optionAView = itemView.findViewById(R.id.tv_ques_option_a);
                optionBView = itemView.findViewById(R.id.tv_ques_option_b);
                optionCView = itemView.findViewById(R.id.tv_ques_option_c);
                optionDView = itemView.findViewById(R.id.tv_ques_option_d);
                optionEView = itemView.findViewById(R.id.tv_ques_option_e);
                optionAnsAView = itemView.findViewById(R.id.tv_ques_option_ans_a);
                optionAnsBView = itemView.findViewById(R.id.tv_ques_option_ans_b);
                optionAnsCView = itemView.findViewById(R.id.tv_ques_option_ans_c);
                optionAnsDView = itemView.findViewById(R.id.tv_ques_option_ans_d);
                optionAnsEView = itemView.findViewById(R.id.tv_ques_option_ans_e);
                //layout
                optionCLayout = itemView.findViewById(R.id.ll_ques_option_c);
                optionDLayout = itemView.findViewById(R.id.ll_ques_option_d);
                optionELayout = itemView.findViewById(R.id.ll_ques_option_e);
            }
        }
    }
}
