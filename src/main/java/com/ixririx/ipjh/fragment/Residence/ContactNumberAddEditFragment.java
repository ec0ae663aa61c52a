/*
 * Lets the signed-in user view, add and delete up to five prioritized unit contacts, which are
 * sent to the server through WebService. onCreate reads the session credentials and the bundle's
 * contact JSON. onCreateView binds the header views and wires the listeners, then loadContactList
 * builds five slot maps and one inflated row per slot: saved contacts appear as text and empty
 * slots as name and number inputs. Saving collects the filled empty rows into inputContacts and
 * starts one AddUnitContactTask per entry; the first task shows the progress dialog, and the last
 * one dismisses it and may open a confirmation that returns to the residents list. Deleting a row
 * runs DeleteUnitContactTask, which resets that slot's map and flips the row back to inputs.
 * contactList, the per-row view arrays and the child order of contactListLayout share one index,
 * equal to priority minus one.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.CircleImageView;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactNumberAddEditFragment extends Fragment {
    private Button saveButton;
    private TextView hostNameView;
    private ImageButton backButton;
    private LinearLayout rootLayout;
    private LinearLayout contactListLayout;
    private AlertDialog dialog;
    /**
     * Shared by add and delete tasks; add tasks show it only at the start of a batch and dismiss
     * it only at the end.
     */
    ProgressDialog progressDialog;
    /**
     * Sent as sAction by the add task.
     */
    private String addAction = "addUnitContact";
    /**
     * Sent as sAction by the delete task.
     */
    private String deleteAction = "deleteUnitContact";
    /**
     * One RequestParams shared by every add and delete task; each task puts its keys into it just
     * before invoking the service.
     */
    RequestParams request = new RequestParams();
    /**
     * Written by each task's doInBackground and read back in its onPostExecute.
     */
    HashMap<String, Object> response;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    SessionManager sessionManager;
    /**
     * Set from the response's "success" value in each task's doInBackground, then checked in
     * onPostExecute.
     */
    Boolean success;
    private String pendingValue = "";
    /**
     * Per-row view arrays, sized to contactList in loadContactList and filled by addContactRow at
     * the row's index.
     */
    private SwipeLayout[] swipeLayouts;
    private LinearLayout[] bottomWrappers;
    private ImageButton[] trashButtons;
    private CircleImageView[] photoViews;
    private LinearLayout[] withContactLayouts;
    private TextView[] childNameViews;
    private TextView[] mobileViews;
    private LinearLayout[] withoutContactLayouts;
    private EditText[] nameInputs;
    private EditText[] numberInputs;
    private CountryCodePicker[] countryCodePickers;
    private TextView[] addFromContactViews;
    private View[] dividerViews;

    /**
     * Holds five slot maps after loadContactList, index i holding priority i+1; each map has
     * contactId, priority, name, mobile and hasContact, which is "Y" only when name and mobile are
     * both non-empty.
     */
    ArrayList<HashMap<String, Object>> contactList = new ArrayList<>();
    /**
     * Rebuilt on each save press: one map per empty slot the user filled, in slot order, with
     * isStart and isEnd flags stored as strings.
     */
    ArrayList<HashMap<String, Object>> inputContacts = new ArrayList<>();
    /**
     * Row whose "add from contact list" was tapped; onActivityResult writes the picked contact
     * into this row.
     */
    private int selectedIndex = 0;
    private boolean isLastItem = false;
    /**
     * Limits the success dialog to one per save press; it is reset to false at the start of each
     * save.
     */
    private boolean isDialogShown = false;
    /**
     * Fixed slot count; loadContactList creates this many placeholder maps, so bundle priorities
     * must lie in 1..5 to land on a slot.
     */
    private final int maxContacts = 5;

    private String fromFragment = "";
    private String contactsJson = "";
    private String fromRoot = "";
    /**
     * True once any slot is empty; it gates the save handler and is set again after a successful
     * delete.
     */
    private boolean hasEmptySlot = false;
    /**
     * isStart and isEnd are set before each submitAddContact call so the tasks know which request
     * opens and which closes the batch; each task copies them when it is created.
     */
    private boolean isStart = false;
    private boolean isEnd = false;
    /**
     * Count of slots whose hasContact is "N"; e.g. two saved contacts give 3 and keep the save
     * button visible, while five give 0 and hide it.
     */
    private int availableSlots = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The token read below is sent as sToken with every add and delete request.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Arguments must be present with a "contact" JSON array string; it is only parsed later in
        // loadContactList, once the views exist.
        Bundle receiveBundle = this.getArguments();
        fromFragment = receiveBundle.getString("FRAGMENT_FROM");
        fromRoot = receiveBundle.getString("FRAGMENT_FROM_ROOT");
        contactsJson = receiveBundle.getString("contact");

        Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "bundle: " + receiveBundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_contact_number_add_edit, viewGroup, false);

        // Order matters: loadContactList uses saveButton and contactListLayout, so bindViews must
        // run first.
        bindViews(view);
        setClickListeners();
        loadContactList();
        return view;
    }

    public void bindViews(View view) {
        hostNameView = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);
        rootLayout = view.findViewById(R.id.ll_root);
        contactListLayout = view.findViewById(R.id.ll_contact_number_parent);
        saveButton = view.findViewById(R.id.btn_save);
        hostNameView.setText(getResources().getString(R.string.txt_contact_no));
    }

    /**
     * Builds five empty slots, overlays the saved contacts by priority, counts the empty slots,
     * then inflates one row per slot.
     */
    public void loadContactList() {
        try {
            for (int i = 0; i < maxContacts; i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("contactId", "");
                map.put("priority", String.valueOf(i + 1));
                map.put("name", "");
                map.put("mobile", "");
                map.put("hasContact", "N");
                contactList.add(map);
            }

            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "123contactList: " + contactList);

            // Each entry replaces the placeholder at priority minus one; e.g. priority "3" lands
            // at index 2, and of two entries sharing a priority the later one wins.
            JSONArray result = new JSONArray(contactsJson);
            for (int i = 0; i < result.length(); i++) {
                JSONObject e = result.getJSONObject(i);

                String contactId = e.getString("contactId");

                String priority = e.getString("priority");
                String name = e.getString("name");
                String mobile = e.getString("mobile");

                HashMap<String, Object> map = new HashMap<>();
                map.put("contactId", contactId);
                map.put("priority", priority);
                map.put("name", name);
                map.put("mobile", mobile);

                // A saved entry missing either the name or the mobile is treated as an empty,
                // editable slot.
                if (!name.equalsIgnoreCase("") && !mobile.equalsIgnoreCase("")) {
                    map.put("hasContact", "Y");
                } else {
                    map.put("hasContact", "N");
                }

                // Remove then add at the same index keeps the list at five entries.
                contactList.remove(Integer.parseInt(priority) - 1);
                contactList.add(Integer.parseInt(priority) - 1, map);
            }

            // E.g. contacts saved at priorities 1 and 2 leave indices 2 to 4 as "N", giving
            // availableSlots 3.
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).get("hasContact").equals("N")) {
                    hasEmptySlot = true;
                    availableSlots++;
                }
            }

            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "456contactList: " + contactList);

            if (availableSlots > 0) {
                saveButton.setVisibility(View.VISIBLE);
            } else {
                saveButton.setVisibility(View.GONE);
            }

            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "avaialbleslot: " + availableSlots);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "Fail to catch json data. ");
        }

        Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "contactList: " + contactList);

        // Clears any previously drawn rows before adding them again.
        contactListLayout.removeAllViews();

        if (contactList.size() > 0) {
            swipeLayouts = new SwipeLayout[contactList.size()];
            bottomWrappers = new LinearLayout[contactList.size()];
            trashButtons = new ImageButton[contactList.size()];
            photoViews = new CircleImageView[contactList.size()];
            withContactLayouts = new LinearLayout[contactList.size()];
            childNameViews = new TextView[contactList.size()];
            mobileViews = new TextView[contactList.size()];
            withoutContactLayouts = new LinearLayout[contactList.size()];
            nameInputs = new EditText[contactList.size()];
            numberInputs = new EditText[contactList.size()];
            countryCodePickers = new CountryCodePicker[contactList.size()];
            addFromContactViews = new TextView[contactList.size()];
            dividerViews = new View[contactList.size()];

        }

        // Only the last row is flagged isLast, which hides its divider line.
        for (int i = 0; i < contactList.size(); i++) {
            if (i == contactList.size() - 1) {
                addContactRow(i, true, "", "");
            } else {
                addContactRow(i, false, "", "");
            }
        }
    }

    /**
     * Inflates one slot row, stores its views at index i, shows either the saved contact or the
     * empty inputs, and wires its picker, delete and keyboard listeners. _name and _contact
     * prefill an empty slot's inputs when non-empty; the callers in this class pass "".
     */
    public void addContactRow(int i, boolean isLast, String _name, String _contact) {
        // Inflated without a parent and appended at the end of contactListLayout, so child
        // position equals slot index only because rows are added 0 to 4 in order.
        View LayoutCategory = LayoutInflater.from(getContext()).inflate(R.layout.list_single_contact_number, null);

        final int index = i;
        swipeLayouts[index] = LayoutCategory.findViewById(R.id.sl_contact_child);
        bottomWrappers[index] = LayoutCategory.findViewById(R.id.bottom_wrapper);
        trashButtons[index] = LayoutCategory.findViewById(R.id.ivTrash);

        photoViews[index] = LayoutCategory.findViewById(R.id.img_photo);
        withContactLayouts[index] = LayoutCategory.findViewById(R.id.ll_with_contact);
        childNameViews[index] = LayoutCategory.findViewById(R.id.tv_child_name);
        mobileViews[index] = LayoutCategory.findViewById(R.id.tv_child_mobile);

        withoutContactLayouts[index] = LayoutCategory.findViewById(R.id.ll_without_contact);
        nameInputs[index] = LayoutCategory.findViewById(R.id.edt_contact_name);
        numberInputs[index] = LayoutCategory.findViewById(R.id.edt_contact_number);
        countryCodePickers[index] = LayoutCategory.findViewById(R.id.ccp_contact_number);
        addFromContactViews[index] = LayoutCategory.findViewById(R.id.tv_add_from_contact_list);

        dividerViews[i] = LayoutCategory.findViewById(R.id.view_line);

        // The contactId captured here is the one the delete button later sends; it is not re-read
        // from contactList.
        String contactId = (String) contactList.get(i).get("contactId");
        String priority = (String) contactList.get(i).get("priority");
        String name = (String) contactList.get(i).get("name");
        String mobile = (String) contactList.get(i).get("mobile");
        String hasContact = (String) contactList.get(i).get("hasContact");

        // Picks the drawable named after the row position, e.g. index 0 gives "icn_contact1", so
        // one such resource is needed for each of the five rows.
        int resId = getResources().getIdentifier("icn_contact" + (index + 1), "drawable", getActivity().getPackageName());
        photoViews[index].setImageResource(resId);

        if (hasContact.equalsIgnoreCase("Y")) {
            withContactLayouts[index].setVisibility(View.VISIBLE);
            withoutContactLayouts[index].setVisibility(View.GONE);

            childNameViews[index].setText(name);
            mobileViews[index].setText(mobile);

            // The priority 1 contact can't be swiped, so its delete button can't be revealed.
            if (priority.equalsIgnoreCase("1")) {
                swipeLayouts[index].setSwipeEnabled(false);
            } else {
                swipeLayouts[index].setSwipeEnabled(true);
            }
        } else {
            withContactLayouts[index].setVisibility(View.GONE);
            withoutContactLayouts[index].setVisibility(View.VISIBLE);


            // Numbers containing "+" go through the country code picker linked to the number
            // field; other numbers are placed as they are.
            if (!mobile.contains("+")) {
                numberInputs[index].setText(mobile);
            } else {
                countryCodePickers[index].registerCarrierNumberEditText(numberInputs[index]);
                numberInputs[index].setText(mobile);
                countryCodePickers[index].setFullNumber(numberInputs[index].getText().toString());
            }
            // Empty slots have nothing to delete, so swiping is turned off.
            swipeLayouts[index].setSwipeEnabled(false);

            if (!_name.equalsIgnoreCase("")) {
                nameInputs[index].setText(_name);
            }
            if (!_contact.equalsIgnoreCase("")) {
                numberInputs[index].setText(_contact);
            }
        }

        if (isLast) {
            dividerViews[i].setVisibility(View.GONE);
        }

        // Returning false leaves the touch to the swipe layout; the listener only hides the
        // keyboard when the row has focus.
        swipeLayouts[index].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Hides the keyboard whenever either input loses focus.
        nameInputs[index].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(view);
                }
            }
        });
        numberInputs[index].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false) {
                    hideKeyboard(view);
                }
            }
        });

        // Remembers the row before opening the phone picker; the result comes back in
        // onActivityResult under request code 0xFFFF.
        addFromContactViews[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedIndex = index;
                isLastItem = isLast;

                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 0xFFFF);
            }
        });

        // Sends the contactId captured when the row was built, plus the row index that the delete
        // task resets on success.
        trashButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLastItem = isLast;
                submitDeleteContact(contactId, index);
            }
        });

        // LayDown mode with bottom_wrapper dragged from the right edge reveals the trash button
        // behind the row.
        swipeLayouts[index].setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayouts[index].addDrag(SwipeLayout.DragEdge.Right, bottomWrappers[index]);
        // These callbacks only log.
        swipeLayouts[index].addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onStartOpen");
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onHandRelease");
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onStartClose");
            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onOpen");
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onClose");
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "onUpdate");
            }
        });

        contactListLayout.addView(LayoutCategory);
    }


    /**
     * Asks the input method manager to close the soft keyboard for the window holding view; it
     * needs the fragment attached, since it uses getActivity.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the top back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Touches on the background hide the keyboard without consuming the event.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        contactListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "hasavai: " + hasEmptySlot + " " + availableSlots);

                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "" + contactList.size() + " cccontactlist: " + contactList);
                // When no slot is empty the button is hidden, and a press does nothing.
                if (hasEmptySlot) {
                    isDialogShown = false;
                    inputContacts.clear();
                    boolean hasInvalidRow = false;

                    for (int i = 0; i < contactList.size(); i++) {
                        String hasContact = (String) contactList.get(i).get("hasContact");
                        String priority = (String) contactList.get(i).get("priority");

                        Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "isstart: " + isStart + " isend: " + isEnd + " hascontact: " + hasContact);

                        // Only empty slots are read; saved rows are display-only and are never
                        // resubmitted.
                        if (hasContact.equalsIgnoreCase("N")) {
                            // Inputs are found by child position, which matches the slot index
                            // because rows are added in order.
                            EditText nameInput = contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_name);
                            EditText numberInput = contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_number);
                            CountryCodePicker countryCodePicker = contactListLayout.getChildAt(i).findViewById(R.id.ccp_contact_number);
                            // Clears earlier errors so that only the current problem is flagged.
                            nameInput.setError(null);
                            numberInput.setError(null);
                            String inputMobile = numberInput.getText().toString();
                            String inputName = nameInput.getText().toString();
                            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), i + " inputmobile: " + inputMobile + " inputname: " + inputName);
                            // Rows with both fields blank are skipped silently; a row with only
                            // one field filled is rejected below.
                            if (!TextUtils.isEmpty(inputName) || !TextUtils.isEmpty(inputMobile)) { // at least one is not empty
                                boolean noneOfEmptyTextBox = false;
                                EditText check_textbox = null;
                                if (TextUtils.isEmpty(inputName)) {
                                    check_textbox = nameInput;
                                    noneOfEmptyTextBox = true;
                                    nameInput.setError(getString(R.string.txt_error_fill_name));
                                } else if (TextUtils.isEmpty(inputMobile)) {

                                    check_textbox = numberInput;
                                    noneOfEmptyTextBox = true;
                                    numberInput.setError(getString(R.string.txt_error_fill_contact_no));
                                }

                                // Stops scanning at the first half-filled row and focuses its
                                // empty field; entries already collected for earlier rows stay in
                                // inputContacts and are still sent below.
                                if (noneOfEmptyTextBox) {
                                    //call focus on empty EditText
                                    check_textbox.requestFocus();
                                    hasInvalidRow = true;
                                    break;
                                }

                                try {
                                    // Prefixes the picker's country code, e.g. code "+44" and
                                    // input "7700900123" give "+447700900123"; if the picker
                                    // throws, the number is kept without a prefix.
                                    inputMobile = countryCodePicker.getSelectedCountryCodeWithPlus() + inputMobile;
                                } catch (Exception e) {
                                    Log.e(ContactNumberAddEditFragment.class.getSimpleName(), "Error : " + e.getMessage());
                                }

                                HashMap<String, Object> map = new HashMap<>();
                                map.put("priority", priority);
                                map.put("name", inputName);
                                map.put("mobile", inputMobile);
                                map.put("isStart", "false");
                                map.put("isEnd", "false");
                                inputContacts.add(map);
                            }
                        }
                    }

                    Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "inputlist: " + inputContacts);

                    // Marks the first entry isStart "true" and the last isEnd "true", so a single
                    // entry gets both; e.g. with three entries only the first starts and only the
                    // third ends.
                    for (int m = 0; m < inputContacts.size(); m++) {
                        if (m == 0) {
                            HashMap<String, Object> temp = inputContacts.get(m);
                            temp.put("isStart", "true");
                        }
                    }

                    for (int n = inputContacts.size() - 1; n >= 0; n--) {
                        if (n == inputContacts.size() - 1) {
                            HashMap<String, Object> temp = inputContacts.get(n);
                            temp.put("isEnd", "true");
                        }
                    }

                    Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "2inputlist: " + inputContacts);

                    // Sends one request per entry. The tasks run one after another, and each keeps
                    // the isStart/isEnd values set for it here.
                    if (inputContacts.size() > 0) {
                        for (int m = 0; m < inputContacts.size(); m++) {
                            String inputName = (String) inputContacts.get(m).get("name");
                            String inputMobile = (String) inputContacts.get(m).get("mobile");
                            String priority = (String) inputContacts.get(m).get("priority");
                            String is_start = (String) inputContacts.get(m).get("isStart");
                            String is_end = (String) inputContacts.get(m).get("isEnd");

                            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "input isstart: " + is_start + " isend: " + is_end);
                            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "input name: " + inputName + " kmobile: " + inputMobile + " priority: " + priority);

                            // Copies the entry's flags into the fields just before creating its
                            // task, because the task reads them at construction.
                            if (is_start.equalsIgnoreCase("true")) {
                                isStart = true;
                            } else {
                                isStart = false;
                            }
                            if (is_end.equalsIgnoreCase("true")) {
                                isEnd = true;
                            } else {
                                isEnd = false;
                            }

                            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "isstart: " + isStart + " isend: " + isEnd);

                            submitAddContact(inputName, inputMobile, priority);
                        }
                    } else if (!hasInvalidRow) {
                        MyUnitResidentsListFragmentNew fg = new MyUnitResidentsListFragmentNew();
                        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        popBackStackAt(0);
                        fragmentManager.beginTransaction().replace(R.id.frame_container, fg).addToBackStack("ContactNumberAddEditFragment").commit();
                    }

                }
            }
        });
    }

    /**
     * Ignores cancelled picks and any other request code.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case (0xFFFF):
                    handlePickedContact(data, selectedIndex);
                    break;
            }
        } else {
            Log.e(ContactNumberAddEditFragment.class.getSimpleName(), "Failed to pick contact");
        }
    }

    @SuppressLint("Range")
    private void handlePickedContact(Intent data, int i) {
        try {
            Uri contactUri = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
            cursor.moveToFirst();

            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            String number = cursor.getString(numberIndex);
            String name = cursor.getString(nameIndex);


            // Row i is looked up by child position, matching selectedIndex.
            EditText nameInput = contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_name);
            EditText numberInput = contactListLayout.getChildAt(i).findViewById(R.id.edt_contact_number);
            CountryCodePicker countryCodePicker = contactListLayout.getChildAt(i).findViewById(R.id.ccp_contact_number);
            SwipeLayout swipeLayout = contactListLayout.getChildAt(i).findViewById(R.id.sl_contact_child);

            nameInput.setText(name);
            String mobileNo = number;
            // Numbers containing "+" are routed through the picker, as addContactRow does for
            // saved numbers; other numbers are set as they are.
            if (mobileNo.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(numberInput);
                numberInput.setText(mobileNo);
                countryCodePicker.setFullNumber(numberInput.getText().toString());
            } else {
                numberInput.setText(number);
            }
            swipeLayout.setSwipeEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an add task only when the network is available and the device is compatible;
     * otherwise it dismisses the common progress dialog and shows a message. Each entry of a batch
     * runs this check on its own.
     */
    public void submitAddContact(String name, String mobile, String priority) {
        Resources res = null;
        int resId = 0;
        String message = "";
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddUnitContactTask(addAction, token, name, mobile, priority).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                resId = R.string.lost_connection_to_host;
                message = res.getString(resId);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            resId = R.string.no_internet_connection;
            message = res.getString(resId);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Posts one contact with its priority. taskStart and taskEnd are copied from the fragment
     * fields when the task is constructed, and they decide which task shows the loader and which
     * dismisses it.
     */
    private class AddUnitContactTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String name;
        private final String mobile;
        private final String priority;
        private final boolean taskStart = isStart;
        private final boolean taskEnd = isEnd;
        private final String action;
        private final String token;

        AddUnitContactTask(String action, String token, String name, String mobile, String priority) {
            this.action = action;
            this.token = token;
            this.name = name;
            this.mobile = mobile;
            this.priority = priority;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both conditions reduce to taskStart being true, so the first task of a batch shows
            // the loader, including in a one-entry batch.
            if ((taskStart == true && taskEnd == false) || (taskStart == true && taskEnd == true)) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // put replaces any values left under these keys by an earlier task.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sName", name);
            request.put("sMobile", mobile);
            request.put("sPriority", priority);

            response = webService.invokeProjectService(request);
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "status: " + success);

            if (!success) {
                Log.e(ContactNumberAddEditFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reduces to taskEnd being true: only the last task dismisses the loader and reacts to
            // success, which holds the last request's result because the tasks run in sequence.
            if ((taskStart == false && taskEnd == true) || (taskStart == true && taskEnd == true)) {
                progressDialog.dismiss();
                if (isAdded() && success == true) {
                    Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "here mah");
                    // Decrements by one for each batch whose last request succeeds.
                    availableSlots = availableSlots - 1;
                    if (!isDialogShown) {
                        isDialogShown = true;
                        showAddedDialog();
                    }
                }
            }
        }
    }

    /**
     * Runs the same connectivity checks as submitAddContact; position is the row index to reset on
     * success.
     */
    public void submitDeleteContact(String contactId, int position) {
        Resources res = null;
        int resId = 0;
        String message = "";
        if (CommonUtilities.isNetworkAvailable(getActivity()) == true) {
            if (CommonUtilities.isDeviceCompatible()) {
                new DeleteUnitContactTask(deleteAction, token, contactId, position).execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            } else {
                CommonUtilities.dismissProgressDialog();
                res = getResources();
                resId = R.string.lost_connection_to_host;
                message = res.getString(resId);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            res = getResources();
            resId = R.string.no_internet_connection;
            message = res.getString(resId);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Removes contactId on the server; on success it clears that slot's map and shows the input
     * layout at position.
     */
    private class DeleteUnitContactTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private String contactId = "";
        private int position;

        DeleteUnitContactTask(String action, String token, String contactId, int position) {
            this.action = action;
            this.token = token;
            this.contactId = contactId;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Always shows the loader, since each delete is a single request.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iContactId", contactId);
            // sRequestType "GET" is sent alongside the contact id.
            request.put("sRequestType", "GET");

            response = webService.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e(ContactNumberAddEditFragment.class.getSimpleName(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader is dismissed whether or not the request succeeded.
            progressDialog.dismiss();

            // isAdded skips the UI update if the fragment was detached while the request ran.
            if (isAdded() && success == true) {
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "iposition: " + position);
                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "4contactList: " + contactList);
                // Resets the slot to its placeholder state with priority position plus one, e.g.
                // position 2 gives "3", so the next save can fill this slot again.
                contactList.get(position).put("contactId", "");
                contactList.get(position).put("priority", String.valueOf(position + 1));
                contactList.get(position).put("name", "");
                contactList.get(position).put("mobile", "");
                contactList.get(position).put("hasContact", "N");
                availableSlots = availableSlots + 1;
                hasEmptySlot = true;

                Log.d(ContactNumberAddEditFragment.class.getSimpleName(), "5contactList: " + contactList);

                // The row is flipped in place rather than rebuilt.
                LinearLayout withContactLayout = contactListLayout.getChildAt(position).findViewById(R.id.ll_with_contact);
                LinearLayout withoutContactLayout = contactListLayout.getChildAt(position).findViewById(R.id.ll_without_contact);

                withContactLayout.setVisibility(View.GONE);
                withoutContactLayout.setVisibility(View.VISIBLE);
                // A delete frees a slot, so saving becomes available again.
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a non-cancelable confirmation whose OK button is the only way out, and which leads
     * back to the residents list.
     */
    private void showAddedDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());
        alertdialog.setView(dialogView);
        alertdialog.setCancelable(false);

        LinearLayout mainLayout = dialogView.findViewById(R.id.layout_root);
        ImageView imageView = dialogView.findViewById(R.id.img_icon);
        Button button = dialogView.findViewById(R.id.btn_ok);
        TextView title = dialogView.findViewById(R.id.tv_msg);

        // Rounded backgrounds are applied only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imageView.setImageResource(R.drawable.dialog_icon_thick);
            title.setText(getResources().getString(R.string.txt_add_contact_msg));
        } catch (Exception e) {
            Log.e(ContactNumberAddEditFragment.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = alertdialog.create();
        // A transparent window lets the layout's own background drawable define the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses, pops the back stack down to its first entry, then opens a fresh
                // residents list and records it on the back stack.
                dialog.dismiss();
                MyUnitResidentsListFragmentNew fg = new MyUnitResidentsListFragmentNew();
                final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                popBackStackAt(0);
                fragmentManager.beginTransaction().replace(R.id.frame_container, fg).addToBackStack("ContactNumberAddEditFragment").commit();
            }
        });
    }

    /**
     * Pops the back stack down to and including the entry at index, so index 0 clears every entry;
     * it does nothing when the stack is empty, and index must be below the entry count.
     */
    private void popBackStackAt(int index) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
