/*
 * Shows one facility's details, taken from the fragment arguments and the login session. It
 * switches between a details view and a photo gallery, opens full-screen photo previews and
 * handles call, email, link and document-download actions. onCreate copies every argument into
 * string fields, and onCreateView then formats them into views (bindViews) and wires the click
 * handlers, so onCreate must run first. Calls and downloads pass through runtime permission
 * prompts (request codes 100 and 102, settings returns 101 and 103) that end in
 * performPendingAction. A download hands a task the shared handler and downloadPoller fields,
 * which onDestroy clears.
 */
package com.ixririx.ipjh.fragment;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.SlidingImageAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;
import com.ixririx.ipjh.utils.SendPushNotification;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class FacilityBookingDetailsFragment extends Fragment {

  private ImageButton backButton, callButton, emailButton, calendarButton, galleryButton;
  private ImageView mainPhoto, photoImage1, photoImage2, photoImage3, photoImage4, photoImage5, photo6;
  private ProgressBar photoProgress1, photoProgress2, photoProgress3, photoProgress4, photoProgress5, photoProgress6, mainProgressBar;
  private Button viewButton, downloadButton;
  private ScrollView bookingDetailsScroll, photoDetailsScroll;
  private TextView descriptionText, operationHoursText, breakHoursText, closedOnText, personInChargeText, maintenanceInProgressText,
      advanceBookingPeriodText, depositRefundableText, specialRemarksText, indicatorText, hostNameText, maintenanceHoursText;
  private LinearLayout photoLayout1, photoLayout2, progressLayout1, progressLayout2, maintenanceHoursLayout;
  private ViewPager imagePager;

  /**
   * photoBitmaps holds the gallery bitmaps in slot order, skipping empty URLs; slideBitmaps is the
   * preview's copy, padded for wraparound.
   */
  private ArrayList<Bitmap> photoBitmaps, slideBitmaps;

  private String logTag = "FacilityBookingDetailsFragment";
  RequestParams helper = new RequestParams();
  private SharedPreferences permissionPrefs;
  private SendPushNotification pushNotifier;
  private SessionManager session;
  /**
   * The defaults are replaced in onCreate by values from the session map.
   */
  private String token = "", userId = "", userType = "", condoId, facilityName;

  private String
      companyId, facilityId, facilityType, description, openTime, closeTime, breakStart, breakEnd, closeDay, personName, email, contact,
      totalCourts, enableBooking, deposit, advanceBookingDays, autoApproval, remark, maintenance, iconUrl, maintenanceStart,
      maintenanceEnd, documentType, photoUrl1, photoUrl2, photoUrl3, photoUrl4, photoUrl5;
  /**
   * Package-private because the download poller reads it to get the file extension.
   */
  String documentUrl;

  /**
   * False while the details view shows, true while the gallery shows; each gallery tap flips it.
   */
  Boolean galleryVisible = false;
  /**
   * Page the pager jumps to once a scroll onto a padding page settles.
   */
  private int resumePage;

  /**
   * Shared with DocumentDownloadTask and DocumentDownloadPoller, which post and remove the poll on
   * it.
   */
  Handler handler = new Handler();
  /**
   * Stays null until a download is queued.
   */
  Runnable downloadPoller = null;
  /**
   * Order matters: index 0 (CALL_PHONE) is the preference key and the only permission rechecked
   * after returning from settings.
   */
  String[] callPermissions = new String[] { CALL_PHONE, READ_PHONE_STATE };

  private int pageIndex = 0;
  /**
   * initialLoad silences gallery toasts during the two programmatic clicks in onCreateView;
   * wrapPending is set while the pager sits on a padding page.
   */
  Boolean initialLoad = true, wrapPending = false;

  /**
   * Binds the views, then formats the fields set in onCreate; a non-numeric advanceBookingDays
   * makes parseInt throw here.
   */
  private void bindViews(View view) {
    backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
    mainPhoto = (ImageView) view.findViewById(R.id.img_photo);
    photoImage1 = (ImageView) view.findViewById(R.id.img_photo1);
    photoImage2 = (ImageView) view.findViewById(R.id.img_photo2);
    photoImage3 = (ImageView) view.findViewById(R.id.img_photo3);
    photoImage4 = (ImageView) view.findViewById(R.id.img_photo4);
    photoImage5 = (ImageView) view.findViewById(R.id.img_photo5);
    photo6 = (ImageView) view.findViewById(R.id.img_photo6);
    mainProgressBar = (ProgressBar) view.findViewById(R.id.pBar);
    photoProgress1 = (ProgressBar) view.findViewById(R.id.pb_photo1);
    photoProgress2 = (ProgressBar) view.findViewById(R.id.pb_photo2);
    photoProgress3 = (ProgressBar) view.findViewById(R.id.pb_photo3);
    photoProgress4 = (ProgressBar) view.findViewById(R.id.pb_photo4);
    photoProgress5 = (ProgressBar) view.findViewById(R.id.pb_photo5);
    photoProgress6 = (ProgressBar) view.findViewById(R.id.pb_photo6);
    callButton = (ImageButton) view.findViewById(R.id.img_call);
    emailButton = (ImageButton) view.findViewById(R.id.img_email);
    calendarButton = (ImageButton) view.findViewById(R.id.img_calender);
    galleryButton = (ImageButton) view.findViewById(R.id.img_gallery);
    viewButton = (Button) view.findViewById(R.id.btn_view);
    downloadButton = (Button) view.findViewById(R.id.btn_download);
    descriptionText = (TextView) view.findViewById(R.id.tv_description);
    operationHoursText = (TextView) view.findViewById(R.id.tv_operation_hours);
    breakHoursText = (TextView) view.findViewById(R.id.tv_break_hours);
    closedOnText = (TextView) view.findViewById(R.id.tv_closed_on);
    personInChargeText = (TextView) view.findViewById(R.id.tv_person_in_charge);
    maintenanceInProgressText = (TextView) view.findViewById(R.id.tv_maintenance_in_progress);
    advanceBookingPeriodText = (TextView) view.findViewById(R.id.tv_advance_booking_period);
    depositRefundableText = (TextView) view.findViewById(R.id.tv_deposit_refundable);
    specialRemarksText = (TextView) view.findViewById(R.id.tv_special_remarks);
    hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
    bookingDetailsScroll = (ScrollView) view.findViewById(R.id.sv_booking_details);
    photoDetailsScroll = (ScrollView) view.findViewById(R.id.sv_photo_details);
    photoLayout1 = (LinearLayout) view.findViewById(R.id.photoLayout1);
    photoLayout2 = (LinearLayout) view.findViewById(R.id.photoLayout2);
    progressLayout1 = (LinearLayout) view.findViewById(R.id.progresslayout1);
    progressLayout2 = (LinearLayout) view.findViewById(R.id.progresslayout2);
    maintenanceHoursLayout = view.findViewById(R.id.ll_maintenancehours);
    maintenanceHoursText = view.findViewById(R.id.tv_maintenance_hours);

    // Loading dialog shown here is dismissed one second later at the end of this method.
    CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

    // Update advance booking days
    String advanceDays;
    // E.g. "3" gives "3 days", "1" gives "1 day", "0" or a negative value gives "-".
    if (Integer.parseInt(advanceBookingDays) > 1) {
      advanceDays = Integer.parseInt(advanceBookingDays) + " " + getResources().getString(R.string.txt_days);
    } else if (Integer.parseInt(advanceBookingDays) == 1) {
      advanceDays = Integer.parseInt(advanceBookingDays) + " " + getResources().getString(R.string.txt_day);
    } else {
      advanceDays = "-";
    }

    // Update closed on every day of the week
    String closedOnDay = "";
    // Only the codes MON to SUN and "-" are mapped; any other value leaves the closed-on text
    // empty.
    if (closeDay.equals("-")) {
      closedOnDay = closeDay;
    } else if (closeDay.equals("MON")) {
      closedOnDay = getResources().getString(R.string.txt_every_monday);
    } else if (closeDay.equals("TUE")) {
      closedOnDay = getResources().getString(R.string.txt_every_tuesday);
    } else if (closeDay.equals("WED")) {
      closedOnDay = getResources().getString(R.string.txt_every_wednesday);
    } else if (closeDay.equals("THU")) {
      closedOnDay = getResources().getString(R.string.txt_every_thursday);
    } else if (closeDay.equals("FRI")) {
      closedOnDay = getResources().getString(R.string.txt_every_friday);
    } else if (closeDay.equals("SAT")) {
      closedOnDay = getResources().getString(R.string.txt_every_saturday);
    } else if (closeDay.equals("SUN")) {
      closedOnDay = getResources().getString(R.string.txt_every_sunday);
    }

    // Load icon into image view
    if (!iconUrl.equals("null") && !iconUrl.trim().equals("") && iconUrl != null && iconUrl.contains(".jpg")) {
      new DownloadProfilePhoto(iconUrl, "", mainProgressBar, mainPhoto).execute();
    } else {
      // The progress bar shows for one second before the bundled icon is swapped in below.
      mainProgressBar.setVisibility(View.VISIBLE);
      mainPhoto.setVisibility(View.GONE);

      // Empty or "null" types get the generic icon; a type not listed in the switch leaves the
      // layout's own drawable.
      if (facilityType.equals("null") || facilityType.equals("")) {
        mainPhoto.setImageResource(R.drawable.icn_facility);
      } else {
        switch (facilityType) {
          case "LAUNDRY_SERVICE":
            mainPhoto.setImageResource(R.drawable.icn_laundry);
            break;
          case "CHILD_PLAYGROUND":
            mainPhoto.setImageResource(R.drawable.icn_playground);
            break;
          case "GYM":
            mainPhoto.setImageResource(R.drawable.icn_gymroom);
            break;
          case "SQUASH":
            mainPhoto.setImageResource(R.drawable.icn_squash);
            break;
          case "BARBEQUE_PIT":
            mainPhoto.setImageResource(R.drawable.icn_bbqpit);
            break;
          case "BASKETBALL":
            mainPhoto.setImageResource(R.drawable.icn_basketball);
            break;
          case "SWIMMING_POOL":
            mainPhoto.setImageResource(R.drawable.icn_pool);
            break;
          case "TENNIS":
            mainPhoto.setImageResource(R.drawable.icn_tennis);
            break;
          case "YOGA_ROOM":
            mainPhoto.setImageResource(R.drawable.icn_yoga);
            break;
          case "BADMINTON":
            mainPhoto.setImageResource(R.drawable.icn_badminton);
            break;
          case "SAUNAS":
            mainPhoto.setImageResource(R.drawable.icn_sauna);
            break;
          case "OTHER":
            mainPhoto.setImageResource(R.drawable.icn_facility);
            break;
        }
      }

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mainProgressBar.setVisibility(View.GONE);
          mainPhoto.setVisibility(View.VISIBLE);
        }
      }, 1000);
    }

    // Set button visibility
    if (!documentType.equals("null") && !documentType.equals("") && !documentUrl.equals("null") && !documentUrl.equals("")) {
      if (documentType.equals("FILE")) {
        downloadButton.setVisibility(View.VISIBLE);
        viewButton.setVisibility(View.GONE);
      } else if (documentType.equals("LINK")) {
        downloadButton.setVisibility(View.GONE);
        viewButton.setVisibility(View.VISIBLE);
      }
    }

    // Arguments can carry the literal text "null", so it is treated like an empty value and the
    // button is dimmed and disabled.
    if (contact.equals(null) || contact.equals("null") || contact.equals("")) {
      callButton.setEnabled(false);
      callButton.setAlpha(0.5f);
    }

    if (email.equals(null) || email.equals("null") || email.equals("")) {
      emailButton.setEnabled(false);
      emailButton.setAlpha(0.5f);
    }

    // "N" disables booking, as does a missing value.
    if (enableBooking.equals(null) || enableBooking.equals("null") || enableBooking.equals("") || enableBooking.equals("N")) {
      calendarButton.setEnabled(false);
      calendarButton.setAlpha(0.5f);
    }

    String maintenanceInProgress;
    // Only "Y" reveals the maintenance-hours row, e.g. "09:00 - 12:00".
    if (maintenance.equals("Y")) {
      maintenanceInProgress = getResources().getString(R.string.txt_action_yes);
      maintenanceHoursLayout.setVisibility(View.VISIBLE);
      maintenanceHoursText.setText(maintenanceStart + " - " + maintenanceEnd);
    } else {
      maintenanceInProgress = "-";
    }

    // Set text
    hostNameText.setText(facilityName);
    descriptionText.setText(description);

    // E.g. "08:00" and "22:00" give "08:00- 22:00".
    if (!openTime.equals(null) && !openTime.equals("null") && !closeTime.equals(null) && !closeTime.equals("null")) {
      operationHoursText.setText(openTime + "- " + closeTime);
    } else {
      operationHoursText.setText("-");
    }

    // Break hours show only when both ends are set and neither is "-".
    if (!breakStart.equals("") && !breakEnd.equals("") && !breakStart.equals("-") && !breakEnd.equals("-")) {
      breakHoursText.setText(breakStart + " - " + breakEnd);
    } else {
      breakHoursText.setText("-");
    }

    closedOnText.setText(closedOnDay);
    personInChargeText.setText(personName);
    maintenanceInProgressText.setText(maintenanceInProgress);
    advanceBookingPeriodText.setText(advanceDays);
    depositRefundableText.setText(deposit);
    specialRemarksText.setText(remark);

    // The details view shows first; the gallery view is hidden.
    bookingDetailsScroll.setVisibility(View.VISIBLE);
    photoDetailsScroll.setVisibility(View.GONE);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        CommonUtilities.dismissProgressDialog();
      }
    }, 1000);
  }

  /**
   * Builds a wraparound slide list and opens it at the tapped photo; photoBitmaps must hold at
   * least one bitmap or get(0) throws. With photos [A,B,C] and index 1, the slides become
   * [C,A,B,C,A] and index becomes 2, which still points at B. A single photo gets no padding and
   * opens at 0.
   */
  private void showImagePreview(int index) {
    slideBitmaps.clear();
    for (int i = 0; i < photoBitmaps.size(); i++) slideBitmaps.add(photoBitmaps.get(i));

    Bitmap first = slideBitmaps.get(0);
    Bitmap last = slideBitmaps.get(slideBitmaps.size() - 1);

    if (slideBitmaps.size() == 1) {
      index = 0;
    } else {
      index++;
      slideBitmaps.add(0, last);
      slideBitmaps.add(first);
    }

    Dialog imgDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    imgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    imgDialog.setCancelable(true);
    imgDialog.setCanceledOnTouchOutside(true);
    imgDialog.setContentView(R.layout.dialog_image_preview_2);

    Button btnIvClose = imgDialog.findViewById(R.id.btnIvClose);
    indicatorText = imgDialog.findViewById(R.id.tvIndicator);
    imagePager = imgDialog.findViewById(R.id.pager);
    imagePager.setAdapter(new SlidingImageAdapter(getContext(), slideBitmaps, imgDialog));
    // Jumps to the start page without animation.
    imagePager.setCurrentItem(index, false);

    String limitedIndicator;
    int limit;

    // One page shows "1 / 1"; otherwise the two padding pages are left out of the total, e.g. 5
    // pages give " / 3" and start page 2 shows "2 / 3".
    if (imagePager.getAdapter().getCount() == 1) {
      limit = imagePager.getAdapter().getCount();
      limitedIndicator = " / " + Integer.toString(limit);
      indicatorText.setText(Integer.toString(limit) + limitedIndicator);
    } else {
      limit = imagePager.getAdapter().getCount() - 2;
      limitedIndicator = " / " + Integer.toString(limit);
      indicatorText.setText(Integer.toString(index) + limitedIndicator);
    }

    imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {
        // On the last padding page the pager should land on page 1 (the first real photo), on page
        // 0 it should land on count - 2 (the last real one); with 5 pages, page 4 resumes at 1 and
        // page 0 at 3.
        if (i == imagePager.getAdapter().getCount() - 1) {
          wrapPending = true;
          resumePage = 1;
        } else if (i == 0) {
          wrapPending = true;
          resumePage = imagePager.getAdapter().getCount() - 2;
        } else {
          wrapPending = false;
        }
      }

      @Override
      public void onPageScrollStateChanged(int i) {
        // The jump waits until scrolling is idle so it does not cut into a swipe in progress.
        if (i == ViewPager.SCROLL_STATE_IDLE && wrapPending) imagePager.setCurrentItem(resumePage, false);
      }

      @Override
      public void onPageSelected(int i) {
        pageIndex = i;

        // Padding pages show the number of the photo they duplicate: the last page reads 1 and
        // page 0 reads the total.
        if (pageIndex == imagePager.getAdapter().getCount() - 1) {
          indicatorText.setText(Integer.toString(1) + limitedIndicator);
        } else if (pageIndex == 0) {
          indicatorText.setText(Integer.toString(limit) + limitedIndicator);
        } else {
          indicatorText.setText(Integer.toString(pageIndex) + limitedIndicator);
        }
      }
    });

    btnIvClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        imgDialog.dismiss();
      }
    });

    imgDialog.show();
  }

  final void openFile(File dir, String type) {
    String MIME = "application/*";
    Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", dir);
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    switch (type) {
      case "jpg":
      case "png":
        MIME = "image/*";
        break;
      case "mov":
        MIME = "video/*";
        break;
      case "pdf":
        MIME = "application/pdf";
        break;
      case "doc":
        MIME = "application/msword";
        break;
      case "docx":
        MIME = "application/msword";
        break;
      case "ppt":
        MIME = "application/vnd.ms-powerpoint";
        break;
      case "pptx":
        MIME = "application/vnd.ms-powerpoint";
        break;
      case "xls":
        MIME = "application/vnd.ms-excel";
        break;
      case "xlsx":
        MIME = "application/vnd.ms-excel";
        break;
      case "txt":
        MIME = "text/plain";
        break;
    }

    intent.setDataAndType(fileUri, MIME);
    // addFlags keeps the earlier CLEAR_TOP flag and adds read access for the receiving app.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // With no app for the type, the failure is only logged.
    try {
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Log.e("ERROR", "Error -> " + e.getMessage());
    }
  }

  /**
   * Runs the action whose permission was granted: "phone" with a non-empty number places a call,
   * "storage" with an empty number opens or downloads the document. Any other combination does
   * nothing.
   */
  private void performPendingAction(String number, String type) {
    if (!number.equalsIgnoreCase("") && type.equalsIgnoreCase("phone")) {
      Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
      startActivity(Intent.createChooser(callIntent,
          getActivity().getResources().getString(R.string.txt_action_no_app)));
      CommonUtilities.isNotificationEnabled = true;
    } else if (number.equalsIgnoreCase("") && type.equalsIgnoreCase("storage")) {
      String pathName = documentUrl;
      // The local path is the public Downloads folder joined with documentUrl, which is the same
      // name DocumentDownloadTask passes as the destination.
      String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator
          + pathName;
      File file = new File(path);

      // An existing file opens at once without downloading again.
      if (file.exists()) {
        openFile(file, documentUrl.substring(documentUrl.lastIndexOf(".") + 1));
      } else {
        try {
          ProgressDialog downloadDialog = ProgressDialog.show(getActivity(),
              getActivity().getResources().getString(R.string.txt_title_downloading),
              getActivity().getResources().getString(R.string.txt_document_downloading), true);
          // The download and its progress dialog are handed to DocumentDownloadTask. The dialog is
          // closed later by DocumentDownloadPoller, or by the task if the download can't be queued.
          new DocumentDownloadTask(this, pathName, file, downloadDialog).start();
        } catch (Exception e) {
          Log.e("ERROR", "Error -> " + e.getMessage());
        }
      }
    }
  }

  /**
   * Rereads the current drawables of slots 1 to 5 whose URLs are set, in slot order, so the
   * preview shows what has loaded by tap time. Each drawable must be a BitmapDrawable or the cast
   * throws.
   */
  private void refreshPhotoBitmaps() {
    photoBitmaps.clear();
    String[] urls = new String[] { photoUrl1, photoUrl2, photoUrl3, photoUrl4, photoUrl5 };
    ImageView[] views = new ImageView[] { photoImage1, photoImage2, photoImage3, photoImage4, photoImage5 };
    for (int i = 0; i < urls.length; i++) {
      if (!urls[i].equals("null") && !urls[i].trim().equals("")) photoBitmaps.add(((BitmapDrawable) views[i].getDrawable()).getBitmap());
    }
  }

  /**
   * The index is fixed when the listener is set, while the bitmaps are reread on every tap.
   */
  private void setPhotoClickListener(ImageView imageView, final int index) {
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshPhotoBitmaps();
        showImagePreview(index);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
    pushNotifier = new SendPushNotification();

    // Session manager
    session = new SessionManager(getActivity().getApplicationContext());
    // The login check runs before the user details are read.
    session.requireLogin();
    HashMap<String, String> user = session.getUserDetails();
    //this will hold the user token
    token = user.get("token");

    //this will hold the user type
    userType = user.get("usertype");

    //this will hold the user id
    userId = user.get("userid");

    condoId = user.get("condoid");
    companyId = user.get("companyid");

    // Retrieve data
    Bundle bundle = getArguments();
    // Keys must match the sender's spelling exactly, e.g. "advancbookingday" and "Maintenence"; a
    // missing key gives null, and bindViews and the gallery handler call equals on many of these
    // fields.
    facilityId = bundle.getString("id");
    facilityType = bundle.getString("type");
    facilityName = bundle.getString("name");
    description = bundle.getString("description");
    openTime = bundle.getString("opentime");
    closeTime = bundle.getString("closeTime");
    breakStart = bundle.getString("breakstart");
    breakEnd = bundle.getString("breakend");
    closeDay = bundle.getString("closeday");
    personName = bundle.getString("personname");
    email = bundle.getString("email");
    contact = bundle.getString("contact");
    totalCourts = bundle.getString("totalcourt");
    enableBooking = bundle.getString("enablebooking");
    deposit = bundle.getString("deposit");
    advanceBookingDays = bundle.getString("advancbookingday");
    autoApproval = bundle.getString("autoapproval");
    remark = bundle.getString("Remark");
    maintenance = bundle.getString("Maintenence");
    maintenanceStart = bundle.getString("MaintenenceStart");
    maintenanceEnd = bundle.getString("MaintenenceEnd");
    iconUrl = bundle.getString("urlicon");

    documentType = bundle.getString("documenttype");
    documentUrl = bundle.getString("document");

    photoUrl1 = bundle.getString("photo1");
    photoUrl2 = bundle.getString("photo2");
    photoUrl3 = bundle.getString("photo3");
    photoUrl4 = bundle.getString("photo4");
    photoUrl5 = bundle.getString("photo5");
    Log.d(logTag, "bundle: " + bundle);

    // The lists are created once here and cleared on each gallery toggle.
    photoBitmaps = new ArrayList<>();
    slideBitmaps = new ArrayList<>();
    photoBitmaps.clear();
    slideBitmaps.clear();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Not attached to the container here; the fragment returns the view to the framework.
    View view = inflater.inflate(R.layout.fragment_facility_booking_details, container, false);
    bindViews(view);
    setClickListeners();
    // The first click opens the gallery and starts the photo loads, and the second switches back
    // to details, so photos preload while details show; initialLoad keeps both clicks silent.
    galleryButton.callOnClick();
    galleryButton.callOnClick();
    // From here on, gallery taps show their toasts.
    initialLoad = false;
    return view;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Drops a queued download poll so it cannot run after the fragment is destroyed.
    handler.removeCallbacks(downloadPoller);
    slideBitmaps.clear();
    photoBitmaps.clear();
  }

  /**
   * Starts loading one gallery photo. It then immediately records the bitmap currently in the
   * ImageView, which is the drawable it holds at that moment, and wires the tap to reread the
   * photos and open the preview at the photo's position in the list.
   */
  public void loadPhoto(final String url, final ProgressBar progressBar, final ImageView imageView, final int index) {
    // The tap position comes from the list size after adding, e.g. with only photos 1 and 3 set,
    // photo 3 opens at position 1.
    if (!url.equals("null") && !url.trim().equals("")) {
      new DownloadProfilePhoto(url, "", progressBar, imageView).execute();
      Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
      photoBitmaps.add(bitmap);
      setPhotoClickListener(imageView, photoBitmaps.size() - 1);
    } else {
      // An empty slot hides its image and progress bar, and the bar collapses one second later.
      progressBar.setVisibility(View.INVISIBLE);
      imageView.setVisibility(View.INVISIBLE);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
        }
      }, 1000);
    }
  }

  /**
   * Calls directly when both phone permissions are granted. Otherwise it shows a rationale dialog,
   * requests at once on the first ever attempt, or points to app settings once the preference
   * marks that a request was made. Every non-granted path then sets that preference.
   */
  public void callNumber(String number) {
    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
    if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(getActivity(), callPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
      startActivity(Intent.createChooser(callIntent,
          getActivity().getResources().getString(R.string.txt_action_no_app)));
      CommonUtilities.isNotificationEnabled = true;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0])
          || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1])) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
        title.setTextColor(getResources().getColor(R.color.common_text_color));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(18);
        title.setPadding(60, 50, 0, 0);
        alertDialog.setCustomTitle(title);
        alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts."));
        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // Request code 100 is answered in onRequestPermissionsResult, which places the call if
            // granted.
            requestPermissions(callPermissions, 100);
          }
        });
        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.show();
      } else if (!permissionPrefs.getBoolean(callPermissions[0], false)) {
        requestPermissions(callPermissions, 100);
      } else {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
        title.setTextColor(getResources().getColor(R.color.common_text_color));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(18);
        title.setPadding(60, 50, 0, 0);
        alertDialog.setCustomTitle(title);
        alertDialog.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-PjH make call and get contacts.<br/><br/>To " + "enable this, click App Settings below and activate Phone under the Permissions menu."));
        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // Request code 101 brings control back to onActivityResult, which rechecks the
            // permission.
            startActivityForResult(appSettingsIntent, 101);
            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.show();
      }

      // Recording that a request was made routes later denials without a rationale to the settings
      // dialog.
      SharedPreferences.Editor editor = permissionPrefs.edit();
      editor.putBoolean(callPermissions[0], true);
      editor.commit();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    AlertDialog.Builder alertDialog;
    TextView title;
    switch (requestCode) {
      case 100:
        // Every requested permission must have been granted
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }
        if (allGranted) {
          performPendingAction(contact, "phone");
        } else {
          if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), CALL_PHONE)
              || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), READ_PHONE_STATE)) {
            alertDialog = new AlertDialog.Builder(getActivity());
            title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_access_contacts));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);
            alertDialog.setMessage("Allow i-PjH make call and get contacts.");
            alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Only CALL_PHONE is requested again, under the same code 100, so this handler
                // sees the new result.
                requestPermissions(new String[] { CALL_PHONE }, 100);
              }
            });
            alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
              }
            });
            alertDialog.show();
          } else {
            Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
          }
        }
        break;

      case 102:
        // Code 102 always asks for one permission, so only the first result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          performPendingAction("", "storage");
        } else {
          if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
            alertDialog = new AlertDialog.Builder(getActivity());
            title = new TextView(getActivity());
            title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
            title.setTextColor(getResources().getColor(R.color.common_text_color));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(18);
            title.setPadding(60, 50, 0, 0);
            alertDialog.setCustomTitle(title);
            alertDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
            alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                requestPermissions(new String[] { WRITE_EXTERNAL_STORAGE }, 102);
              }
            });
            alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
              }
            });
            alertDialog.show();
          } else {
            Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
          }
        }
        break;
    }
  }

  /**
   * Same three-way flow as callNumber but for storage; when already granted it opens or downloads
   * the document at once.
   */
  public void requestStoragePermission() {
    if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
        title.setTextColor(getResources().getColor(R.color.common_text_color));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(18);
        title.setPadding(60, 50, 0, 0);
        alertDialog.setCustomTitle(title);
        alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like " + "photos on your phone and its SD card."));
        alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            requestPermissions(new String[] { WRITE_EXTERNAL_STORAGE }, 102);
          }
        });
        alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.show();
      } else if (!permissionPrefs.getBoolean(WRITE_EXTERNAL_STORAGE, false)) {
        requestPermissions(new String[] { WRITE_EXTERNAL_STORAGE }, 102);
      } else {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
        title.setTextColor(getResources().getColor(R.color.common_text_color));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(18);
        title.setPadding(60, 50, 0, 0);
        alertDialog.setCustomTitle(title);
        alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like " + "photos on your phone and its SD card.<br/><br/>To enable this, click " + "App Settings below and activate Storage under the Permissions menu."));
        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // Request code 103 brings control back to onActivityResult for a storage recheck.
            startActivityForResult(appSettingsIntent, 103);
            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
          }
        });
        alertDialog.show();
      }

      SharedPreferences.Editor editor = permissionPrefs.edit();
      // Marks that storage was requested, so later denials without a rationale go to the settings
      // dialog.
      editor.putBoolean(WRITE_EXTERNAL_STORAGE, true);
      editor.commit();
    } else {
      performPendingAction("", "storage");
      CommonUtilities.isModuleLoaded = true;
    }
  }

  /**
   * Needs the views from bindViews.
   */
  public void setClickListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    callButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callNumber(contact);
      }
    });

    emailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final String noEmailApp = getResources().getString(R.string.txt_no_email);
        // One address is passed as the recipient list.
        String[] emails = new String[] { email };

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The standard email MIME type, so the chooser lists email apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);

        try {
          startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(getActivity(), noEmailApp, Toast.LENGTH_SHORT).show();
        }
      }
    });

    calendarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    galleryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both lists restart empty, so loadPhoto appends positions from 0.
        photoBitmaps.clear();
        slideBitmaps.clear();

        if (galleryVisible == false) {
          photo6.setVisibility(View.INVISIBLE);
          photoProgress6.setVisibility(View.INVISIBLE);

          // The photo area shows if any of the five URLs is set; otherwise a no-photo toast shows
          // after the initial load.
          if ((!photoUrl1.equals("null") && !photoUrl1.trim().equals("") && photoUrl1 != null)
              || (!photoUrl2.equals("null") && !photoUrl2.trim().equals("") && photoUrl2 != null)
              || (!photoUrl3.equals("null") && !photoUrl3.trim().equals("") && photoUrl3 != null)
              || (!photoUrl4.equals("null") && !photoUrl4.trim().equals("") && photoUrl4 != null)
              || (!photoUrl5.equals("null") && !photoUrl5.trim().equals("") && photoUrl5 != null)) {
            // Progress rows show while loading; one second later the photo rows replace them.
            progressLayout1.setVisibility(View.VISIBLE);
            progressLayout2.setVisibility(View.VISIBLE);
            photoLayout1.setVisibility(View.GONE);
            photoLayout2.setVisibility(View.GONE);

            loadPhoto(photoUrl1, photoProgress1, photoImage1, 0);
            loadPhoto(photoUrl2, photoProgress2, photoImage2, 1);
            loadPhoto(photoUrl3, photoProgress3, photoImage3, 2);
            loadPhoto(photoUrl4, photoProgress4, photoImage4, 3);
            loadPhoto(photoUrl5, photoProgress5, photoImage5, 4);

            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                progressLayout1.setVisibility(View.GONE);
                progressLayout2.setVisibility(View.GONE);
                photoLayout1.setVisibility(View.VISIBLE);
                photoLayout2.setVisibility(View.VISIBLE);
              }
            }, 1000);
          } else {
            progressLayout1.setVisibility(View.GONE);
            progressLayout2.setVisibility(View.GONE);
            photoLayout1.setVisibility(View.GONE);
            photoLayout2.setVisibility(View.GONE);

            if (!initialLoad) Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_photo_found), Toast.LENGTH_SHORT).show();
          }

          photoDetailsScroll.setVisibility(View.VISIBLE);
          bookingDetailsScroll.setVisibility(View.GONE);
          galleryVisible = true;
          // The hint toast shows on real taps only, not during the preload in onCreateView.
          if (!initialLoad) Toast.makeText(getActivity(), getResources().getString(R.string.txt_tap_again_to_back), Toast.LENGTH_SHORT).show();
        } else {
          // The second tap returns to details without touching the photos.
          galleryVisible = false;
          photoDetailsScroll.setVisibility(View.GONE);
          bookingDetailsScroll.setVisibility(View.VISIBLE);
        }
      }
    });

    mainPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Previews the main photo's current drawable, which must be a BitmapDrawable for this
        // cast.
        Bitmap bitmap = ((BitmapDrawable) mainPhoto.getDrawable()).getBitmap();
        ImageView previewImage;
        Button btnIvClose;

        final Dialog imgDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        imgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imgDialog.setCancelable(true);
        imgDialog.setCanceledOnTouchOutside(true);
        imgDialog.setContentView(R.layout.dialog_image_preview);

        btnIvClose = (Button) imgDialog.findViewById(R.id.btnIvClose);
        previewImage = (ImageView) imgDialog.findViewById(R.id.iv_preview_image);

        previewImage.setImageBitmap(bitmap);

        btnIvClose.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            imgDialog.dismiss();
          }
        });
        imgDialog.show();
      }
    });

    viewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // LINK documents open their URL in an app that handles VIEW with the browsable category.
        intent.setData(Uri.parse(documentUrl));
        startActivity(intent);
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Downloads always go through the storage permission flow first.
        requestStoragePermission();
      }
    });
  }

  @Override
  public void onActivityResult(int requestcode, int resultcode, Intent intent) {
    super.onActivityResult(requestcode, resultcode, intent);
    switch (requestcode) {
      case 101:
        if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
          performPendingAction(contact, "phone");
        }
        break;
      case 103:
        if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          // A storage grant in settings goes straight on to open or download the document.
          performPendingAction("", "storage");
        }
        break;
    }
  }
}
