package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.LoginActivity;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.activity.VisitorSignUpActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        login.findViewById(R.id.btnSignup).performClick();
        Activity signUp = app.nextOf(VisitorSignUpActivity.class);
        assertNotNull("Login's Sign up opens the activation page", signUp);
        return signUp;
    }

    private void enterCode(Activity signUp, String code) throws Exception {
        ((EditText) signUp.findViewById(R.id.edtActivationCode)).setText(code);
        signUp.findViewById(R.id.btnActivate).performClick();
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
        signUp.findViewById(R.id.btn_next).performClick();
        app.settle(2000);
        JSONObject user = app.server.store().find("user", "email", "gopal@example.com");
        assertNotNull("the new account is stored", user);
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
}
