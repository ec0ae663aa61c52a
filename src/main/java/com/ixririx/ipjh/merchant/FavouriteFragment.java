package com.ixririx.ipjh.merchant;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The stores the user marked as favourites on the store details screen (the favourite table of
 * DBAdapter's database), by name; a tap opens the store's details.
 */
public class FavouriteFragment extends Fragment {

    private final ArrayList<String> storeIds = new ArrayList<>();
    private final ArrayList<String> distances = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        DBAdapter dbAdapter = new DBAdapter(getActivity());
        try {
            dbAdapter.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable TO Create DataBase");
        }
        dbAdapter.openDatabase();
        SQLiteDatabase database = dbAdapter.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT store_id, name, distance FROM favourite", null);
        while (cursor.moveToNext()) {
            storeIds.add(cursor.getString(0));
            names.add(cursor.getString(1));
            distances.add(cursor.getString(2));
        }
        cursor.close();
        dbAdapter.close();
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), ActivityListingDetails.class);
            intent.putExtra("storeid", storeIds.get(position));
            intent.putExtra("name", names.get(position));
            intent.putExtra("distance", distances.get(position));
            startActivity(intent);
        });
        return listView;
    }
}
