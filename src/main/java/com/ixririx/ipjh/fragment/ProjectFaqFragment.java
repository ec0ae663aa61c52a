/*
 * Fetches the project's FAQ entries from the web service on a background task and shows them as an
 * expandable question-and-answer list, or a no-FAQ panel when the service reports failure. The
 * task writes the parsed ProjectFaq items and the success flag into fragment fields instead of
 * returning them. showFaqs then draws that result: onCreateView calls it when the result is
 * already in, and onPostExecute calls it while the fragment is still added. The toolbar back
 * button pops the fragment back stack.
 */
package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.ProjectFaqAdapter;
import com.ixririx.ipjh.entity.ProjectFaq;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * The fragment class for the Project FAQ.
 */
public class ProjectFaqFragment extends Fragment {

    private static final String TAG = ProjectFaqFragment.class.getSimpleName();

    /**
     * Only ever appended to by the background task, never cleared; each item supplies one question
     * and its answer.
     */
    private ArrayList<ProjectFaq> faqs = new ArrayList<>();
    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();
    /**
     * Keyed by question text; each value is a one-element list holding that question's answer,
     * handed to ProjectFaqAdapter together with the questions list.
     */
    private HashMap<String, ArrayList<String>> faqAnswers;
    private LinearLayout faqLayout;
    private RelativeLayout noFaqLayout;
    private ExpandableListView faqListView;
    private HashMap<String, Object> response;
    /**
     * Stays null until doInBackground parses the reply, so onCreateView can use null to tell that
     * the result has not arrived yet.
     */
    private Boolean success;
    private JSONArray faqData;
    private String errorMessage;
    private ImageButton backButton;

    private String action = "getProjectFAQ";
    private RequestParams request = new RequestParams();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task starts here, before the views exist; only onPostExecute touches the views,
        // after the isAdded check, and onCreateView once the result is already in.
        new getProjectFaqItemsTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_faq, container, false);
        faqLayout = (LinearLayout) root.findViewById(R.id.ll_faq);
        faqListView = (ExpandableListView) root.findViewById(R.id.lv_faq);
        noFaqLayout = (RelativeLayout) root.findViewById(R.id.rl_no_faq);
        TextView faqTitle = (TextView) root.findViewById(R.id.toolbar_title);
        backButton = root.findViewById(R.id.toolbar_back_btn);

        faqTitle.setText(getResources().getString(R.string.txt_faq));
        setupBackButton();
        // A non-null flag means the task has already finished, so its result is drawn here on the
        // freshly inflated views. Otherwise onPostExecute draws it when the task ends.
        if (success != null) {
            showFaqs();
        }

        return root;
    }

    /**
     * Rebuilds questions and faqAnswers from faqs, discarding whatever the task put into
     * questions. A fresh answers list per item keeps the map values separate. Example: items (Q1,
     * A1) and (Q2, A2) give questions [Q1, Q2] with Q1→[A1] and Q2→[A2]. If both questions were
     * Q1, questions would hold Q1 twice and the map would keep only A2.
     */
    public void buildFaqMaps() {
        questions = new ArrayList<>();
        faqAnswers = new HashMap<>();
        for (int i = 0; i < faqs.size(); i++) {
            answers = new ArrayList<>();
            String ques = faqs.get(i).getQuestion();
            questions.add(faqs.get(i).getQuestion());
            answers.add(faqs.get(i).getAnswer());

            faqAnswers.put(ques, answers);
        }
    }

    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * On success, shows the adapter-backed list; otherwise it hides the FAQ layout and shows the
     * no-FAQ panel. Any exception thrown here is printed and leaves the views as they were.
     */
    private void showFaqs() {
        try {
            if (success) {

                buildFaqMaps();
                ProjectFaqAdapter faqAdapter = new ProjectFaqAdapter(getActivity(), faqAnswers, questions);
                faqListView.setAdapter(faqAdapter);
                faqAdapter.notifyDataSetChanged();
            } else {
                faqLayout.setVisibility(View.GONE);
                noFaqLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches and parses the FAQ data off the main thread, leaving the results in the fragment's
     * fields.
     */
    private class getProjectFaqItemsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            // A new RequestParams on each run, so parameters from an earlier run do not carry
            // over.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sApplication", "ANDROID");
            request.put("sProject", "PJH");

            response = webService.invokeProjectService(request);
            // success and errorMessage are written here on the background thread and read later on
            // the main thread.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {

                    // Each element of the data array becomes one ProjectFaq appended to faqs. A
                    // JSON error part-way keeps the items already added, and success stays true,
                    // so those items are still shown.
                    faqData = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < faqData.length(); i++) {
                        JSONObject json = faqData.getJSONObject(i);
                        ProjectFaq faq = new ProjectFaq(json);
                        faqs.add(faq);

                        // These lists are rebuilt by buildFaqMaps before display, so only faqs
                        // carries data onward to the adapter.
                        questions.add(faqs.get(i).getQuestion());
                        answers.add(faqs.get(i).getAnswer());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread once doInBackground has returned.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            //ensure fragment are still in context within the instance
            if (isAdded()) {
                showFaqs();
            }
        }
    }
}
