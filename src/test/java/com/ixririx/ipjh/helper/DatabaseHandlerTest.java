package com.ixririx.ipjh.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixririx.ipjh.bean.Checksum;
import com.ixririx.ipjh.bean.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void checksumIsEmptyUntilStoredThenReplacedByUpdate() {
        assertEquals("", db.getChecksumHash("country"));
        db.insertChecksum(new Checksum(1, "country", "aaa"));
        db.insertChecksum(new Checksum(2, "timezone", "bbb"));
        assertEquals("aaa", db.getChecksumHash("country"));

        db.updateChecksum(new Checksum(1, "country", "ccc"));
        assertEquals("ccc", db.getChecksumHash("country"));
        assertEquals("bbb", db.getChecksumHash("timezone"));
    }

    @Test
    public void tableNameIsAParameterNotSql() {
        db.insertChecksum(new Checksum(1, "country", "aaa"));
        assertEquals("", db.getChecksumHash("x' OR '1'='1"));
    }

    @Test
    public void countriesKeepOrderAndClear() {
        db.insertCountry(new Country("Malaysia", "MY"));
        db.insertCountry(new Country("Singapore", "SG"));
        assertEquals("Malaysia", db.getCountries().get(0).getName());
        assertEquals("SG", db.getCountries().get(1).getCode());
        db.clearCountries();
        assertTrue(db.getCountries().isEmpty());
    }

    @Test
    public void wishListHoldsAFavouriteUntilRemoved() {
        DatabaseHelper wishList = new DatabaseHelper(RuntimeEnvironment.getApplication());
        wishList.addFavourite("7", "Kuala Lumpur", "Park View");
        assertTrue(wishList.containsFavourite("7", "Kuala Lumpur", "Park View"));
        assertEquals(1, wishList.getFavouriteCount());
        wishList.removeFavourite("7", "Park View");
        assertFalse(wishList.containsFavourite("7", "Kuala Lumpur", "Park View"));
        assertEquals(0, wishList.getFavouriteCount());
    }
}
