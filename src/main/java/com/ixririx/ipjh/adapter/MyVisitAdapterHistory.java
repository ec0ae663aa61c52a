/*
 * Binds each visit history row from a map of strings: the resident photo or a gender default,
 * check-in and check-out times, a coloured status dot, the panels chosen by status, and a QR
 * button that opens the visit's code in a dialog. getView builds or reuses a row through a
 * ViewHolder. It then records the row's position on the photo and the row's progress bar in
 * progressBars, and starts an image load. imageLoadListener later reads that position back to
 * toggle the matching bar. statusColor is adapter-wide state that a status branch writes just
 * before it is parsed into a paint colour.
 */
package com.ixririx.ipjh.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.qrcode.QRCodeEncoder;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class MyVisitAdapterHistory extends SimpleAdapter {

	private Context context;

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	public LayoutInflater inflater = null;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Indexed by row position, each entry is the progress bar of the row that last bound that
	 * position; slots that were never bound stay null.
	 */
	private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

	/**
	 * Holds the decimal string of an ARGB int, written by a status branch in getView and read back
	 * with Integer.parseInt in the same call; it is shared by all rows.
	 */
	private String statusColor = "#fffffff";

	/**
	 * The list must be an ArrayList at runtime or the cast throws ClassCastException;
	 * SimpleAdapter keeps the same list, and getItem reads each row's map from it.
	 */
	public MyVisitAdapterHistory(Context c, List<? extends Map<String, ?>> items, int res, String[] from, int[] to) {
		super(c, items, res, from, to);

		this.context = c;
		this.items = (ArrayList<HashMap<String, Object>>) items;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns convertView when one is given, otherwise a new row. Every view is rebound on each
	 * call, because a recycled row still shows the previous position's photo, texts, panels and
	 * button state. Any exception while binding is caught and ignored, so the row is returned with
	 * only the parts set before the throw.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View l = null;
		ViewHolder holder;
		l = convertView;

		try {
			if (convertView == null) {

				l = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);

				holder = new ViewHolder();

				holder.photo = ((ImageView) l.findViewById(R.id.img_photo));
				holder.progressBar = ((ProgressBar) l.findViewById(R.id.pb_photo));

				holder.visitorName = ((TextView) l.findViewById(R.id.tv_visitor_name));
				holder.visitDate = ((TextView) l.findViewById(R.id.tv_visit_date));
				holder.notesButton = (ImageButton) l.findViewById(R.id.img_notes);

				holder.statusIcon = ((ImageView) l.findViewById(R.id.iv_status));

				holder.checkOutText = ((TextView) l.findViewById(R.id.tv_check_out));
				holder.checkInHistory = ((LinearLayout) l.findViewById(R.id.linear_check_in_history));
				holder.checkOutHistory = ((LinearLayout) l.findViewById(R.id.linear_check_out_history));
				holder.expiredLayout = ((LinearLayout) l.findViewById(R.id.linear_expired));
				holder.declinedLayout = ((LinearLayout) l.findViewById(R.id.linear_declined));
				holder.cancelledLayout = ((LinearLayout) l.findViewById(R.id.linear_cancelled));

				l.setTag(holder);

				// The photo's tag holds the row index so the image listener can find its progress bar
				holder.photo.setTag(position);
				while (progressBars.size() <= position) progressBars.add(null);
				// The loop above pads the list with nulls so set cannot throw; for position 5 and
				// size 2 it appends slots 2 to 5 first.
				progressBars.set(position, holder.progressBar);

			} else {

				holder = (ViewHolder) l.getTag();

				// A recycled row's photo tag and bar follow the position it now shows.
				holder.photo.setTag(position);
				while (progressBars.size() <= position) progressBars.add(null);
				progressBars.set(position, holder.progressBar);

			}

			// Every value read below is cast to String, so a value of another type throws
			// ClassCastException and ends binding through the outer catch.
			HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

			final String photoURL = (String) item.get("residentPhoto");
			String gender = (String) item.get("residentGender");
			final String qrCodeText = (String) item.get("qrCode");
			String dateFrom = (String) item.get("visitDate");
			String timeFrom = (String) item.get("visitTime");
			String checkIn = (String) item.get("checkIn");
			String checkOut = (String) item.get("checkOut");

			// A null photoURL or null gender throws here. An empty URL skips the loader, and any
			// gender other than "F", including unknown codes, gets the male default.
			if (!photoURL.equals(""))
				imageLoader.displayImage(photoURL, holder.photo, imageLoadListener);
			else{
				
				if (gender.equals("M") || !gender.equals("F")) {
					holder.photo.setImageResource(R.drawable.default_photo_male_user);
				} else {
					holder.photo.setImageResource(R.drawable.default_photo_female_user);
				}
				
			}
			
			String name = (String) item.get("residentName");

			holder.visitorName.setText(name);
			
			// TextUtils.isEmpty treats null and "" alike, so a missing time shows "-"; the
			// visitDate view holds the check-in time.
			if (!TextUtils.isEmpty(checkIn)) {
				holder.visitDate.setText(checkIn);
			} else {
				holder.visitDate.setText("-");
			}

			if (!TextUtils.isEmpty(checkOut)) {
				holder.checkOutText.setText(checkOut);
			} else {
				holder.checkOutText.setText("-");
			}

			// A new listener is set on each bind so that a recycled row opens the QR code of its
			// current item, which the final qrCodeText captures.
			holder.notesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String value = qrCodeText;
					QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(value,null,"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),500);
					Bitmap bitmap = null;
					// If encoding throws WriterException, the trace is printed and the dialog
					// still opens with a null bitmap in the preview.
					try{
						bitmap = qrCodeEncoder.encodeAsBitmap();
					} catch (WriterException e) {
						e.printStackTrace();
					}

					// A translucent, untitled dialog that closes on back, on a touch outside it,
					// or on its close button.
					final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setContentView(R.layout.dialog_image_preview);

					Button dialogButton = (Button) dialog.findViewById(R.id.btnIvClose);
					ImageView previewImage = dialog.findViewById(R.id.iv_preview_image);

					previewImage.setImageBitmap(bitmap);

					dialogButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			});

			String status = (String) item.get("status");

			// A null status throws here. Statuses "O" and "I" show both time panels and no status
			// dot.
			holder.statusIcon.setImageDrawable(null);
			switch (status) {
				case "O":
					holder.checkInHistory.setVisibility(View.VISIBLE);
					holder.checkOutHistory.setVisibility(View.VISIBLE);
					holder.expiredLayout.setVisibility(View.GONE);
					holder.declinedLayout.setVisibility(View.GONE);
					holder.cancelledLayout.setVisibility(View.GONE);
					break;
				case "I":
					holder.checkInHistory.setVisibility(View.VISIBLE);
					holder.checkOutHistory.setVisibility(View.VISIBLE);
					holder.expiredLayout.setVisibility(View.GONE);
					holder.declinedLayout.setVisibility(View.GONE);
					holder.cancelledLayout.setVisibility(View.GONE);
					break;
				// These five statuses share the dot drawing below. The inner switch picks the
				// colour and the panel: "A" and "P" keep both time panels, "R" shows declined, "C"
				// shows cancelled and "T" shows expired.
				case "A":
				case "P":
				case "R":
				case "C":
				case "T": {
					// "A", "P" and "R" set a status colour; "C" and "T" set the transparent colour.
					switch (status) {
						case "A":
							// getColor returns an ARGB int, which is negative when the alpha is
							// high; String.valueOf keeps the sign, so parseInt below reads back
							// the same int.
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
							holder.checkInHistory.setVisibility(View.VISIBLE);
							holder.checkOutHistory.setVisibility(View.VISIBLE);
							holder.expiredLayout.setVisibility(View.GONE);
							holder.declinedLayout.setVisibility(View.GONE);
							holder.cancelledLayout.setVisibility(View.GONE);
							break;
						case "P":
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
							holder.checkInHistory.setVisibility(View.VISIBLE);
							holder.checkOutHistory.setVisibility(View.VISIBLE);
							holder.expiredLayout.setVisibility(View.GONE);
							holder.declinedLayout.setVisibility(View.GONE);
							holder.cancelledLayout.setVisibility(View.GONE);
							break;
						case "R":
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
							holder.checkInHistory.setVisibility(View.GONE);
							holder.checkOutHistory.setVisibility(View.GONE);
							holder.expiredLayout.setVisibility(View.GONE);
							holder.declinedLayout.setVisibility(View.VISIBLE);
							holder.cancelledLayout.setVisibility(View.GONE);
							break;
						case "C":
							// Color.TRANSPARENT is 0, so the string is "0" and the drawn circle
							// cannot be seen.
							statusColor = String.valueOf(Color.TRANSPARENT);
							holder.checkInHistory.setVisibility(View.GONE);
							holder.checkOutHistory.setVisibility(View.GONE);
							holder.expiredLayout.setVisibility(View.GONE);
							holder.declinedLayout.setVisibility(View.GONE);
							holder.cancelledLayout.setVisibility(View.VISIBLE);
							break;
						case "T":
							statusColor = String.valueOf(Color.TRANSPARENT);
							holder.checkInHistory.setVisibility(View.GONE);
							holder.checkOutHistory.setVisibility(View.GONE);
							holder.expiredLayout.setVisibility(View.VISIBLE);
							holder.declinedLayout.setVisibility(View.GONE);
							holder.cancelledLayout.setVisibility(View.GONE);
							break;
					}

					// Draw a filled circle in the status colour as the status icon
					Bitmap mDynamicIcon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
					Canvas canvas1 = new Canvas(mDynamicIcon);

					Paint dotAttribute = new Paint(Paint.ANTI_ALIAS_FLAG);
					dotAttribute.setColor(Integer.parseInt(statusColor));
					// Centre (50, 50) with radius 50 makes the circle touch all four edges of the
					// 100 by 100 bitmap.
					canvas1.drawCircle(50, 50, 50, dotAttribute);
					holder.statusIcon.setImageBitmap(mDynamicIcon);

					break;
				}
			}

			// The icon is reset on every bind; only "A" and "I" show the button, and every other
			// status hides it.
			holder.notesButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_qrcode_blue));

			if(status.equals("A") || status.equals("I")){
				holder.notesButton.setVisibility(View.VISIBLE);
			} else {
				holder.notesButton.setVisibility(View.GONE);
			}

		} catch (Exception ex) {

		}

		return l;
	}

	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups; it is
	 * stored as the row's tag.
	 */
	private class ViewHolder {
		ImageView photo;
		ProgressBar progressBar;

		TextView visitorName;
		TextView visitDate;

		ImageView statusIcon;

		ImageButton notesButton;

		TextView checkOutText;

		LinearLayout checkInHistory;
		LinearLayout checkOutHistory;
		LinearLayout expiredLayout;
		LinearLayout declinedLayout;
		LinearLayout cancelledLayout;
	}

	/**
	 * One listener is shared by every row's load. Each callback reads the row position from the
	 * ImageView tag and uses it to look up that row's bar in progressBars, so getView sets the tag
	 * before calling displayImage.
	 */
	private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {

			ImageView imageView = (ImageView) view;
			int position = (int) imageView.getTag();

			String photoURL = (String) ((HashMap<String, Object>) getItem(position)).get("residentPhoto");
			imageView.setImageBitmap(bitmap);

			ProgressBar progressBar = progressBars.get(position);

			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);


		}

		@Override
		public void onLoadingStarted(String s, View view) {
			
			ImageView imageView = (ImageView) view;
			int position = (int) imageView.getTag();

			ProgressBar progressBar = progressBars.get(position);

			// While an image loads, the photo is hidden and the bar is shown; the other three
			// callbacks reverse this.
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {
			ImageView imageView = (ImageView) view;
			int position = (int) imageView.getTag();

			try {
				// An out-of-range position or a null gender falls into the catch and is logged,
				// and the visibility reset below still runs.
				String gender = (String) ((HashMap<String, Object>) getItem(position)).get("residentGender");

				if (gender.equals("M")) {
					imageView.setImageResource(R.drawable.default_photo_male_user);
				} else if (gender.equals("F")) {
					imageView.setImageResource(R.drawable.default_photo_female_user);
				} else {
					imageView.setImageResource(R.drawable.default_photo_male_user);
				}
			} catch(Exception e){
				Log.wtf("Tobin", "Error :" + e.getMessage());
			}

			ProgressBar progressBar = progressBars.get(position);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

		}

		@Override
		public void onLoadingCancelled(String s, View view) {

			// A cancelled load keeps whatever image the view had, but shows the view again and
			// hides the bar.
			ImageView imageView = (ImageView) view;
			int position = (int) imageView.getTag();
			ProgressBar progressBar = progressBars.get(position);

			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

		}
	};

}
