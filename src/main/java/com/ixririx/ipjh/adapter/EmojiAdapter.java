/*
 * Shows emoji in a RecyclerView using the bundled emojione typeface, each item stored as a code
 * string such as "U+1F600". Binding turns the code into the actual character with parseEmojiCode,
 * while a tap reports the stored code string, not the converted character, to the
 * OnEmojiClickListener. The typeface is loaded from assets once in the constructor and applied to
 * each holder as it is created.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<String> emojis;
    private Context context;
    private Typeface typeface;
    private OnEmojiClickListener listener;

    public EmojiAdapter (Context ctx, List<String> list) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        emojis = list;
        typeface = Typeface.createFromAsset(ctx.getAssets(), "emojione-android.ttf");
    }

    // converts a code such as "U+1F600" into the emoji character
    private String parseEmojiCode(String code) {
        String emoji = "";
        try {
            // substring(2) drops the two-character prefix and the rest is read as hexadecimal, so
            // "U+1F600" yields 0x1F600; text that is not hex leaves the result as the empty
            // string.
            int u = Integer.parseInt(code.substring(2), 16);
            emoji = codePointToString(u);
        } catch (NumberFormatException e) {}

        return emoji;
    }

    private String codePointToString(int u) {
        // Code points above 0xFFFF, such as 0x1F600, become two chars (a surrogate pair), so the
        // returned string can be two chars long.
        char[] ac = Character.toChars(u);
        return new String(ac);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView emojiText;
        public ViewHolder (View itemView) {
            super(itemView);

            emojiText = itemView.findViewById(R.id.fragment_photo_edit_emoji_tv);

            // Set once per holder rather than at each bind, since the typeface never changes.
            emojiText.setTypeface(typeface);

            emojiText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener gets the raw code string from the list, for example
                        // "U+1F600", not the character shown.
                        listener.onEmojiClick(emojis.get(getAdapterPosition()));
                    }
                }
            });
        }

    }

    @NonNull
    @Override
    public EmojiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_photo_edit_emoji_item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmojiAdapter.ViewHolder holder, int position) {
        String codes = emojis.get(position);
        String emoji = parseEmojiCode(codes);
        holder.emojiText.setText(emoji);
    }

    public void setOnEmojiClickListener (OnEmojiClickListener lis) {
        listener = lis;
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public interface OnEmojiClickListener {
        void onEmojiClick (String text);
    }
}
