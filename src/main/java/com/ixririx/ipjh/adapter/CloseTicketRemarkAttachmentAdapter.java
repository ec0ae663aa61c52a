/*
 * Lists a remark's attachments as grid cells, each with a type icon and a file name, and opens one
 * on tap. Images and videos go to ViewImageVideoActivity, and taps less than two seconds apart are
 * ignored. PDFs go to any app that handles application/pdf; if none does, the link is opened with
 * a plain view when Chrome is installed and enabled, and an error dialog appears otherwise. Other
 * formats show a toast. The throttle time and the open dialog are kept in fields shared by all
 * cells.
 */
package com.ixririx.ipjh.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.entity.Attachment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class CloseTicketRemarkAttachmentAdapter extends RecyclerView.Adapter<CloseTicketRemarkAttachmentAdapter.ViewHolder> {

    public static final String TAG = "CloseTicketRemarkAttachmentAdapter";

    private Context context;
    private ArrayList<Attachment> attachments;
    private AlertDialog dialog;
    /**
     * Time of the last accepted viewer tap in milliseconds; 0 means no tap has been accepted yet.
     */
    private long lastClickTime;
    long clickInterval;

    public CloseTicketRemarkAttachmentAdapter(Context context, ArrayList<Attachment> attachments){
        this.context = context;
        this.attachments = attachments;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        LinearLayout container;
        ImageView icon;
        TextView fileName;

        public ViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.ll_attachment);
            icon = (ImageView) itemView.findViewById(R.id.iv_photo);
            fileName = (TextView) itemView.findViewById(R.id.tv_file_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with the parent but not attached to it, so the cell gets the grid's layout
        // params.
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_invoice_details_attachment, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    /**
     * Returns false when getApplicationInfo throws NameNotFoundException because the package is
     * missing; otherwise it returns the package's enabled flag, so a disabled Chrome counts as not
     * installed.
     */
    private boolean isChromeInstalled(){

        boolean chromeEnabled = true;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        int chromeVersion = 0;

        try {
            appInfo = packageManager.getApplicationInfo("com.android.chrome", 0);
            String packageName = "com.android.chrome";
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            chromeVersion = 1;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            chromeVersion = 0;
        }

        if(chromeVersion == 0){
            chromeEnabled = false;
        }else{
            // appInfo is non-null here, because chromeVersion is set to 1 only after
            // getApplicationInfo has returned.
            if(!appInfo.enabled){
                chromeEnabled = false;
            }else{
                chromeEnabled = true;
            }
        }

        return chromeEnabled;
    }

    /**
     * Passes the URL, format, name and image-or-video kind as extras. The whole call is dropped
     * when the throttle rejects the tap.
     */
    private void openViewer(String linkImg, String type, String FileName, String formatType){
        if (isClickAllowed()) {
            Intent viewerIntent = new Intent(context, ViewImageVideoActivity.class);
            viewerIntent.putExtra("attachmentFile", linkImg);
            viewerIntent.putExtra("attachmentType", type);
            viewerIntent.putExtra("attachmentName", FileName);
            viewerIntent.putExtra("formatType", formatType);
            context.startActivity(viewerIntent);
        }
    }

    /**
     * The image and video flags are checked before the format string, so they decide on the viewer
     * path first. The PDF branch is not throttled.
     */
    private void openAttachment(Attachment attachmentFileInfo, String linkImg, String fileType, String FileName, View view){

        String formatType = "";
        if(attachmentFileInfo.isImage()){ // image format
            formatType = "image";
            openViewer(linkImg, fileType, FileName, formatType);
        }
        else if(attachmentFileInfo.isVideo()){ //video format
            formatType = "video";
            openViewer(linkImg, fileType, FileName, formatType);
        }
        else{
            if(fileType.equalsIgnoreCase("pdf")){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The explicit MIME type lets PDF apps handle a remote link. If no app
                    // matches, startActivity throws and the catch block takes over.
                    intent.setDataAndType(Uri.parse(linkImg), "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);

                } catch (Exception e) { // in case failed to render pdf file with android intent
                    Log.e(TAG, "Chrome is installed: "+isChromeInstalled());
                    // When no PDF handler exists, a plain VIEW of the URL is tried instead, but
                    // only when Chrome is present and enabled.
                    if(isChromeInstalled()) {
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(linkImg));
                            context.startActivity(intent);
                        }catch (Exception f){
                            // A failed fallback and a missing Chrome both end in the same dialog.
                            showErrorDialog();
                        }
                    }else{
                        showErrorDialog();
                    }
                }

            }else{
                // Files that are not images, videos or PDFs only get a toast.
                Toast.makeText(context, context.getResources().getString(R.string.txt_unsupported_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Attachment attachmentFileInfo = attachments.get(position);

        final String linkImg = attachmentFileInfo.getLink();
        final String FileName = attachmentFileInfo.getName();
        // getFormat must not return null, because equalsIgnoreCase is called on it below.
        final String fileType = attachmentFileInfo.getFormat();

        // Known extensions pick their icon first and match case-insensitively, so "PDF" and "pdf"
        // give the same icon. The image and video flags decide only for other formats.
        if(fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")){
            holder.icon.setImageResource(R.drawable.resources_doc);
        }
        else if(fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")){
            holder.icon.setImageResource(R.drawable.resources_excel);
        }
        else if(fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")){
            holder.icon.setImageResource(R.drawable.resources_ppt);
        }
        else if(fileType.equalsIgnoreCase("pdf")){
            holder.icon.setImageResource(R.drawable.resources_pdf);
        }
        else if(fileType.equalsIgnoreCase("txt")){
            holder.icon.setImageResource(R.drawable.resources_txt);
        }
        else if(attachmentFileInfo.isImage()){
            holder.icon.setImageResource(R.drawable.resources_image);
        }
        else if(attachmentFileInfo.isVideo()){
            holder.icon.setImageResource(R.drawable.resources_video);
        }
        else{
            holder.icon.setImageResource(R.drawable.resources_other);
        }

        holder.fileName.setText(FileName);

        // The listener is replaced on each bind, so a recycled cell opens the attachment it
        // currently shows.
        holder.container.setOnClickListener(view -> openAttachment(attachmentFileInfo, linkImg, fileType, FileName, view));
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * Builds the failure dialog and keeps it in the dialog field, which dismissDialog closes when
     * OK is tapped.
     */
    public void showErrorDialog(){

        LayoutInflater inflaterRoot = LayoutInflater.from(context);
        final View dialogView = inflaterRoot.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setCancelable(true);

        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImg  = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button buttonOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.tv_msg);

        // set background for Android 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }


        try {
            iconImg.setImageResource(R.drawable.icon_alert);
            txtMessage.setText(context.getResources().getString(R.string.txt_viewpdf_failed_msg));

        }catch (Exception e){
            Log.e(TAG, ""+e.getMessage());
        }


        dialog = builder.create();
        // A transparent window lets the dialog's own background drawable show; requireNonNull
        // throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // OK is wired after show, and the method reference closes this same dialog.
        buttonOk.setOnClickListener(this::dismissDialog);
    }

    /**
     * The first tap records the time and passes. Later taps are compared with the last accepted
     * one: with the mark at 10000 ms, a tap at 11500 gives 1500 < 2000 and is refused without
     * moving the mark; a tap at 12100 gives 2100, passes and becomes the new mark.
     */
    private boolean isClickAllowed() {
        long clickedTime = lastClickTime;
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if(clickedTime == 0){
            lastClickTime = currentTime;
            Log.d(TAG, "clickedTime: " +lastClickTime);
        }else{
            clickInterval = currentTime - clickedTime;
            if(clickInterval < 2000){ // user double clicked in interval of 2 seconds
                Log.d(TAG, "clickedDifference: " +clickInterval);
                Log.d(TAG, "Consecutive clicks in less than 2 seconds. Double click prevented");
                return false;
            }else{
                lastClickTime = Calendar.getInstance().getTimeInMillis();
                Log.d(TAG, "new ClickedTime: " +lastClickTime);
            }
        }

        return true;
    }

    private void dismissDialog(View view){
       dialog.dismiss();
    }
}
