/*
 * Lets a logged-in user give a star rating and an optional remark for a defect ticket, then sends
 * them to the project web service. onCreate reads session values and the fragment_from, ticket_id
 * and is_close_several_item arguments, and onCreateView binds the views and attaches listeners. On
 * submit, a star must be chosen; then submitRating checks the network and device and starts
 * addRatingTask. That task fills the shared response fields in the background, and onPostExecute
 * reads them to show a success dialog or a failure toast. Back navigation and post-submit
 * navigation both branch on fragmentFrom, and a static instance is kept from onCreate until
 * onDestroy.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ResidentKeyCollectionRatingActivity;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

/**
 * Screen for rating and reviewing a defect report, reached from a listing fragment, a close-ticket
 * fragment or a dedicated activity.
 */
public class DefectReportRateReviewFragment extends Fragment {

	/**
	 * Assigned in onCreate and cleared in onDestroy, so getInstance returns null before creation
	 * and after destruction.
	 */
	private static DefectReportRateReviewFragment instance = null;
	private LinearLayout rootLayout;

	private ImageButton backButton, toolbarIcon;
	private TextView toolbarTitle, charCount;
	private TextView ratingError, ratingDesc;
	private ScrollView scrollView;
	private RatingBar ratingBar;
	private Button submitButton;
	private EditText suggestionEdit;

	/**
	 * The empty defaults are replaced in onCreate by values from the session map, and a key
	 * missing from that map yields null.
	 */
	private String token = "", userId = "", userType = "", userName = "", condoId, companyId;
	
	private SessionManager sm;
	private AlertDialog dialog;
	/**
	 * fragmentFrom picks the navigation branch, and ticketId is sent as iTicketId.
	 */
	private String fragmentFrom, ticketId;
	private View toolbarLayout;
	/**
	 * Chooses whether navigating back from the close-ticket flow removes two back stack entries or
	 * three.
	 */
	private boolean isCloseSeveralItem;

	// Webservice response values
	private HashMap<String, Object> response;
	/**
	 * Written by addRatingTask on its worker thread and read in onPostExecute on the main thread,
	 * which AsyncTask runs after doInBackground has returned.
	 */
	private Boolean isSuccess;
	private String errorMessage;
	private String action = "addDefectRating";
	private RequestParams request = new RequestParams();

	/**
	 * rating holds the whole star count as text, for example "4", and remark holds the suggestion
	 * text.
	 */
	private String rating = "", remark = "";
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Loaded from preferences in clearDefectPrefs, where together they decide whether the key
	 * collection rating screen opens.
	 */
	private boolean isKeyCollect = false, isKeyCollectRated = false;

	public DefectReportRateReviewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DefectReportRateReviewFragment.instance = this;

		// Check if user is already logged in or not
		sm = new SessionManager(getActivity()
				.getApplicationContext());
		// The session is checked before the user details below are read from it.
		sm.requireLogin();

		// get user data from session
		final HashMap<String, String> user = sm.getUserDetails();
		// token
		token = user.get("token");
		// user usertype
		userType = user.get("usertype");
		// userid
		userId = user.get("userid");
		// Username
		userName = user.get("username");
		// condoId
		condoId = user.get("condoid");
		// companyId
		companyId = user.get("companyid");
		Log.d("DRRateReviewFragment", "usertype: " + userType);

		// Get fragment arguments
		Bundle arg = getArguments();
		if (arg != null) {
			// The fragment argument from previous fragment
			fragmentFrom = arg.getString("fragment_from");
			ticketId = arg.getString("ticket_id");
			// Defaults to false when the argument is absent, which means two back stack entries
			// are skipped rather than three.
			isCloseSeveralItem = arg.getBoolean("is_close_several_item", false);
			Log.d("DRRateReviewFragment", "bundle: " + arg);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_defect_report_rate_review, container, false);

		// Uses the same preference file that clearDefectPrefs edits, and the editor is kept for
		// reuse there.
		prefs = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// Bind all views on the fragment
		bindViews(rootView);

		// Set action listeners for the views
		setListeners();

