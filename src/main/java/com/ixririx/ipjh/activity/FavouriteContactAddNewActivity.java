/*
 * Adds a favourite contact or a visitor, chosen by the intent's actionCode. Codes 100 and 200 show
 * the matching add-new fragment. Code 300 first asks for contact read permission (request code 2),
 * then opens the system contact picker (request code 300), and finally shows the favourite contact
 * fragment filled in with the picked contact's name and phone number. A denied permission or a
 * cancelled pick closes the activity.
 */
package com.ixririx.ipjh.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.FavouriteContactAddNewFragment;
import com.ixririx.ipjh.fragment.Residence.VisitorListingAddNewFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

public class FavouriteContactAddNewActivity extends AppCompatActivity {
    FragmentManager fragmentManager = getSupportFragmentManager();
    String[] contactPermissions = new String[]{Manifest.permission.READ_CONTACTS};

    // show the first fragment (favourite contact / visitor list) or open the contact picker
    private void showActionFragment() {
        int actionCode;
        // A missing extra reads as 0, which matches no case, so the container stays empty.
        actionCode = getIntent().getIntExtra("actionCode", 0);

        Fragment fragment;

        switch (actionCode) {
            case 100:
                fragment = new FavouriteContactAddNewFragment();

                fragmentManager.beginTransaction().replace(R.id.frame_container_add_fav_contact, fragment).commit();

                break;

            case 200:
                fragment = new VisitorListingAddNewFragment();

                fragmentManager.beginTransaction().replace(R.id.frame_container_add_fav_contact, fragment).commit();

                break;
            case 300:
                openContactPicker();

                break;
        }
    }

    /**
     * Has three outcomes: a rationale dialog that then requests the permission, a direct
     * permission request, or the picker itself when the permission is already granted; the first
     * two go on in onRequestPermissionsResult.
     */
    public void openContactPicker() {
        int readContactsPermission = ContextCompat.checkSelfPermission(FavouriteContactAddNewActivity.this, Manifest.permission.READ_CONTACTS);

        if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {
            //show a second dialog if permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(FavouriteContactAddNewActivity.this, Manifest.permission.READ_CONTACTS)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(FavouriteContactAddNewActivity.this);
                TextView title = new TextView(FavouriteContactAddNewActivity.this);
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Access device contacts</b>" + "<br/>" + "EstateHub needs access to read device contacts. You can always change this later from settings."));

                // The dialog cannot be dismissed with the back key, so the user has to press OK,
                // which asks for the permission.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        ActivityCompat.requestPermissions(FavouriteContactAddNewActivity.this, contactPermissions, 2);
                    }
                });

                builder.show();

            } else {
                //just request the permission
                ActivityCompat.requestPermissions(FavouriteContactAddNewActivity.this, contactPermissions, 2);
            }
        } else {
            //permission is already granted
            CommonUtilities.isAccessDenied = true;
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Request code 300 is what onActivityResult checks for.
            startActivityForResult(intent, 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned URI points at the single picked contact.
                Uri contactData = data.getData();
                Cursor cursor =  getContentResolver().query(contactData, null, null, null, null);

                String number = "";
                String contactName = "";

                // An empty cursor leaves both the name and the number as empty strings, and the
                // fragment is still shown.
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    // HAS_PHONE_NUMBER is stored as text, so it is parsed and compared with 1.
                    if (Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
                        Cursor cp = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Each phone row overwrites number, so the last row wins: a contact with
                        // two numbers passes on the second one.
                        while (cp.moveToNext()) {
                            number = cp.getString(cp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                    }
                }

                Fragment fragment;
                fragment = new FavouriteContactAddNewFragment();

                Bundle parametersBundle = new Bundle();
                parametersBundle.putString("contactName", contactName);
                parametersBundle.putString("contactMobileNumber", number);
                fragment.setArguments(parametersBundle);

                fragmentManager.beginTransaction().replace(R.id.frame_container_add_fav_contact, fragment).commit();

            } else {
                // A cancelled pick closes the activity, since nothing else has been shown.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_contact_add_new);

        /*
         * Let the window draw the system bar background and give the status bar the action bar color.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        showActionFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // An empty grantResults array, which the platform returns when the request is
                // interrupted, is handled the same way as a denial.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 300);
                } else {
                    finish();
                }
                break;
        }
    }
}
