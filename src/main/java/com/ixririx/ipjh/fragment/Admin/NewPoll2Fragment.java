/*
 * Builds the poll form where the user enters a poll name, a description and up to ten questions,
 * each with fixed options A and B plus up to three extra options C to E, then hands the result to
 * a preview screen. onCreateView inflates the layout, initViews looks up the views and empties the
 * containers, and setupListeners wires every click. Extra question and option rows are inflated at
 * runtime into LinearLayout containers. Three parallel lists track each extra question's
 * add-option row, options container and delete button at the same index as its child in
 * questionsContainer, and the bind* methods must run again after any insertion or removal so
 * index-based listeners match current positions. The next button checks fields in screen order,
 * builds a JSON array of question objects plus "//"- and "||"-delimited question and option
 * strings, and adds PollPreviewNewFragment on the back stack.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in view fields plus the values gathered on the last next-button press; nothing
 * is saved here, and the data only travels onward in the preview fragment's arguments bundle.
 */
public class NewPoll2Fragment extends Fragment
{
    private ImageButton backButton;
    private Button nextButton;
    private TextView fragmentNameView;
    private EditText pollNameInput;
    private EditText pollDescInput;
    private EditText firstQuestionInput;
    private EditText firstOptionAInput;
    private EditText firstOptionBInput;
    private LinearLayout pollLayout;
    private ScrollView pollScrollView;

    private LinearLayout addQuestionLayout;
    private LinearLayout addOptionLayout;
    private LinearLayout questionsContainer;
    private LinearLayout optionsContainer;

    /**
     * These views are reassigned each time an extra question is inflated, so they refer only to
     * the most recently added question; earlier questions are reached through the parallel lists
     * below.
     */
    private TextInputLayout newQuestionLayout;
    private EditText newQuestionInput;
    private EditText newQuestionOptionAInput;
    private EditText newQuestionOptionBInput;
    private ImageView deleteQuestionButton;
    private LinearLayout addQuestionOptionLayout;
    private LinearLayout questionOptionsLayout;
    /**
     * Parallel lists kept in the same order as the children of questionsContainer: entry i belongs
     * to the extra question labelled "Question i+2". Adds append to all three and deletes remove
     * the same index from all three, so they must always change together or index-based listeners
     * will target the wrong question.
     */
    ArrayList<LinearLayout> addQuestionOptionLayouts;
    private ArrayList<LinearLayout> questionOptionsLayouts;
    private ArrayList<ImageView> deleteQuestionButtons;
    /**
     * These point at the most recently inflated extra option row of the first question; each row's
     * delete listener captures its own row view instead of using these fields.
     */
    private EditText newOptionInput;
    private TextView optionChoiceView;
    private ImageView deleteOptionButton;
    private TextInputLayout newOptionLayout;

    private String validationKey = "validateEmail";

    RequestParams apiHelper = new RequestParams();

    private String companyId = "";

    /**
     * Both are recomputed on every next-button press: optionsValid gates processing of the extra
     * questions, and subOptionsValid is reset for each extra question and stops the loop when one
     * of its options is empty.
     */
    private boolean optionsValid = false;
    private boolean subOptionsValid = false;

    private String pollName, pollDesc;
    private String firstQuestion, firstOptionA, firstOptionB;

    /**
     * Rebuilt on each press once the first question's fixed fields pass; it collects one
     * JSONObject per question with keys questionNum, question and optionAnswerA to optionAnswerE,
     * and its text becomes the "Questions" argument of the preview.
     */
    JSONArray questionsArray;
    JSONObject questionObject;

    /**
     * Scratch map for one question at a time; a fresh HashMap is assigned before each question
     * rather than clearing this one.
     */
    HashMap<String, String> questionMap = new HashMap<>();

    private int questionCounter = 1;

    //get intent from previous page
    private String fragmentFrom = "";

    /**
     * Created in onCreate from the hosting activity and used there to read the logged-in user's
     * company id.
     */
    SessionManager sessionManager;

