package com.ixririx.ipjh.SearchableSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

/**
 * A spinner whose tap opens a SearchableListDialog: the user filters the items by typing and the
 * chosen one becomes the spinner's selection.
 */
public class SearchableSpinner extends AppCompatSpinner implements View.OnTouchListener,
        SearchableListDialog.SearchableItem<Object> {
    private final SearchableListDialog dialog = SearchableListDialog.newInstance(new ArrayList<>());
    private final ArrayList<Object> items = new ArrayList<>();

    public SearchableSpinner(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public void setTitle(String title) {
        dialog.setDialogTitle(title);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Activity activity = activity();
        if (event.getAction() == MotionEvent.ACTION_UP && activity != null && getAdapter() != null
                && !dialog.isAdded()) {
            items.clear();
            SpinnerAdapter adapter = getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
            dialog.getArguments().putSerializable("items", new ArrayList<>(items));
            dialog.setItemListener(this);
            dialog.show(activity.getFragmentManager(), "SearchableSpinner");
        }
        return true;
    }

    /** position is within the filtered list, so the item is looked up in the full one. */
    @Override
    public void onItemSelected(Object item, int position) {
        int index = items.indexOf(item);
        if (index >= 0) setSelection(index);
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
