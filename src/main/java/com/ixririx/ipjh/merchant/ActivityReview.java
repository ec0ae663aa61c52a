package com.ixririx.ipjh.merchant;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.ipjh.utils.iMerchantWebService;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * A store's review form, opened from the store details' review button with the store "id": a
 * rating and a comment, sent as updateReview.
 */
public class ActivityReview extends AppCompatActivity {

    private RatingBar ratingBar;
    private EditText reviewEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ratingBar = new RatingBar(this);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        reviewEdit = new EditText(this);
        Button submit = new Button(this);
        submit.setText(android.R.string.ok);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(reviewEdit);
        layout.addView(submit);
        setContentView(layout);
        submit.setOnClickListener(v -> new SubmitReviewTask(getIntent().getStringExtra("id"),
                (int) ratingBar.getRating(), reviewEdit.getText().toString()).execute());
    }

    class SubmitReviewTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        private final RequestParams params = new RequestParams();

        SubmitReviewTask(String storeId, int rating, String review) {
            params.put("sRequestType", "POST");
            params.put("sAction", "updateReview");
            params.put("iStoreId", storeId);
            params.put("iRating", rating);
            params.put("sReview", review);
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... voids) {
            return new iMerchantWebService().sendRequest(params);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            if ("true".equals(result.get("success"))) {
                Toast.makeText(ActivityReview.this, String.valueOf(result.get("data")), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(ActivityReview.this, String.valueOf(result.get("error")), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