    /**
     * Reads the company id from the session when a user is logged in and records which screen
     * opened this one, which later decides where the back button goes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //sessionManager
        sessionManager = new SessionManager(getActivity());

        //check for sessionManager
        if (sessionManager.isLoggedIn())
        {
            // Only reached when isLoggedIn returns true; otherwise requireLogin is not called and
            // companyId keeps its empty default.
            sessionManager.requireLogin();

            //get user details from sessionManager
            HashMap<String, String> user = sessionManager.getUserDetails();

            //get value from sessionManager
            String companyid = user.get("companyid");
            // HashMap.get returns null when the user map has no "companyid" key, so companyId
            // becomes null rather than empty in that case.
            companyId = companyid;
        }

        //receive data from previous fragment
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // The value "PollSettingsNewFragment" makes the back button replace this screen with
            // the poll list; other values make it pop the back stack.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("NewPoll2Fragment", "bundle: " + bundle);
        }
    }

    /**
     * The view is inflated without attaching it to the container, since the fragment manager
     * attaches it after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_new_poll_2, viewGroup, false);

        // Resize mode makes the window shrink when the keyboard opens instead of panning, so lower
        // fields stay reachable inside the scroll view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // initViews must run first because setupListeners dereferences every view field it
        // assigns.
        initViews(view);
        setupListeners();

        return view;
    }

    /**
     * Resolves each fixed view from the inflated layout and starts with empty containers and empty
     * tracking lists, so a rebuilt view never inherits rows or list entries from an earlier one.
     */
    public void initViews(View view)
    {
        //find views by ID
        fragmentNameView = (TextView)view.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        nextButton = (Button)view.findViewById(R.id.btn_next);
        pollNameInput = (EditText)view.findViewById(R.id.edt_poll_name);
        pollDescInput = (EditText)view.findViewById(R.id.edt_poll_desc);
        firstQuestionInput = (EditText)view.findViewById(R.id.edt_question1);
        firstOptionAInput = (EditText)view.findViewById(R.id.edt_option_a);
        firstOptionBInput = (EditText)view.findViewById(R.id.edt_option_b);
        pollLayout = (LinearLayout)view.findViewById(R.id.ll_poll);
        pollScrollView = (ScrollView)view.findViewById(R.id.sv_poll);
        addQuestionLayout = (LinearLayout)view.findViewById(R.id.ll_add_new_ques);
        questionsContainer = (LinearLayout)view.findViewById(R.id.ll_new_ques);
        addOptionLayout = (LinearLayout)view.findViewById(R.id.ll_add_new_option);
        optionsContainer = (LinearLayout)view.findViewById(R.id.ll_new_option);

        //initialize views
        fragmentNameView.setText(getResources().getString(R.string.txt_create_new_poll));
        // Any children the layout file defines in these containers are removed, so getChildCount()
        // afterwards counts only rows added at runtime; the add and delete handlers rely on that
        // count to choose option letters and question numbers.
        optionsContainer.removeAllViews();
        questionsContainer.removeAllViews();
        // New lists are created rather than reusing old ones, so entries that point at views of a
        // destroyed hierarchy are dropped when the view is rebuilt.
        addQuestionOptionLayouts = new ArrayList<>();
        questionOptionsLayouts = new ArrayList<>();
        deleteQuestionButtons = new ArrayList<>();
        addQuestionOptionLayouts.clear();
        questionOptionsLayouts.clear();
        deleteQuestionButtons.clear();
    }

