/*
 * Shows a list of colours as round swatches and reports the tapped colour to a listener. The
 * adapter keeps the list it is given and reads it both when binding a row and when a row is
 * clicked, so that list must keep its size and order while the adapter is in use.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {
	private List<Integer> colors;
	private LayoutInflater inflater;
	private Context context;
	private OnColorPickerClickListener listener;
	
	public ColorPickerAdapter(Context context,List<Integer> colors){
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.colors = colors;
	}
	
	@Override
	public int getItemCount() {
		return colors.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		//set color
		applyCircleColor(holder.colorView,colors.get(position));
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
		// Inflating against the parent with attachToRoot false applies the layout's own layout
		// params, while RecyclerView attaches the row itself.
		View view = inflater.inflate(R.layout.color_picker_item_list, arg0,false);
		ViewHolder viewHolder = new ViewHolder(view);
		return viewHolder;
	}

	class ViewHolder extends RecyclerView.ViewHolder{
		View colorView;
		public ViewHolder(View itemView) {
			super(itemView);
			colorView = itemView.findViewById(R.id.color_picker_view);	
			// The listener field is read at click time, so a listener set after rows are bound
			// still gets clicks; with none set, taps are ignored.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null)
						listener.onColorPicked(colors.get(getAdapterPosition()));
				}
			});
		}
		
	}
	
	public interface OnColorPickerClickListener{
		public void onColorPicked(int color);
	}
	
	public void setOnColorPickerClickListener(OnColorPickerClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * Stacks two ovals: the white one is layer 0 and is drawn first, and the coloured one is layer
	 * 1, drawn over it. With LayerDrawable's default nested padding, the white layer's 10-pixel
	 * padding insets the coloured layer on every side, which leaves a white ring around the
	 * colour. The int is passed straight to the paint as an ARGB colour.
	 */
	private void applyCircleColor(View view,int pressedColorID){
		
		view.setVisibility(View.VISIBLE);
		
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		sd.setIntrinsicHeight(20);
		sd.setIntrinsicWidth(20);
		sd.setBounds(new Rect(0, 0, 20, 20));
		sd.getPaint().setColor(pressedColorID);
		
		ShapeDrawable whiteCircle = new ShapeDrawable(new OvalShape());
		whiteCircle.setIntrinsicHeight(5);
		whiteCircle.setIntrinsicWidth(5);
		whiteCircle.setBounds(new Rect(0, 0, 5, 5));
		whiteCircle.getPaint().setColor(Color.WHITE);
		whiteCircle.setPadding(10, 10, 10, 10);
		
		Drawable[] drawables = new Drawable[2];
		drawables[0] = whiteCircle;
		drawables[1] = sd;
		LayerDrawable layerDrawable = new LayerDrawable(drawables);
		
		view.setBackgroundDrawable(layerDrawable);
	}
}
