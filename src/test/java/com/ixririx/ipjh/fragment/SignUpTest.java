package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.EditText;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.ixririx.ipjh.BottomMenu.GuestHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.activity.IAmVisitorSignUpActivity;
import com.ixririx.ipjh.activity.VisitorSignUpActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(System.out);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity signUpPage() throws Exception {
        app.launch();
        Activity login = app.nextOf(LoginActivity.class);
        assertNotNull(login);
        app.tap(login.findViewById(R.id.btnSignup));
        Activity signUp = app.nextOf(VisitorSignUpActivity.class);
        assertNotNull("Login's Sign up opens the activation page", signUp);
        return signUp;
    }

    private void enterCode(Activity signUp, String code) throws Exception {
        ((EditText) signUp.findViewById(R.id.edtActivationCode)).setText(code);
        app.tap(signUp.findViewById(R.id.btnActivate));
        app.settle(2000);
    }

    @Test
    public void anOwnerActivatesWithTheCodeAndThenLogsIn() throws Exception {
        Activity signUp = signUpPage();
        enterCode(signUp, "KEN1004");
        app.show(signUp);
        assertEquals("Gopal Nair", ((EditText) signUp.findViewById(R.id.edt_name)).getText().toString());
        ((Spinner) signUp.findViewById(R.id.spin_occupancy)).setSelection(1);
        ((EditText) signUp.findViewById(R.id.edt_password)).setText("Secret123");
        ((EditText) signUp.findViewById(R.id.edt_confirm_password)).setText("Secret123");
        app.tap(signUp.findViewById(R.id.btn_next));
        app.settle(2000);
        JSONObject user = app.server.store().find("user", "email", "gopal@example.com");
        assertNotNull("the new account is stored", user);
        assertEquals("the code's mobile, under its country's code", "+60123000007", user.optString("mobile").replaceAll("[ -]", ""));
        assertEquals("Y", app.server.store().find("activationCode", "code", "KEN1004").optString("used"));
        Activity login = app.start(new Intent(signUp, LoginActivity.class));
        app.logIn(login, "gopal@example.com", "Secret123");
        assertNotNull("the new owner logs in to the resident home", app.nextOf(ResidenceHomeActivityBM.class));
    }

    @Test
    public void anEmptyCodeIsAskedForBeforeAnyRequest() throws Exception {
        Activity signUp = signUpPage();
        enterCode(signUp, "");
        assertEquals(signUp.getString(R.string.error_field_required),
                String.valueOf(((EditText) signUp.findViewById(R.id.edtActivationCode)).getError()));
    }

    @Test
    public void anOwnerWithAnAccountActivatesWithIt() throws Exception {
        Activity signUp = signUpPage();
        enterCode(signUp, "KEN2001");
        assertEquals("owner@example.com", ((EditText) signUp.findViewById(R.id.txt_email)).getText().toString());
        ((EditText) signUp.findViewById(R.id.txt_password)).setText("estate123");
        app.tap(signUp.findViewById(R.id.btnLogin));
        app.settle(3000);
        boolean owns = false;
        for (JSONObject profile : app.server.store().where("profile", "userId", "2")) {
            owns |= "2001".equals(profile.optString("unitId")) && "RESIDENTOWNER".equals(profile.optString("type"));
        }
        assertTrue("the existing account now owns unit 2001", owns);
    }

    @Test
    public void aCodeWithoutAnEmailAsksForOneFirst() throws Exception {
        app.server.store().find("activationCode", "code", "KEN1004").put("email", "");
        Activity signUp = signUpPage();
        enterCode(signUp, "KEN1004");
        EditText email = signUp.findViewById(R.id.txt_email);
        email.setText("gopal");
        app.tap(signUp.findViewById(R.id.btn_next));
        assertEquals(signUp.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        email.setText("gopal.nair@example.com");
        app.tap(signUp.findViewById(R.id.btn_next));
        app.settle(2000);
        assertEquals("gopal.nair@example.com", ((EditText) signUp.findViewById(R.id.edt_email)).getText().toString());
    }

    /** The email step of a code without an email, with the owner's new email typed in. */
    private Activity emailTypedIn() throws Exception {
        app.server.store().find("activationCode", "code", "KEN1004").put("email", "");
        Activity signUp = signUpPage();
        enterCode(signUp, "KEN1004");
        ((EditText) signUp.findViewById(R.id.txt_email)).setText("gopal.nair@example.com");
        return signUp;
    }

    /** The phone is turned while the email is checked: the email step stays, with the email typed in. */
    @Test
    public void turningThePhoneWhileTheEmailIsCheckedKeepsTheStep() throws Exception {
        Activity signUp = emailTypedIn();
        synchronized (app.server.store()) { // the server is slow to answer
            app.tap(signUp.findViewById(R.id.btn_next));
            Configuration turned = new Configuration(signUp.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            app.controller.configurationChange(turned);
        }
        app.settle(2000);
        assertEquals("gopal.nair@example.com", ((EditText) app.controller.get().findViewById(R.id.txt_email)).getText().toString());
    }

    /** The user leaves the app while the email is checked: back in it, the form is shown. */
    @Test
    public void anEmailCheckedWhileTheAppIsAwayOpensTheForm() throws Exception {
        Activity signUp = emailTypedIn();
        synchronized (app.server.store()) { // the server is slow to answer
            app.tap(signUp.findViewById(R.id.btn_next));
            app.controller.pause().stop().saveInstanceState(new Bundle());
        }
        app.settle(2000);
        app.controller.restart().resume();
        app.settle(500);
        assertEquals("gopal.nair@example.com", ((EditText) signUp.findViewById(R.id.edt_email)).getText().toString());
    }

    @Test
    public void aVisitorSignsUpAsAMember() throws Exception {
        app.launch();
        app.nextOf(LoginActivity.class);
        // No screen of the app starts the member sign-up (IAmVisitorSignUpActivity has no launcher).
        Activity member = app.start(new Intent(RuntimeEnvironment.getApplication(), IAmVisitorSignUpActivity.class));
        ((EditText) member.findViewById(R.id.edt_name)).setText("Zara Ahmad");
        ((EditText) member.findViewById(R.id.edt_email)).setText("resident@example.com");
        ((EditText) member.findViewById(R.id.edt_mobile)).setText("123456789");
        ((Spinner) member.findViewById(R.id.spin_gender)).setSelection(2);
        ((EditText) member.findViewById(R.id.edt_password)).setText("Secret123");
        ((EditText) member.findViewById(R.id.edt_confirm_password)).setText("Secret123");
        ((CheckBox) member.findViewById(R.id.cb_term_service)).setChecked(true);
        app.tap(member.findViewById(R.id.btn_next));
        assertTrue("an e-mail in use is refused", app.dialogText(member.getString(R.string.txt_email_error)).contains(member.getString(R.string.txt_email_error)));
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) member.findViewById(R.id.edt_email)).setText("zara@example.com");
        app.tap(member.findViewById(R.id.btn_next));
        app.dialogText(member.getString(R.string.txt_proceed));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_new));
        app.settle(1500);
        View profile = ((FragmentActivity) member).getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        ((Spinner) profile.findViewById(R.id.spin_nationality)).setSelection(1);
        ((Spinner) profile.findViewById(R.id.spin_id_type)).setSelection(3);
        ((EditText) profile.findViewById(R.id.edt_id_no)).setText("A1234567");
        ((Spinner) profile.findViewById(R.id.spin_country)).setSelection(1);
        app.tap(profile.findViewById(R.id.btn_submit));
        app.settle(3000);
        JSONObject user = app.server.store().find("user", "email", "zara@example.com");
        assertNotNull("the member is stored", user);
        assertEquals(member.getString(R.string.txt_passport) + " A1234567 F", user.optString("identityType") + " " + user.optString("userIdentityNo") + " " + user.optString("userGender"));
        assertTrue(user.toString(), !user.optString("country").isEmpty());
        app.dialogText(member.getString(R.string.txt_account_activation_dialog));
        app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertNotNull("OK on the success opens the guest home, a visitor's home", app.nextOf(GuestHomeActivityBM.class));
    }

    @Test
    public void turningThePhoneKeepsTheActivatedForm() throws Exception {
        enterCode(signUpPage(), "KEN1004");
        Configuration turned = new Configuration(app.current.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(turned);
        app.settle(1000);
        EditText name = app.controller.get().findViewById(R.id.edt_name);
        assertNotNull("the form is still shown", name);
        assertEquals("Gopal Nair", name.getText().toString());
    }
}