    /**
     * Hides the soft keyboard through the window token of the given view; any view attached to the
     * window works, not only the focused one.
     */
    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Wires the fixed controls; listeners for rows inflated at runtime are attached when those
     * rows are created and rebound by bindQuestionDeleteListeners and bindOptionAddListeners.
     */
    public void setupListeners()
    {
        // handler for check keyboard opened next button
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass: the visible window frame is compared with the full
                // root view height to infer whether the keyboard is on screen.
                Rect r = new Rect();
                pollLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = pollLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("NewPoll2Fragment", "keypadHeight = " + keypadHeight);

                // Example: root height 2000 px and visible bottom 1200 px give keypadHeight 800,
                // above 2000 * 0.15 = 300, so the next button is hidden; when the gap drops to,
                // say, 100 px the button shows again.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    nextButton.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        //when touch background layout, hide keyboard
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Tests focus on the background view itself, so the keyboard is dismissed only
                // when that layout holds focus.
                if (view.hasFocus())
                {
                    hideKeyboard(view);
                }

                // Returning false leaves the touch unconsumed, so scrolling and child views still
                // receive it; the listener only adds the keyboard dismissal.
                return false;
            }
        });

        //when touch background layout, hide keyboard
        pollScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus())
                {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // The same focus-loss handler is attached to each fixed text field; the view passed in
        // supplies the window token for hideKeyboard.
        pollNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(view);
                }
            }
        });

        //when focus is lost, hide keyboard
        pollDescInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(view);
                }
            }
        });

        firstQuestionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(view);
                }
            }
        });

        firstOptionAInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                {
                    hideKeyboard(view);
                }
            }
        });

        firstOptionBInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    hideKeyboard(view);
                }
            }
        });

        // Back navigation depends on how this screen was reached, as recorded in fragmentFrom.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Coming from the settings screen, the whole frame is replaced with a new
                // PollListingFragment tagged as opened from here, instead of returning to the
                // settings screen.
                if (fragmentFrom.equalsIgnoreCase("PollSettingsNewFragment"))
                {
                    //new fragment
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "NewPoll2Fragment");
                    Fragment newFragment = new PollListingFragment();
                    newFragment.setArguments(bundle);

                    //replace current fragment
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, newFragment)
                            .commit();
                }
                else
                {
                    // Otherwise returns to whatever the previous back-stack entry holds.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        //single option adding
        addOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The count before adding picks the letter of the new row: 0 existing rows gives
                // C, 1 gives D and 2 gives E; options A and B are fixed fields outside this
                // container.
                int numberOfOptions = optionsContainer.getChildCount(); // starts at 0

                // Inflated with a null parent, so layout params on the row's root from the XML are
                // not applied when it is added.
                View newOption = LayoutInflater.from(getContext()).inflate(R.layout.list_single_new_poll_option, null);

                optionChoiceView = newOption.findViewById(R.id.tv_option_choice);
                newOptionInput = newOption.findViewById(R.id.edt_new_option);
                deleteOptionButton = newOption.findViewById(R.id.img_delete_option);
                newOptionLayout = newOption.findViewById(R.id.til_new_option);

                //set hint based on option count
                switch (numberOfOptions)
                {
                    case 0:
                        optionChoiceView.setText("C");
                        newOptionLayout.setHint(getResources().getString(R.string.txt_option_c));
                        break;

                    case 1:
                        optionChoiceView.setText("D");
                        newOptionLayout.setHint(getResources().getString(R.string.txt_option_d));
                        break;

                    case 2:
                        optionChoiceView.setText("E");
                        newOptionLayout.setHint(getResources().getString(R.string.txt_option_e));
                        // E is the third extra option, so the add row is hidden, capping the first
                        // question at five options.
                        addOptionLayout.setVisibility(View.GONE);
                        break;
                }

                //when focus is lost, hide keyboard
                newOptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus)
                        {
                            hideKeyboard(view);
                        }
                    }
                });

                // The delete listener below captures this row view, so it removes the right row
                // even after other rows shift position.
                optionsContainer.addView(newOption);

                //click delete button to remove this answer choice
                deleteOptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        optionsContainer.removeView(newOption);

                        int newOptionSize = optionsContainer.getChildCount();

                        // With at most three rows before the removal, at most two remain, so the
                        // add row shows again.
                        if (newOptionSize > 2)
                        {
                            addOptionLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            addOptionLayout.setVisibility(View.VISIBLE);
                        }

                        //adjust hint based on deleted option
                        switch (newOptionSize)
                        {
                            // Case 2 has no break and falls through to case 1, relabelling every
                            // remaining row in order. Example: rows C, D, E with D deleted; the
                            // old E moves to index 1 and is relabelled D.
                            case 2:
                                setOptionLabel(optionsContainer, 1, "D");

                            case 1:
                                setOptionLabel(optionsContainer, 0, "C");
                                break;

                            case 0:
                                break;
                        }
                    }
                });
            }
        });

        //single question and option adding
        addQuestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Number of extra questions before this one; extra question i is labelled
                // "Question i+2" because the first question is fixed.
                int questionNum = questionsContainer.getChildCount();

                // Checked before adding: when eight extras exist, this click adds the ninth and
                // hides the add row, giving at most ten questions in total.
                if (questionNum == 8)
                {
                    addQuestionLayout.setVisibility(View.GONE);
                }

                View newQuestion = LayoutInflater.from(getContext()).inflate(R.layout.list_single_new_poll_question_2, null);

                newQuestionLayout = newQuestion.findViewById(R.id.til_new_question);
                newQuestionInput = newQuestion.findViewById(R.id.edt_new_question);
                newQuestionOptionAInput = newQuestion.findViewById(R.id.edt_new_option_a);
                newQuestionOptionBInput = newQuestion.findViewById(R.id.edt_new_option_b);
                deleteQuestionButton = newQuestion.findViewById(R.id.img_delete_question);
                addQuestionOptionLayout = newQuestion.findViewById(R.id.ll_add_new_ques_option);
                questionOptionsLayout = newQuestion.findViewById(R.id.ll_new_ques_option);

                // The three lists get their entries in the same order the row is appended to
                // questionsContainer below, keeping list index equal to child index.
                addQuestionOptionLayouts.add(addQuestionOptionLayout);
                questionOptionsLayouts.add(questionOptionsLayout);
                deleteQuestionButtons.add(deleteQuestionButton);

                // Example: with no extra questions yet, questionNum is 0 and the hint reads
                // "Question 2".
                newQuestionLayout.setHint(getResources().getString(R.string.txt_question) + " " + String.valueOf(questionNum + 2));

                //when focus is lost, hide keyboard
                newQuestionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus)
                        {
                            hideKeyboard(view);
                        }
                    }
                });

                //when focus is lost, hide keyboard
                newQuestionOptionAInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus)
                        {
                            hideKeyboard(view);
                        }
                    }
                });

                //when focus is lost, hide keyboard
                newQuestionOptionBInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus)
                        {
                            hideKeyboard(view);
                        }
                    }
                });

                questionsContainer.addView(newQuestion);

                Log.d("NewPoll2Fragment", "current new question size: " + questionsContainer.getChildCount());

                // Both listener sets are rebuilt for every question, not just the new one, because
                // they capture list positions by value when bound.
                bindQuestionDeleteListeners();
                bindOptionAddListeners();
            }
        });

        //final add new poll button
        nextButton.setOnClickListener(new View.OnClickListener() {

            // questions are joined by "//"; options of a question by "||", and option groups by "//"
            String ques_list = "";
            String option_list = "";

            // Checks in screen order and stops at the first empty field: poll name, first
            // question, its options A and B, the first question's extra options, then each extra
            // question's text, A, B and extra options; the description is optional. On success the
            // data goes to the preview; on failure the first empty field is focused.
            @Override
            public void onClick(View view)
            {
                //reset all errors
                pollNameInput.setError(null);
                firstQuestionInput.setError(null);
                firstOptionAInput.setError(null);
                firstOptionBInput.setError(null);
                // Reset here, so the !optionsValid test below always passes and the first question
                // is rebuilt on every press.
                optionsValid = false;

                //list of user input information
                pollName = pollNameInput.getText().toString();
                pollDesc = pollDescInput.getText().toString();
                firstQuestion = firstQuestionInput.getText().toString();
                firstOptionA = firstOptionAInput.getText().toString();
                firstOptionB = firstOptionBInput.getText().toString();

                // Cleared so a press after a failed attempt does not append to text from the
                // earlier attempt.
                option_list = "";
                ques_list = "";

                EditText currentOptionInput = null;

                View focusView = null;
                boolean cancel = false;

                // The if-else chain reports only the first missing field among the four fixed
                // fields; the option checks run only when all four are filled.
                if (TextUtils.isEmpty(pollName))
                {
                    pollNameInput.setError(getString(R.string.error_field_required));
                    focusView = pollNameInput;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(firstQuestion))
                {
                    firstQuestionInput.setError(getString(R.string.error_field_required));
                    focusView = firstQuestionInput;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(firstOptionA))
                {
                    firstOptionAInput.setError(getString(R.string.error_field_required));
                    focusView = firstOptionAInput;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(firstOptionB))
                {
                    firstOptionBInput.setError(getString(R.string.error_field_required));
                    focusView = firstOptionBInput;
                    cancel = true;
                }
                else
                {
                    if (!optionsValid)
                    {
                        // The branches differ only in whether the first question's extra options
                        // are read and checked; both start a fresh questionsArray and a fresh map
                        // for the first question.
                        if (optionsContainer.getChildCount() != 0)
                        {
                            questionsArray = new JSONArray();
                            questionMap = new HashMap<>();
                            questionMap.put("questionNum", "1. ");
                            questionMap.put("question", firstQuestion);
                            questionMap.put("optionAnswerA", firstOptionA);
                            questionMap.put("optionAnswerB", firstOptionB);

                            // In this branch A and B always end with "||" because extra options
                            // follow; only the group's closing delimiter depends on whether more
                            // questions follow.
                            if (questionsContainer.getChildCount() > 0)
                            {
                                ques_list += firstQuestion + "//";
                                option_list += "" + firstOptionA + "||" + firstOptionB + "||";
                            }
                            else
                            {
                                ques_list += "" + firstQuestion;
                                option_list += "" + firstOptionA + "||" + firstOptionB + "||";
                            }

                            EditText newOptionInput = null;
                            String newOption = "";

                            // Each row's text is read through that row's own edt_new_option view
                            // rather than the shared field, which points only at the last added
                            // row.
                            for (int i = 0; i < optionsContainer.getChildCount(); i++)
                            {
                                if (optionsContainer.getChildAt(i) != null)
                                {
                                    newOptionInput = optionsContainer.getChildAt(i).findViewById(R.id.edt_new_option);
                                    newOptionInput.setError(null);

                                    newOption = newOptionInput.getText().toString();

                                    // The first empty option stops the loop with optionsValid
                                    // false, which keeps the first question out of questionsArray
                                    // and skips the extra questions.
                                    if (TextUtils.isEmpty(newOption))
                                    {
                                        newOptionInput.setError(getString(R.string.error_field_required));

                                        focusView = newOptionInput;
                                        cancel = true;
                                        optionsValid = false;
                                        break;
                                    }
                                    else
                                    {
                                        optionsValid = true;
                                    }

                                    // Row index maps to the answer key: 0 to optionAnswerC, 1 to
                                    // optionAnswerD, 2 to optionAnswerE, matching the letters set
                                    // when rows are added or relabelled.
                                    if (i == 0)
                                    {
                                        questionMap.put("optionAnswerC", newOption);
                                    }
                                    else if (i == 1)
                                    {
                                        questionMap.put("optionAnswerD", newOption);
                                    }
                                    else if (i == 2)
                                    {
                                        questionMap.put("optionAnswerE", newOption);
                                    }

                                    // The last option of this group closes it with "//" when extra
                                    // questions follow, otherwise with nothing. Example: first
                                    // question "Q1" with A, B, C and one extra question gives
                                    // ques_list "Q1//" and option_list "A||B||C//" so far.
                                    if (questionsContainer.getChildCount() > 0)
                                    {
                                        if (i == (optionsContainer.getChildCount() - 1))
                                        {
                                            option_list += "" + newOption + "//";
                                        }
                                        else
                                        {
                                            option_list += "" + newOption + "||";
                                        }
                                    }
                                    else
                                    {
                                        if (i == (optionsContainer.getChildCount() - 1))
                                        {
                                            option_list += "" + newOption;
                                        }
                                        else
                                        {
                                            option_list += "" + newOption + "||";
                                        }
                                    }
                                }
                            }

                            // optionsValid ends true only when the loop finished without an empty
                            // row, since each filled row sets it true and an empty row clears it
                            // before breaking.
                            if (optionsValid)
                            {
                                questionObject = new JSONObject(questionMap);
                                questionsArray.put(questionObject);
                            }

                        }
                        else
                        {
                            // No extra options to check, so the first question is valid once its
                            // fixed fields passed above.
                            optionsValid = true;

                            questionsArray = new JSONArray();
                            questionMap = new HashMap<>();
                            questionMap.put("questionNum", "1. ");
                            questionMap.put("question", firstQuestion);
                            questionMap.put("optionAnswerA", firstOptionA);
                            questionMap.put("optionAnswerB", firstOptionB);

                            questionObject = new JSONObject(questionMap);
                            questionsArray.put(questionObject);

                            // Example: "Q1" with options "Yes" and "No" and no extra questions
                            // gives ques_list "Q1" and option_list "Yes||No"; with extra questions
                            // both gain a trailing "//".
                            if (questionsContainer.getChildCount() > 0)
                            {
                                ques_list += firstQuestion + "//";
                                option_list += "" + firstOptionA + "||" + firstOptionB + "//";
                            }
                            else
                            {
                                ques_list += "" + firstQuestion;
                                option_list += "" + firstOptionA + "||" + firstOptionB;
                            }
                        }
                    }

                    // Extra questions are processed only after the first question passed, so the
                    // first question is entry 0 of questionsArray whenever this block runs.
                    if (optionsValid)
                    {
                        EditText newQuestionInput = null;
                        EditText newSubOptionAInput = null;
                        EditText newSubOptionBInput = null;
                        LinearLayout newOptionLayout = null;

                        String statement = "";
                        String optionA = "";
                        String optionB = "";

                        // j matches the index in the parallel lists, and extra question j is
                        // numbered j+2.
                        for (int j = 0; j < questionsContainer.getChildCount(); j++)
                        {
                            if (questionsContainer.getChildAt(j) != null)
                            {
                                View newQuestion = questionsContainer.getChildAt(j);

                                newQuestionInput = newQuestion.findViewById(R.id.edt_new_question);
                                newSubOptionAInput = newQuestion.findViewById(R.id.edt_new_option_a);
                                newSubOptionBInput = newQuestion.findViewById(R.id.edt_new_option_b);
                                newOptionLayout = newQuestion.findViewById(R.id.ll_new_ques_option);

                                newQuestionInput.setError(null);
                                newSubOptionAInput.setError(null);
                                newSubOptionBInput.setError(null);

                                statement = newQuestionInput.getText().toString();
                                optionA = newSubOptionAInput.getText().toString();
                                optionB = newSubOptionBInput.getText().toString();

                                // Reset per question; it ends true only when this question and all
                                // its extra options are filled, and the check after the branches
                                // stops the outer loop otherwise.
                                subOptionsValid = false;

                                // An empty question text, A or B sets the error on that field and
                                // breaks out of the whole loop, so later questions are not checked
                                // on this press.
                                if (TextUtils.isEmpty(statement))
                                {
                                    newQuestionInput.setError(getString(R.string.error_field_required));

                                    focusView = newQuestionInput;
                                    cancel = true;
                                    break;
                                }
                                else if (TextUtils.isEmpty(optionA))
                                {
                                    newSubOptionAInput.setError(getString(R.string.error_field_required));

                                    focusView = newSubOptionAInput;
                                    cancel = true;
                                    break;
                                }
                                else if (TextUtils.isEmpty(optionB))
                                {
                                    newSubOptionBInput.setError(getString(R.string.error_field_required));

                                    focusView = newSubOptionBInput;
                                    cancel = true;
                                    break;
                                }
                                else
                                {
                                    if (!subOptionsValid)
                                    {
                                        // Without extra options the group is just "A||B", followed
                                        // by "//" unless this is the last question.
                                        if (newOptionLayout.getChildCount() == 0)
                                        {
                                            subOptionsValid = true;

                                            // The first question was put into questionsArray
                                            // before this loop can run, so this condition holds
                                            // whenever it is reached.
                                            if (questionsArray.length() > 0)
                                            {
                                                questionMap = new HashMap<>();
                                                questionMap.put("questionNum", Integer.toString(j + 2) + ". ");
                                                questionMap.put("question", statement);
                                                questionMap.put("optionAnswerA", optionA);
                                                questionMap.put("optionAnswerB", optionB);

                                                questionObject = new JSONObject(questionMap);
                                                questionsArray.put(questionObject);
                                            }

                                            // Example continued: ques_list "Q1//" plus a last
                                            // extra question "Q2" with "Y" and "N" gives ques_list
                                            // "Q1//Q2" and option_list "A||B||C//Y||N".
                                            if (j == (questionsContainer.getChildCount() - 1))
                                            {
                                                ques_list += "" + statement;
                                                option_list += "" + optionA + "||" + optionB;
                                            }
                                            else
                                            {
                                                ques_list += "" + statement + "//";
                                                option_list += "" + optionA + "||" + optionB + "//";
                                            }
                                        }
                                        else
                                        {
                                            // With extra options, A and B always end in "||" and
                                            // the group's closing delimiter is written after the
                                            // last extra option below; these strings are appended
                                            // before the extra options are checked, but if one is
                                            // empty cancel is set and the strings are never passed
                                            // on.
                                            if (j == (questionsContainer.getChildCount() - 1))
                                            {
                                                ques_list += "" + statement;
                                                option_list += "" + optionA + "||" + optionB + "||";
                                            }
                                            else
                                            {
                                                ques_list += "" + statement + "//";
                                                option_list += "" + optionA + "||" + optionB + "||";
                                            }

                                            if (questionsArray.length() > 0)
                                            {
                                                questionMap = new HashMap<>();
                                                questionMap.put("questionNum", Integer.toString(j + 2) + ". ");
                                                questionMap.put("question", statement);
                                                questionMap.put("optionAnswerA", optionA);
                                                questionMap.put("optionAnswerB", optionB);

                                                // Same pattern as the first question: row index 0 to
                                                // 2 gives optionAnswerC to optionAnswerE, and the
                                                // first empty row breaks with subOptionsValid false.
                                                for (int k = 0; k < newOptionLayout.getChildCount(); k++)
                                                {
                                                    if (newOptionLayout.getChildAt(k) != null)
                                                    {
                                                        currentOptionInput = newOptionLayout.getChildAt(k).findViewById(R.id.edt_new_option);
                                                        currentOptionInput.setError(null);
                                                        String option = currentOptionInput.getText().toString();

                                                        if (TextUtils.isEmpty(option))
                                                        {
                                                            currentOptionInput.setError(getString(R.string.error_field_required));
                                                            focusView = currentOptionInput;
                                                            cancel = true;
                                                            subOptionsValid = false;
                                                            break;
                                                        }
                                                        else
                                                        {
                                                            subOptionsValid = true;
                                                        }

                                                        if (k == 0)
                                                        {
                                                            questionMap.put("optionAnswerC", option);
                                                        }
                                                        else if (k == 1)
                                                        {
                                                            questionMap.put("optionAnswerD", option);
                                                        }
                                                        else if (k == 2)
                                                        {
                                                            questionMap.put("optionAnswerE", option);
                                                        }

                                                        // The last option of the last question ends the
                                                        // strings with no delimiter, the last option of any
                                                        // other question closes its group with "//", and all
                                                        // other options are followed by "||".
                                                        if (j == (questionsContainer.getChildCount() - 1))
                                                        {
                                                            if (k == (newOptionLayout.getChildCount() -1))
                                                            {
                                                                option_list += "" + option;
                                                            }
                                                            else
                                                            {
                                                                option_list += "" + option + "||";
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if (k == (newOptionLayout.getChildCount() - 1))
                                                            {
                                                                option_list += "" + option + "//";
                                                            }
                                                            else
                                                            {
                                                                option_list += "" + option + "||";
                                                            }
                                                        }
                                                    }
                                                }

                                                // The question object is added only when every extra
                                                // option of this question was filled.
                                                if (subOptionsValid)
                                                {
                                                    questionObject = new JSONObject(questionMap);
                                                    questionsArray.put(questionObject);
                                                }
                                            }
                                        }
                                    }

                                    // Stops the loop over extra questions as soon as one question
                                    // fails; cancel and focusView were already set where the empty
                                    // field was found.
                                    if (!subOptionsValid)
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // When cancel is true, focusView was set in the same branch that set cancel; when
                // nothing failed, questionsArray holds every question in screen order.
                if (cancel)
                {
                    focusView.requestFocus();
                }
                else
                {
                    Log.d("NewPoll2Fragment", "3array: " + questionsArray);
                    Log.d("NewPoll2Fragment", "ques_list final: " + ques_list);
                    Log.d("NewPoll2Fragment", "option_list final: " + option_list);

                    //pass to next page
                    Bundle bundle = new Bundle();
                    // The preview receives the poll name and description, the JSON array text
                    // under "Questions", and the delimited strings under "questionlist" and
                    // "optionlist".
                    bundle.putString("FRAGMENT_FROM", "NewPoll2Fragment");
                    bundle.putString("pollingTittle", pollName);
                    bundle.putString("pollingDesc", pollDesc);
                    bundle.putString("Questions", questionsArray.toString());
                    bundle.putString("questionlist", ques_list);
                    bundle.putString("optionlist", option_list);

                    Fragment newFragment = new PollPreviewNewFragment();
                    newFragment.setArguments(bundle);

                    // This fragment is hidden rather than replaced and the transaction is on the
                    // back stack, so returning from the preview shows this form again with its
                    // inputs and inflated rows intact.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .hide(NewPoll2Fragment.this)
                            .add(R.id.frame_container, newFragment)
                            .addToBackStack("NewPoll2Fragment")
                            .commit();
                }
            }
        });
    }

    /**
     * Sets the letter on the option row at the given index and the matching hint; only "C" and "D"
     * get a hint here because the delete handlers relabel at most the first two rows, while E is
     * set only when a third row is added.
     */
    final void setOptionLabel(LinearLayout layout, int index, String label)
    {
        View view = layout.getChildAt(index);

        TextView choiceView = view.findViewById(R.id.tv_option_choice);
        TextInputLayout inputLayout = view.findViewById(R.id.til_new_option);
        choiceView.setText(label);

        if (label.equalsIgnoreCase("C"))
        {
            inputLayout.setHint(getResources().getString(R.string.txt_option_c));
        }
        else if (label.equalsIgnoreCase("D"))
        {
            inputLayout.setHint(getResources().getString(R.string.txt_option_d));
        }
    }

    /**
     * Renumbers the hint of the extra question at the given position as "Question position+2";
     * position 0 becomes "Question 2".
     */
    private void setQuestionHint(int position)
    {
        View view = questionsContainer.getChildAt(position);

        TextInputLayout inputLayout = view.findViewById(R.id.til_new_question);
        inputLayout.setHint(getResources().getString(R.string.txt_question) + " " + String.valueOf(position + 2));
    }

    /**
     * Gives each question's delete button a listener that captures its current index; it must run
     * again after every insertion or removal, because a captured index goes stale once rows shift.
     */
    private void bindQuestionDeleteListeners()
    {
        for (int i = 0; i < questionsContainer.getChildCount(); i++)
        {
            final int position = i;

            deleteQuestionButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int childPosition = position + 2;

                    Log.d("NewPoll2Fragment", "Delete question: " + childPosition );

                    //delete layout by index position
                    addQuestionOptionLayouts.remove(position);
                    // Together with the removal just before, the same index is dropped from all
                    // three lists and from questionsContainer, keeping list index and child index
                    // equal.
                    questionOptionsLayouts.remove(position);
                    deleteQuestionButtons.remove(position);
                    questionsContainer.removeViewAt(position);

                    int newQuestionSize = questionsContainer.getChildCount();

                    // After a removal at most eight extra questions remain, so the add row is
                    // shown again.
                    if (newQuestionSize > 8)
                    {
                        addQuestionLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        addQuestionLayout.setVisibility(View.VISIBLE);
                    }

                    // Falls through from the remaining count down to 1, renumbering every
                    // remaining question. Example: extras "Question 2", "3", "4" and the first is
                    // removed; the size is 2, so positions 1 and 0 become "Question 3" and
                    // "Question 2". With none left there is nothing to renumber.
                    switch (newQuestionSize)
                    {
                        case 8:
                            setQuestionHint(7);

                        case 7:
                            setQuestionHint(6);

                        case 6:
                            setQuestionHint(5);

                        case 5:
                            setQuestionHint(4);

                        case 4:
                            setQuestionHint(3);

                        case 3:
                            setQuestionHint(2);

                        case 2:
                            setQuestionHint(1);

                        case 1:
                            setQuestionHint(0);
                            break;
                    }

                    // Rebinds both listener sets for the new positions; without this a later click
                    // would remove the wrong index or run past the end of the lists.
                    bindOptionAddListeners();
                    bindQuestionDeleteListeners();
                }
            });
        }
    }

    /**
     * Views of the most recently inflated option row for an extra question; reassigned on every
     * add, so only the code right after inflation uses them.
     */
    TextInputLayout pendingOptionLayout;
    EditText pendingOptionInput;
    ImageView pendingDeleteOptionButton;
    TextView pendingOptionChoiceView;

    /**
     * For each extra question, rebinds delete listeners for its existing option rows and sets its
     * add-option click handler using the current list index; call it after questions or options
     * are added or removed.
     */
    final void bindOptionAddListeners()
    {
        for (int i = 0; i < questionOptionsLayouts.size(); i++)
        {
            LinearLayout optionsLayout = questionOptionsLayouts.get(i);
            LinearLayout addOptionLayout = addQuestionOptionLayouts.get(i);

            // Existing rows get index-based delete listeners, replacing the view-based listener a
            // row receives when it is first added.
            bindOptionDeleteListeners(optionsLayout, addOptionLayout, i);

            final int position = i;

            addOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Same rule as for the first question: 0 existing rows gives C, 1 gives D, and
                    // 2 gives E and hides this question's add row.
                    int numberOfOptions = optionsLayout.getChildCount();

                    View newOption = LayoutInflater.from(getContext()).inflate(R.layout.list_single_new_poll_option, null);

                    pendingOptionChoiceView = newOption.findViewById(R.id.tv_option_choice);
                    pendingOptionInput = newOption.findViewById(R.id.edt_new_option);
                    pendingDeleteOptionButton = newOption.findViewById(R.id.img_delete_option);
                    pendingOptionLayout = newOption.findViewById(R.id.til_new_option);

                    //set hint based on option count
                    switch (numberOfOptions)
                    {
                        case 0:
                            pendingOptionChoiceView.setText("C");
                            pendingOptionLayout.setHint(getResources().getString(R.string.txt_option_c));
                            break;

                        case 1:
                            pendingOptionChoiceView.setText("D");
                            pendingOptionLayout.setHint(getResources().getString(R.string.txt_option_d));
                            break;

                        case 2:
                            pendingOptionChoiceView.setText("E");
                            pendingOptionLayout.setHint(getResources().getString(R.string.txt_option_e));
                            // The list entry at the captured position is the same view as
                            // addOptionLayout for this binding.
                            addQuestionOptionLayouts.get(position).setVisibility(View.GONE);
                            break;
                    }

                    //when focus is lost, hide keyboard
                    pendingOptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus)
                            {
                                //hide keyboard
                                hideKeyboard(view);
                            }
                        }
                    });

                    // The new row's delete listener below removes it by view, so it stays correct
                    // until a later rebind replaces it with an index-based listener.
                    optionsLayout.addView(newOption);
                    Log.d("NewPoll2Fragment", "Add new option at question: " + (position + 2));
                    //click delete button to remove this answer choice
                    pendingDeleteOptionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            optionsLayout.removeView(newOption);
                            Log.d("NewPoll2Fragment", "Delete option at question: " + (position + 2));

                            int newOptionSize = optionsLayout.getChildCount();

                            // Same visibility and fall-through relabel rules as for the first
                            // question's extra options.
                            if (newOptionSize > 2)
                            {
                                addOptionLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                addOptionLayout.setVisibility(View.VISIBLE);
                            }

                            //adjust hint based on deleted option
                            switch (newOptionSize)
                            {
                                case 2:
                                    setOptionLabel(optionsLayout, 1, "D");

                                case 1:
                                    setOptionLabel(optionsLayout, 0, "C");
                                    break;

                                case 0:
                                    break;
                            }

                            // Rebinding after a delete refreshes every question's listeners,
                            // including index-based delete listeners for the rows that shifted.
                            bindOptionAddListeners();
                        }
                    });
                }
            });
        }
    }

    /**
     * Gives each option row of one question a delete listener that removes by the row's index at
     * binding time, and after each removal rebinds the remaining rows so those indices stay
     * current; questionIndex is used only in the log message.
     */
    private void bindOptionDeleteListeners(LinearLayout optionsLayout, LinearLayout addOptionLayout, int questionIndex)
    {
        // An empty container gets no listeners; a row's delete button is bound when the add
        // listener creates the row.
        if (optionsLayout.getChildCount() > 0)
        {
            for (int j = 0; j < optionsLayout.getChildCount(); j++)
            {
                final int position = j;
                final int updateIndex = questionIndex;

                ImageView deleteOptionButton = optionsLayout.getChildAt(j).findViewById(R.id.img_delete_option);

                deleteOptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        Log.d("NewPoll2Fragment", "Delete option at question (update): " + (updateIndex + 2));
                        // Removing by captured index works because every removal rebinds the
                        // remaining rows below. Example: rows C, D, E and index 0 is deleted; D
                        // and E move to indices 0 and 1, are relabelled C and D, and are rebound
                        // to 0 and 1.
                        optionsLayout.removeViewAt(position);

                        int newOptionSize = optionsLayout.getChildCount();

                        if (newOptionSize > 2)
                        {
                            addOptionLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            addOptionLayout.setVisibility(View.VISIBLE);
                        }

                        //adjust hint based on deleted option
                        switch (newOptionSize)
                        {
                            case 2:
                                setOptionLabel(optionsLayout, 1, "D");

                            case 1:
                                setOptionLabel(optionsLayout, 0, "C");
                                break;

                            case 0:
                                break;
                        }

                        // Rebinds only this question's rows; the other questions are unaffected by
                        // this removal.
                        bindOptionDeleteListeners(optionsLayout, addOptionLayout, updateIndex);
                    }
                });
            }
        }
    }
}
