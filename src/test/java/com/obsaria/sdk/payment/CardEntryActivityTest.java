package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.ixririx.ipjh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    }
}
