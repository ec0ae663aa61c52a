package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixririx.ipjh.R;

import org.junit.Test;

import java.lang.reflect.Field;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class CardEntryActivityTest {

    @Test
    public void aWrongCardNumberAndAnEmptyCardHolderAreRefused() {
        Intent intent = new Intent().putExtras(PaymentActivityTest.payment("INV3001", "http://localhost:1/payment"));
        CardEntryActivity card = Robolectric.buildActivity(CardEntryActivity.class, intent).setup().get();
        EditText holder = card.findViewById(R.id.card_holder);
        EditText number = card.findViewById(R.id.card_number);

        number.setText("4111111111111112");
        assertEquals("4111-1111-1111-1112", number.getText().toString());
        assertEquals(card.getString(R.string.error_card_number), String.valueOf(number.getError()));

        card.findViewById(R.id.submit).performClick();

        assertEquals(card.getString(R.string.error_card_holder), String.valueOf(holder.getError()));
        assertFalse(card.isFinishing());

        fill(card, "TAN AH KOW", 12);
        card.findViewById(R.id.submit).performClick();
        assertFalse("a number that fails the Luhn check is not submitted", card.isFinishing());
    }

    @Test
    public void anExpiryEarlierThisYearIsRefused() throws Exception {
        Intent intent = new Intent().putExtras(PaymentActivityTest.payment("INV3003", "http://localhost:1/payment"));
        CardEntryActivity card = Robolectric.buildActivity(CardEntryActivity.class, intent).setup().get();
        // November (Calendar.MONTH 10) on the card screen's clock, so January has passed.
        Field month = CardEntryActivity.class.getDeclaredField("currentMonth");
        month.setAccessible(true);
        month.setInt(card, 10);
        ((EditText) card.findViewById(R.id.card_number)).setText("4111111111111111");
        fill(card, "TAN AH KOW", 1);
        card.findViewById(R.id.submit).performClick();
        assertFalse(card.isFinishing());
        fill(card, "TAN AH KOW", 11);
        card.findViewById(R.id.submit).performClick();
        assertTrue("the current month is still good", card.isFinishing());
    }

    /** The holder, an expiry month of the current year, and a CVV. */
    private static void fill(CardEntryActivity card, String holder, int month) {
        ((EditText) card.findViewById(R.id.card_holder)).setText(holder);
        ((Spinner) card.findViewById(R.id.expiry_year)).setSelection(1);
        ((Spinner) card.findViewById(R.id.expiry_month)).setSelection(month);
        ((EditText) card.findViewById(R.id.cvv)).setText("123");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aSavedCardLookUpThatFailsClosesTheLoadingDialog() throws Exception {
        Bundle bundle = PaymentActivityTest.payment("INV3004", "http://localhost:1/payment");
        bundle.putString("TokenType", "OCP");
        bundle.putString("Token", "TK-1");
        Robolectric.buildActivity(CardEntryActivity.class, new Intent().putExtras(bundle)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 400 && loading.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }

        assertFalse("the card form can be used again", loading.isShowing());
    }

    @Test
    public void aSavedCardTokenFillsTheFormAndPaysWithTheToken() throws Exception {
        GatewayStub gateway = new GatewayStub();
        try {
            gateway.saveCard("TK-1", "4111111111111111", "202912", "TAN AH KOW");
            Bundle bundle = PaymentActivityTest.payment("INV3002", gateway.url());
            bundle.putString("TokenType", "OCP");
            bundle.putString("Token", "TK-1");
            CardEntryActivity card = Robolectric.buildActivity(CardEntryActivity.class, new Intent().putExtras(bundle))
                    .setup().get();
            EditText number = card.findViewById(R.id.card_number);
            for (int i = 0; i < 400 && number.getText().length() == 0; i++) {
                Thread.sleep(25);
                shadowOf(getMainLooper()).idle();
            }

            assertEquals("4111-11XX-XXXX-1111", number.getText().toString());
            assertFalse(number.isEnabled());
            assertEquals("TAN AH KOW", ((EditText) card.findViewById(R.id.card_holder)).getText().toString());
            ((EditText) card.findViewById(R.id.cvv)).setText("123");
            card.findViewById(R.id.submit).performClick();

            assertTrue(card.isFinishing());
            Bundle result = shadowOf(card).getResultIntent().getExtras();
            assertEquals("", result.getString("CardNo"));
            assertEquals("TK-1", result.getString("Token"));
            assertEquals("202912", result.getString("CardExp"));
        } finally {
            gateway.stop();
        }
    }
}
