/*
 * Binds resident rows for a unit: a photo loaded asynchronously through ImageLoader, or a default
 * picture chosen by sex, plus name, a localized relationship label and a status marker. getView
 * tags each photo ImageView with its position and records that row's ProgressBar in progressBars
 * under the same index. The shared imageListener reads the tag back to find the bar and toggles
 * the bar and the image while a load runs. Row data comes from the HashMaps passed to the
 * constructor, keyed Photo, Sex, Name, UnitRelationship and Status.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MyUnitAdapter extends SimpleAdapter {

	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	public LayoutInflater inflater = null;
	private Context context;
	/**
	 * Process-wide ImageLoader singleton; it must be configured before displayImage is called.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Indexed by list position; it can hold null gaps, and the same bar may sit under several
	 * positions when rows are recycled.
	 */
	private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

	public MyUnitAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		// The list passed in must be an ArrayList of HashMap<String, String>, or this cast throws.
		this.items = (ArrayList<HashMap<String, String>>) data;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Any exception while binding, including a NullPointerException from a missing map key, is
		// logged, and the row is returned with only the steps done before it.
		try {
			ViewHolder holder;			
			if (convertView == null) {
			
				convertView = this.inflater.inflate(R.layout.list_my_unit_resident_item,null);
				holder = new ViewHolder();				
				
				holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
				
				holder.progress = (ProgressBar) convertView.findViewById(R.id.pb_photo);
				
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			
				holder.relationship = (TextView) convertView.findViewById(R.id.tv_relationship);		
				
				holder.status = (TextView) convertView.findViewById(R.id.tv_status);

				convertView.setTag(holder);
			
				// The tag must be set before displayImage so the listener callbacks can map this
				// ImageView back to a position.
				holder.photo.setTag(position);
				while (progressBars.size() <= position) progressBars.add(null);
				progressBars.set(position, holder.progress);
				
			} else {
				  holder = (ViewHolder) convertView.getTag();
				  
				  // A recycled row's photo tag and bar follow the position it now shows.
				  holder.photo.setTag(position);
				  while (progressBars.size() <= position) progressBars.add(null);
				  progressBars.set(position, holder.progress);
			}
			
			
			HashMap<String, String> item = (HashMap<String, String>) getItem(position);			
			String photo = item.get("Photo");	
			String sex = item.get("Sex");		
			String name = item.get("Name");			
			String unitRelationship = item.get("UnitRelationship");	
			String status = item.get("Status");
			
		
			// A non-empty URL is loaded asynchronously; an empty one shows a default picture at
			// once, female only for "F" and male for "M" or any other value.
			if (!photo.equals("")) {		
					imageLoader.displayImage(photo, holder.photo, imageListener);
				
			} else {
				if (sex.equals("M")) {
					holder.photo.setImageResource(R.drawable.default_photo_male_user);
				} else if (sex.equals("F")) {
					holder.photo.setImageResource(R.drawable.default_photo_female_user);
				} else {
					holder.photo.setImageResource(R.drawable.default_photo_male_user);
				}					
			}
			
			
			
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the status
			// is "P".
			if (status.equalsIgnoreCase("P")){
				
				holder.status.setVisibility(View.VISIBLE);			
			} else {
				holder.status.setVisibility(View.INVISIBLE);
			}
			
			
			holder.name.setText(name);
			
						
			// Matches case-insensitively against the stored English values and shows the app's
			// string resource; any other value leaves the label blank.
			if (unitRelationship.equalsIgnoreCase("Owner")){
				unitRelationship = context.getResources().getString(R.string.txt_owner);
			} else if (unitRelationship.equalsIgnoreCase("Family")){
				unitRelationship = context.getResources().getString(R.string.txt_family);
			} else if (unitRelationship.equalsIgnoreCase("Friend")){
				unitRelationship = context.getResources().getString(R.string.txt_friend);
			} else if (unitRelationship.equalsIgnoreCase("Tenant")){
				unitRelationship =context.getResources().getString(R.string.txt_tenant);
			} else if (unitRelationship.equalsIgnoreCase("Master Tenant")){
				unitRelationship = context.getResources().getString(R.string.txt_master_tenant);
			} else if (unitRelationship.equalsIgnoreCase("Tenant's Family")){
				unitRelationship = context.getResources().getString(R.string.txt_tenant_family);
			} else if (unitRelationship.equalsIgnoreCase("Tenant's Friend")){
				unitRelationship = context.getResources().getString(R.string.txt_tenant_friend);
			} else if (unitRelationship.equalsIgnoreCase("Maid")){
				unitRelationship = context.getResources().getString(R.string.txt_maid);
			} else {
				unitRelationship = "";
			}
			
			
			holder.relationship.setText(unitRelationship);

		} catch (Exception ex) {
			Log.d("Alex", "Error :" + ex.getMessage());
		}
		return convertView;
	}

	/**
	 * Shared by all rows; each callback looks up the ProgressBar stored for the ImageView's
	 * position tag.
	 */
	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
		
			ImageView image = (ImageView) view;

			// The tag is the position set in getView, so it indexes both getItem and progressBars.
			int id = (Integer) image.getTag();
			
			HashMap<String, String> item = (HashMap<String, String>) getItem(id);			
			String photo = item.get("Photo");

			image.setImageBitmap(loadedImage);
			ProgressBar bar = progressBars.get(id);

			image.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		
			ImageView image = (ImageView) view;
			int id = (Integer) image.getTag();
			
			ProgressBar bar = progressBars.get(id);
			// The photo is hidden and its bar shown until one of the completion callbacks swaps
			// them back.
			image.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// On failure, as on cancellation, the image is shown again with whatever it held
			// before and the bar is hidden.
			ImageView image = (ImageView) view;
			int id = (Integer) image.getTag();

			ProgressBar bar = progressBars.get(id);
			image.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			ImageView image = (ImageView) view;
			int id = (Integer) image.getTag();

			ProgressBar bar = progressBars.get(id);
			image.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
		}
	};

	/**
	 * Cached views for one row, stored as the row view's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView photo;
		ProgressBar progress;
		TextView name;
		TextView relationship;
		TextView status;
	}

}