		// Return fragment layout
		return rootView;

	}

	private void bindViews(View v) {
		// All the linear layouts
		toolbarLayout = v.findViewById(R.id.layout_toolbar);
		backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
		rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);

		// All the imageviews
		toolbarIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);
		// All the textviews
		toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
		ratingError = (TextView) v.findViewById(R.id.tv_rating_error);
		ratingDesc = (TextView) v.findViewById(R.id.tv_rating_desc);
		charCount = (TextView) v.findViewById(R.id.tv_suggestion_char_count);
		// Rating bar
		ratingBar = (RatingBar) v.findViewById(R.id.rb_feebback);
		// EditText
		suggestionEdit = (EditText) v.findViewById(R.id.edt_suggestion);
		// Scrollview
		scrollView = (ScrollView) v.findViewById(R.id.sv_content);
		// Buttons
		submitButton = (Button) v.findViewById(R.id.btn_submit);

		// Set title of the fragment
		toolbarTitle.setText(getResources().getString(R.string.txt_rate_and_review2));

		// Reads fragmentFrom, so the arguments must already have supplied it. When the screen is
		// shown from the activity, the only way to leave it is navigateAfterSubmit, which finishes
		// the activity.
		if (fragmentFrom.equalsIgnoreCase("DefectReportRateReviewActivity")) { // Hide the back button
			backButton.setVisibility(View.GONE);
		}
	}

	public static DefectReportRateReviewFragment getInstance() {
		return instance;
	}

	// Hide keyboard
	private void hideKeyboard(View v) {

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard attached to the window of the given view, with no extra flags.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	private void setListeners() {

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preferences are cleared first, so any key collection rating activity is started
				// before the back stack is popped.
				clearDefectPrefs();
				if (fragmentFrom.equalsIgnoreCase("DRCloseTicketFragment")) { // Back navigation
					int count;
					if (!isCloseSeveralItem) {
						// Example: with 5 entries, count is 3, and popping index 3 inclusive
						// removes the top two entries; with several items, count is 2 and three
						// entries go.
						count = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
					} else {
						count = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3;
					}
					popBackStackTo(count);
				} else { // Back navigation to normal navigation
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}

		});

		// Set touch listener to root layout
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					// Hide keyboard
					hideKeyboard(v);
				}
				// Returning false leaves the touch unconsumed, so scrolling and child views still
				// receive it.
				return false;
			}
		});

		// Set touch listener to scrollview
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.hasFocus()) {
					// Hide keyboard
					hideKeyboard(v);
				}
				return false;
			}
		});

		// Set focus change listener to feedback edittext
		suggestionEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});

		// Set rating listener to rating bar
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				Log.d("DRRateReviewFragment", "rating: " + rating);

				String desc = "";
				// The float is matched as text, so 3.0f gives "3.0". Half-star or zero values
				// match no case and leave the description empty.
				switch (String.valueOf(rating)) {
					case "1.0":
						// Full stops are removed from the one-to-three-star messages only.
						desc = getString(R.string.txt_one_star_msg).replace(".", "");
						break;
					case "2.0":
						desc = getString(R.string.txt_two_star_msg).replace(".", "");
						break;
					case "3.0":
						desc = getString(R.string.txt_three_star_msg).replace(".", "");
						break;
					case "4.0":
						desc = getString(R.string.txt_four_star_msg);
						break;
					case "5.0":
						desc = getString(R.string.txt_five_star_msg);
						break;
				}

				// Any rating change hides the error that submit shows when no star is chosen.
				ratingError.setVisibility(View.GONE);
				ratingDesc.setText(desc);

			}
		});

		suggestionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current length, for example "12 / 100 characters"; this listener
				// itself enforces no limit.
				charCount.setText(String.valueOf(s.length()) + " / 100 characters");
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				hideKeyboard(view);

				// The cast drops fractions, so 3.5 becomes 3 and 0.5 becomes 0, which counts as no
				// rating.
				int ratingStar = (int) ratingBar.getRating();
				if (ratingStar == 0){
					ratingError.setVisibility(View.VISIBLE);
				} else {
					rating = String.valueOf(ratingStar);
					remark = suggestionEdit.getText().toString();
					if (remark == null) remark = "";
					submitRating();
				}
			}

		});

	}

	/**
	 * Starts the upload only when a network is available and the device passes the compatibility
	 * check. Otherwise it dismisses any progress dialog and shows a message instead.
	 */
	private void submitRating() {

		// Check internet connection
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if(CommonUtilities.isDeviceCompatible()){
				// Invoke webservice in background
				new addRatingTask(action, token, ticketId, rating, remark).execute();
				CommonUtilities.pendingLogout = false;
			}else{
				CommonUtilities.dismissProgressDialog();
				String title = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), title, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String title = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), title, false);
		}

	}

	// Pop back stack to the fragment
	private void popBackStackTo(int index) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Pops by the name of the entry at index, inclusive, which removes that entry and
			// every entry above it; the guard only checks that the stack is not empty.
			fm.popBackStack(fm.getBackStackEntryAt(index).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled and confirms the rating. Its OK button tells the
	 * close-ticket fragment not to show rate and review again, then navigates away.
	 */
	private void showSuccessDialog() {

		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_common, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);

		LinearLayout rootLayout = (LinearLayout) dialogView
				.findViewById(R.id.layout_root);
		Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
		TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);
		ImageView iconImageView = (ImageView) dialogView
				.findViewById(R.id.img_icon);

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Only Lollipop and later get the custom background and button drawables; older versions
		// keep the layout defaults.
		if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			// Set background drawable
			rootLayout.setBackgroundResource(R.drawable.common_dialog);
			// Set button selector
			okButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		// A failure while setting the icon or text is logged, and the dialog is still shown.
		try {
			iconImageView.setImageResource(R.drawable.dialog_icon_thick);
			messageText.setText(getResources().getString(
					R.string.txt_rating_successfully_added));
		} catch (Exception e) {
			Log.e("DRRateReviewFragment", "" + e.getMessage());
		}

		dialog = dialogBuilder.create();
		// A transparent window background lets the layout's own background drawable show as the
		// visible dialog shape.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Close the dialog
				dialog.dismiss();

				// Set show rate and review to false
				if (DefectReportCloseTicketFragment.getInstance() != null) {
					// The close-ticket fragment exists only while it is alive, hence the null
					// check above.
					DefectReportCloseTicketFragment.getInstance().setShowRateReview(false);
				}

				// Navigate after the rating is submitted
				navigateAfterSubmit();

			}

		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that getInstance never hands out a destroyed fragment.
		DefectReportRateReviewFragment.instance = null;
	}

	// Navigate back after rating success
	public void navigateAfterSubmit() {
		// From the activity, the activity is finished and then the preferences are cleared, which
		// can still start the key collection rating activity.
		if (fragmentFrom.equalsIgnoreCase("DefectReportRateReviewActivity")) {
			getActivity().finish();
			clearDefectPrefs();
		} else {

			// Broadcast to refresh defect report listing
			Intent intent = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
			// The listing refresh is broadcast without a progress indicator, before any back stack
			// change.
			intent.putExtra("show_progress", false);
			getActivity().sendBroadcast(intent);

			// From the listing, one entry is popped. From the close-ticket fragment, the same
			// arithmetic as the back button applies. Any other source only gets the broadcast.
			if (fragmentFrom.equalsIgnoreCase("DRListingFragment")) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else if (fragmentFrom.equalsIgnoreCase("DRCloseTicketFragment")) {
				int count;
				if (!isCloseSeveralItem) {
					count = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
				} else{
					count = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3;
				}
				popBackStackTo(count);
			}
		}
	}

	/**
	 * Captures the request values when it is constructed, so later changes to the fragment's
	 * fields do not affect a request already in flight.
	 */
	private class addRatingTask extends AsyncTask<Void, Void, Void> {

		private final String action, token, ticketId, rating, encodedRemark;
		WebService webService = new WebService();

		addRatingTask(String action, String token, String ticketId, String rating, String remark) {
			this.action = action;
			this.token = token;
			this.ticketId = ticketId;
			this.rating = rating;
			// The remark is transformed on the calling thread, when the task is constructed.
			this.encodedRemark = CommonUtilities.transformSecureValue(remark);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Show loading dialog
			CommonUtilities.showLoadingDialog(
					getActivity(),
					getResources().getString(R.string.loading_progress));
		}

		@Override
		protected Void doInBackground(Void... args) {
			// The transformed remark's bytes are Base64 encoded with DEFAULT flags, which adds
			// line breaks, and sEncoded "Y" is sent with it.
			String base64Remark = Base64.encodeToString(encodedRemark.getBytes(), Base64.DEFAULT);
			// Request parameters
			request = new RequestParams();
			request.put("sAction", action);
			request.put("sToken", token);
			request.put("iTicketId", ticketId);
			request.put("iRating", rating);
			request.put("sRemark", base64Remark);
			request.put("sEncoded", "Y");
			// Get JSON object from webservice
			response = webService.invokeProjectService(request);

			// Parsing JSON
			isSuccess = Boolean.parseBoolean(response.get("success").toString());
			errorMessage = response.get("error").toString();
			Log.d("RESPONSE", String.valueOf(response));

			if (!isSuccess) {
				Log.e("DRRateReviewFragment", "Couldn't get any data from the url");
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The loading dialog is dismissed whether or not the fragment is still attached.
			CommonUtilities.dismissProgressDialog();

			// Skips the dialog and the toast if the fragment was detached while the request ran,
			// since both need its activity and resources.
			if (isAdded()) {
				// Check if the request succeeded
				if (isSuccess) {
					showSuccessDialog();
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.failed),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Reads the key collection flags, then removes the defect keys and commits synchronously. It
	 * then opens the key collection rating when one is pending and not yet rated.
	 */
	private void clearDefectPrefs() {
		Log.d("DRRateReviewFragment", "rate pref all2: " + prefs.getAll());
		// Both flags default to false when absent, and in that case no activity is started.
		isKeyCollect = prefs.getBoolean("isKeyCollect", false);
		isKeyCollectRated = prefs.getBoolean("isKeyCollectRated", false);

		prefsEditor.remove("isDefect");
		prefsEditor.remove("ticketId");
		prefsEditor.remove("isDefectRated");
		prefsEditor.commit();

		// The booking id defaults to an empty string and is passed as type_id, with this fragment
		// named as the source.
		if (isKeyCollect && !isKeyCollectRated) {
			// Move to rating screen
			String bookingId = prefs.getString("bookingId", "");

			Intent myInt = new Intent(getActivity(), ResidentKeyCollectionRatingActivity.class);
			myInt.putExtra("fragment_from", "DRRateReviewFragment");
			myInt.putExtra("type_id", bookingId);
			startActivity(myInt);

		}

		Log.d("DRRateReviewFragment", "rate pref all3: " + prefs.getAll());
	}

}
