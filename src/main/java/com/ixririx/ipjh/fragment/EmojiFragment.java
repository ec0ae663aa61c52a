/*
 * Shows the emoji strings from the photo_editor_emoji resource array in a four-column grid and
 * passes a tapped emoji to the host PhotoEditorActivity through addEmoji. onCreate casts the host
 * activity and fills the emoji list, and onCreateView then hands that list to EmojiAdapter, with
 * this fragment registered as the click listener.
 */
package com.ixririx.ipjh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.adapter.EmojiAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class EmojiFragment extends Fragment implements EmojiAdapter.OnEmojiClickListener {

    private PhotoEditorActivity activity;
    public RecyclerView emojiList;
    private ArrayList<String> emojis;

    /*
     *  LifeCycle Callback < onCreate >
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be a PhotoEditorActivity; any other host throws
        // ClassCastException.
        activity = (PhotoEditorActivity) getActivity();
        emojis = new ArrayList<>();
        String[] emojiArray = activity.getResources().getStringArray(R.array.photo_editor_emoji);
        // The resource array's order is kept, so the grid follows it.
        Collections.addAll(emojis, emojiArray);
    }

    /*
     *  LifeCycle Callback < onCreateView >
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_photo_edit_emoji, container, false);
        emojiList = (RecyclerView) view.findViewById(R.id.fragment_main_photo_edit_emoji_rv);

        // Setup emoji list's adapter
        emojiList.setHasFixedSize(true);
        // Four emojis per row.
        emojiList.setLayoutManager(new GridLayoutManager(activity, 4));
        EmojiAdapter emojiAdapter = new EmojiAdapter(activity, emojis);
        // Clicks reach onEmojiClick below.
        emojiAdapter.setOnEmojiClickListener(this);
        emojiList.setAdapter(emojiAdapter);

        return view;
    }

    /*
     *  Emoji Adapter Callback < onEmojiClick >
     */

    @Override
    public void onEmojiClick(String emoji) {
        // Forwards the tapped emoji string to the host activity unchanged.
        activity.addEmoji(emoji);
    }

}
