/*
 * Shows a list of items in a dialog with a search box that narrows the list as the user types, and
 * reports the tapped item to a listener. newInstance puts the list into the fragment arguments.
 * onCreateDialog inflates the layout, runs initViews to build a SearchableAdapter from those
 * arguments and wire the click and text listeners, then wraps the view in an AlertDialog. The item
 * listener and the title take effect only if set before the dialog is created. The listener is
 * saved and restored through the instance state bundle but the title is not, so a recreated dialog
 * falls back to the default title.
 */
package com.ixririx.ipjh.SearchableSpinner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.io.Serializable;
import java.util.List;

public class SearchableListDialog extends DialogFragment {
    private SearchableItem itemListener;
    private String title;

    public interface SearchableItem<T> extends Serializable {
        void onItemSelected(T item, int position);
    }


    public interface OnSearchTextChanged {


    }


    private SearchableAdapter adapter;
    private EditText searchEditText;
    private ListView listView;
    private OnSearchTextChanged searchListener;


    private TextView noResultView;


    /**
     * The list must be Serializable, since it is cast and stored under "items", which initViews
     * reads back.
     */
    public static SearchableListDialog newInstance(List items) {
        SearchableListDialog multiSelectExpandableFragment = new SearchableListDialog();
        Bundle args = new Bundle();
        args.putSerializable("items", (Serializable) items);
        multiSelectExpandableFragment.setArguments(args);
        return multiSelectExpandableFragment;
    }

    private void initViews(View rootView) {

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchEditText = (EditText) rootView.findViewById(R.id.search);
        noResultView = (TextView) rootView.findViewById(R.id.textView_noresult);


        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        // Reads the list stored by newInstance; the adapter filters this same list object in
        // place.
        List items = (List) getArguments().getSerializable("items");
        listView = (ListView) rootView.findViewById(R.id.listItems);
        // The ListView shows noResultView whenever the adapter reports no items.
        listView.setEmptyView(noResultView);
        adapter = new SearchableAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strPosition = adapter.getItem(position) + ", pos: " + position;
                Log.d("SearchableSpinnerDialog", "item: " + strPosition);

                // The position is the row in the current filtered list, not the index in the
                // original list. itemListener must have been set, through setItemListener or
                // restored state, before any click; after reporting, the dialog closes.
                itemListener.onItemSelected(adapter.getItem(position), position);
                getDialog().dismiss();
            }
        });
        addSearchWatcher();
    }

    private void addSearchWatcher() {
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Hides the no-result view before refiltering; the ListView shows it again
                    // after notifyDataSetChanged if no item matches.
                    noResultView.setVisibility(View.GONE);
                    String msg = s.toString().trim();
                    // Text is lowercased to suit the adapter's lowercase comparison, so typing
                    // "AP" filters by "ap"; an empty box restores the full list.
                    if (s.toString().length() > 0) {
                        adapter.filter(s.toString().toLowerCase());
                    } else {
                        adapter.filter(null);
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }




    public void setSearchTextListener(OnSearchTextChanged listener) {
        this.searchListener = listener;

    }

    public void setItemListener(SearchableItem listener) {
        this.itemListener = listener;

    }


    public void setDialogTitle(String strTitle) {
        this.title = strTitle;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());

        // On recreation the listener comes back from the bundle written in onSaveInstanceState,
        // before initViews wires the clicks that use it.
        if (savedInstanceState != null) {
            itemListener = (SearchableItem) savedInstanceState.getSerializable("item");

        }

        View view = layoutInflaterAndroid.inflate(R.layout.layout_searchable_list_dialog, null);
        initViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle((title == null) ? "Select Item" : title);
        final AlertDialog alertDialog = builder.create();

        // Keeps the keyboard hidden when the dialog opens, together with the
        // hideSoftInputFromWindow call in initViews.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The soft input mode is set again on the dialog's window, which DialogFragment has
        // already created by this point.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // SearchableItem extends Serializable, so the listener can go into the bundle;
        // onCreateDialog reads it back under the same key.
        outState.putSerializable("item", itemListener);

        super.onSaveInstanceState(outState);
    }
}
