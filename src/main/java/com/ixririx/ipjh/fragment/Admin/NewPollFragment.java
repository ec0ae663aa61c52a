/*
 * Builds an admin form for a new poll: a title, a description, a fixed first question with two
 * answer options, and up to nine extra question rows that are added and removed at the end of a
 * container. On Next it checks the required fields in a fixed order and gathers every question
 * into a JSON array and two delimited strings. It passes these in a Bundle to PollPreviewFragment,
 * which is added on the back stack while this fragment is hidden. Back either opens the e-polling
 * tab or pops the back stack, based on the FRAGMENT_FROM argument read in onCreate. The add and
 * delete handlers keep questionCount and the container's row count in step.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class NewPollFragment extends Fragment {

    private ImageButton backButton;
    private Button nextButton;
    /**
     * pollLayout and scrollView hide the keyboard when touched, addQuestionLayout adds a question
     * row when tapped, and questionsContainer holds only the added rows, never the first question.
     */
    private LinearLayout pollLayout,addQuestionLayout,questionsContainer;
    /**
     * Removes the most recently added row; the add and delete handlers show it once a row exists
     * and hide it again when the last row is removed.
     */
    private ImageView deleteImage;
    private EditText pollNameEdit,pollDescEdit,question1Edit,question1DescEdit,optionAEdit,optionBEdit;
    /**
     * These point only at the most recently inflated row and are overwritten on each add; the Next
     * handler reads each row back with findViewById instead of using them.
     */
    private EditText newQuestionEdit,newQuestionDescEdit,newOptionAEdit,newOptionBEdit;
    private ScrollView scrollView;

    private TextInputLayout newQuestionInputLayout;
    /**
     * Copied from the first-question fields each time Next is pressed, then used to build the
     * Bundle for the preview.
     */
    private String pollingTitle,pollingDesc,question1,question1Desc,optionA,optionB;

    /**
     * Rebuilt from scratch on each Next press once the first question passes validation, so
     * repeated presses do not pile up entries.
     */
    JSONArray questionsArray;
    JSONObject questionJson;
    /**
     * One map reused for every question: each question overwrites the same five keys, and the
     * JSONObject constructor copies the current entries, so earlier objects in the array keep
     * their own values.
     */
    HashMap<String, String> questionFields = new HashMap<>();

    /**
     * Number of the last question on screen; it starts at 1 for the fixed first question, so it
     * equals one plus the number of added rows.
     */
    private int questionCount = 1;
    SessionManager sessionManager;

    /**
     * Empty until onCreate reads the FRAGMENT_FROM argument; the back handler compares it with
     * PollSettingsFragment.
     */
    private String fromFragment = "";

    RequestParams helper = new RequestParams();

    private String validateEmailTag = "validateEmail";

    private String companyId = "";

    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login check and the company id lookup run only when the session reports a logged-in
        // user; otherwise companyId stays empty.
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");

        }

        // Arguments are optional; without them fromFragment keeps its empty default.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("NewPollFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_poll, container, false);
        // initViews must run before setListeners, because every listener is attached to a view
        // that initViews looks up.
        initViews(view);
        setListeners();

        return view;
    }

    public void initViews(View view) {

        titleView = (TextView)view.findViewById(R.id.tv_fragment_name);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        nextButton = (Button) view.findViewById(R.id.btn_next);
        pollNameEdit = (EditText)view.findViewById(R.id.edt_poll_name);
        pollDescEdit = (EditText)view.findViewById(R.id.edt_poll_desc);
        question1Edit = (EditText)view.findViewById(R.id.edt_question1);
        question1DescEdit = (EditText)view.findViewById(R.id.edt_ques_desc1);
        optionAEdit = (EditText)view.findViewById(R.id.edt_option_a);
        optionBEdit = (EditText)view.findViewById(R.id.edt_option_b);
        pollLayout = (LinearLayout)view.findViewById(R.id.ll_poll);
        scrollView = (ScrollView)view.findViewById(R.id.sv_poll);
        addQuestionLayout = (LinearLayout)view.findViewById(R.id.ll_add_new_ques);
        questionsContainer = (LinearLayout)view.findViewById(R.id.ll_new_ques);
        deleteImage = (ImageView)view.findViewById(R.id.img_delete);

        titleView.setText(getResources().getString(R.string.txt_create_new_poll));
        // Clears any rows in the container so the form starts with only the fixed first question,
        // matching questionCount's start value of 1.
        questionsContainer.removeAllViews();
    }

    public void hideKeyboard(View v){
        // Uses the given view's window token to close the soft keyboard for that window; flag 0
        // asks for no special hide behaviour.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setListeners() {

        // Returning false leaves the touch unconsumed, so scrolling and child clicks still work;
        // the keyboard closes only when the touched layout itself holds focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Same as the layout above, applied to the scroll view so a touch while scrolling also
        // closes the keyboard.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each fixed field closes the keyboard when it loses focus; the same pattern repeats for
        // the five fields below.
        pollNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        pollDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        question1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        question1DescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        optionAEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        optionBEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this screen was opened from PollSettingsFragment, a fresh
                // TabEPollingFragment replaces the container and is told it came from here; in
                // every other case the back stack is popped.
                if (fromFragment.equalsIgnoreCase("PollSettingsFragment")){
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM","NewPollFragment");
                    TabEPollingFragment eIntercomFragment = new TabEPollingFragment();
                    eIntercomFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, eIntercomFragment)
                            .commit();

                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        addQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incremented before the row is built, so the hint carries the new number: the
                // first added row reads as the question text plus " 2".
                questionCount++;
                // Inflated with no parent, so the row is not attached until addView below.
                View row = LayoutInflater.from(getContext()).inflate(R.layout.list_single_new_poll_question, null);
                newQuestionInputLayout = row.findViewById(R.id.til_new_question);
                newQuestionEdit = row.findViewById(R.id.edt_new_question);
                newQuestionDescEdit = row.findViewById(R.id.edt_new_ques_desc);
                newOptionAEdit = row.findViewById(R.id.edt_new_option_a);
                newOptionBEdit = row.findViewById(R.id.edt_new_option_b);

                newQuestionInputLayout.setHint(getResources().getString(R.string.txt_question) + " " + questionCount);

                // Rows get the same hide-keyboard-on-focus-loss behaviour as the fixed fields.
                newQuestionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            hideKeyboard(v);
                        }
                    }
                });

                newQuestionDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            hideKeyboard(v);
                        }
                    }
                });

                newOptionAEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            hideKeyboard(v);
                        }
                    }
                });

                newOptionBEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus){
                            hideKeyboard(v);
                        }
                    }
                });

                // New rows always go to the end, which keeps the delete handler's "remove the last
                // child" choice in line with the numbering.
                questionsContainer.addView(row);

                // Adding the first row makes delete visible; further adds leave it as it is.
                if (questionsContainer.getChildCount() == 1){
                    deleteImage.setVisibility(View.VISIBLE);
                }

                // At 10 questions (the fixed one plus nine rows), the add control is hidden, which
                // caps the number of rows.
                if (questionCount == 10){
                    addQuestionLayout.setVisibility(View.GONE);
                }
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last child is the most recently added row, so deletion always undoes the
                // latest add and keeps question numbers continuous.
                int lastIndex = questionsContainer.getChildCount() - 1;

                // Checked before the decrement: if the form was at the cap of 10, the add control
                // comes back once a row is removed.
                if (questionCount == 10){
                    addQuestionLayout.setVisibility(View.VISIBLE);
                }

                questionsContainer.removeViewAt(lastIndex);
                questionCount--;

                // A lastIndex of 0 means the row just removed was the only one, so the container
                // is now empty and delete is hidden.
                if (lastIndex == 0){
                    deleteImage.setVisibility(View.GONE);
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //reset errors
                pollNameEdit.setError(null);
                question1Edit.setError(null);
                optionAEdit.setError(null);
                optionBEdit.setError(null);

                pollingTitle = pollNameEdit.getText().toString();
                pollingDesc = pollDescEdit.getText().toString();
                question1 = question1Edit.getText().toString();
                question1Desc = question1DescEdit.getText().toString();
                optionA = optionAEdit.getText().toString();
                optionB = optionBEdit.getText().toString();
                View focusView = null;
                boolean cancel = false;

                // Both stay empty when validation fails; they are only sent on when every required
                // field is filled.
                String questionlist = "";
                String optionlist = "";

                // Check the required fields of the poll and its first question.
                if (TextUtils.isEmpty(pollingTitle)){
                    pollNameEdit.setError(getString(R.string.error_field_required));
                    focusView = pollNameEdit;
                    cancel = true;
                }else{
                    if (TextUtils.isEmpty(question1)){
                        question1Edit.setError(getString(R.string.error_field_required));
                        focusView = question1Edit;
                        cancel = true;
                    }else{
                        if (TextUtils.isEmpty(optionA)){
                            optionAEdit.setError(getString(R.string.error_field_required));
                            focusView = optionAEdit;
                            cancel = true;
                        }else{
                            if (TextUtils.isEmpty(optionB)){
                                optionBEdit.setError(getString(R.string.error_field_required));
                                focusView = optionBEdit;
                                cancel = true;
                            }else{

                                // Numbered "1.", the first question always sits at index 0 of the
                                // array, ahead of any added rows.
                                questionsArray = new JSONArray();
                                questionFields.put("question",question1);
                                questionFields.put("questionDescription",question1Desc);
                                questionFields.put("optionAnswerA",optionA);
                                questionFields.put("optionAnswerB",optionB);
                                questionFields.put("questionNum","1.");
                                questionJson = new JSONObject(questionFields);
                                questionsArray.put(questionJson);

                                // The first question leads both lists; "//" separates it from added ones
                                if (questionsContainer.getChildCount() > 0){
                                    questionlist = question1 + "||" + question1Desc + "//";
                                    optionlist = optionA + "||" + optionB + "//";
                                }else{
                                    questionlist = question1 + "||" + question1Desc;
                                    optionlist = optionA + "||" + optionB;
                                }

                                // Rows are checked in on-screen order; the first row with an empty
                                // question or option stops the loop, and whatever was appended
                                // before it is dropped because cancel is set.
                                for (int i= 0; i < questionsContainer.getChildCount() ; i ++){
                                    if (questionsContainer.getChildAt(i) != null){
                                        View toolbar = questionsContainer.getChildAt(i);

                                        EditText questionEditText = (EditText)toolbar.findViewById(R.id.edt_new_question);
                                        EditText questionDescEditText = (EditText)toolbar.findViewById(R.id.edt_new_ques_desc);
                                        EditText optionAEditText = (EditText)toolbar.findViewById(R.id.edt_new_option_a);
                                        EditText optionBEditText = (EditText)toolbar.findViewById(R.id.edt_new_option_b);

                                        // The row's description field is optional, so its error is
                                        // not reset here and it is never checked.
                                        questionEditText.setError(null);
                                        optionAEditText.setError(null);
                                        optionBEditText.setError(null);

                                        String questionString = questionEditText.getText().toString();
                                        String questionDescString = questionDescEditText.getText().toString();
                                        String optionAString = optionAEditText.getText().toString();
                                        String optionBString = optionBEditText.getText().toString();

                                        if (TextUtils.isEmpty(questionString)){
                                            questionEditText.setError(getString(R.string.error_field_required));
                                            focusView = questionEditText;
                                            cancel = true;
                                            break;
                                        }else{
                                            if (TextUtils.isEmpty(optionAString)){
                                                optionAEditText.setError(getString(R.string.error_field_required));
                                                focusView = optionAEditText;
                                                cancel = true;
                                                break;
                                            }else{
                                                if (TextUtils.isEmpty(optionBString)){
                                                    optionBEditText.setError(getString(R.string.error_field_required));
                                                    focusView = optionBEditText;
                                                    cancel = true;
                                                    break;
                                                }else{
                                                    // The last row gets no trailing "//", so the
                                                    // separator appears only between questions.
                                                    if (i == questionsContainer.getChildCount() - 1){
                                                        questionlist = questionlist + questionString + "||" + questionDescString;
                                                        optionlist = optionlist + optionAString + "||" + optionBString;
                                                    }else{
                                                        questionlist = questionlist + questionString + "||" + questionDescString + "//";
                                                        optionlist = optionlist + optionAString + "||" + optionBString + "//";
                                                    }

                                                    Log.d("NewPollFragment",questionlist);
                                                    Log.d("NewPollFragment",optionlist);

                                                    // This always holds at this point, because the first
                                                    // question was put into the array before the loop.
                                                    if (questionsArray.length() > 0){
                                                        questionFields.put("question",questionString);
                                                        questionFields.put("questionDescription",questionDescString);
                                                        questionFields.put("optionAnswerA",optionAString);
                                                        questionFields.put("optionAnswerB",optionBString);
                                                        // Row index i is shown as question i+2, because the
                                                        // fixed first question is number 1; for example, row
                                                        // 0 becomes "2.".
                                                        questionFields.put("questionNum",Integer.toString(i+2)+ ".");
                                                        questionJson = new JSONObject(questionFields);
                                                        questionsArray.put(questionJson);
                                                    }


                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Every branch that sets cancel also sets focusView, so this focuses the one field
                // that failed.
                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                }else{
                    Log.d("NewPollFragment","3array: " + questionsArray);

                    // The preview receives both the JSON array and the two delimited strings,
                    // under the keys written here, including pollingTittle.
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM","NewPollFragment");
                    bundle.putString("pollingTittle",pollingTitle);
                    bundle.putString("pollingDesc",pollingDesc);
                    bundle.putString("Questions",questionsArray.toString());
                    bundle.putString("questionlist",questionlist);
                    bundle.putString("optionlist",optionlist);
                    PollPreviewFragment pollPreviewFragment = new PollPreviewFragment();
                    pollPreviewFragment.setArguments(bundle);
                    // Hiding this fragment instead of replacing it, and adding the transaction to
                    // the back stack, means popping the stack removes the preview and shows this
                    // form again with its entered text and rows intact.
                    getActivity().getSupportFragmentManager().beginTransaction().hide(NewPollFragment.this)
                            .add(R.id.frame_container, pollPreviewFragment).addToBackStack("NewPollFragment").commit();
                }
            }
        });

    }
}
