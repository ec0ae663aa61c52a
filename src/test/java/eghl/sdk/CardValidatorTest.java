package eghl.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardValidatorTest {

    @Test
    public void luhnAcceptsAValidCardNumberAndRefusesAWrongDigit() {
        assertTrue(CardValidator.isValidLuhn("4111111111111111"));
        assertTrue(CardValidator.isValidLuhn("5555555555554444"));
        assertFalse(CardValidator.isValidLuhn("4111111111111112"));
    }
}
