/*
 * Shows a profile photo in an ImageView, or a default picture chosen by role and gender. The work
 * happens in onPreExecute on the UI thread: it shows the progress bar, hides the photo views, and
 * either sets a default drawable or starts a Universal Image Loader display. The background step
 * does nothing. onPostExecute swaps the progress bar back to the photo views 1000 ms later. When
 * source is "UserEditProfileFragment", every fallback to a default also sets the static
 * UserEditProfileFragment.useDefaultPhoto flag.
 */
package com.ixririx.ipjh.utils;

import com.nostra13.universalimageloader.core.assist.FailReason;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.MyAccount.UserEditProfileFragment;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadProfilePhoto extends AsyncTask<Void,Void,Void> {

    private ProgressBar progressBar;
    private ImageView photoView, extraPhotoView;
    private String photoUrl;
    private String gender;
    /**
     * Constructors without a role keep this empty string, which selects the generic male or female
     * user defaults.
     */
    private String role = "";
    /**
     * Empty by default, which sends the loaded-URL case down the plain displayImage path without a
     * listener.
     */
    private String source = "";
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView photoView) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.progressBar = progressBar;
        this.photoView = photoView;
    }

    /**
     * The extra view is only shown and hidden alongside photoView; the image itself is only ever
     * set on photoView.
     */
    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView photoView, ImageView extraPhotoView) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.progressBar = progressBar;
        this.photoView = photoView;
        this.extraPhotoView = extraPhotoView;
    }

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView photoView, String role) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.role = role;
        this.progressBar = progressBar;
        this.photoView = photoView;
    }

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView photoView, ImageView extraPhotoView, String role) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.role = role;
        this.progressBar = progressBar;
        this.photoView = photoView;
        this.extraPhotoView = extraPhotoView;
    }

    public DownloadProfilePhoto(String photoUrl, String gender, ProgressBar progressBar, ImageView photoView, ImageView extraPhotoView, String role, String source) {
        this.photoUrl = photoUrl;
        this.gender = gender;
        this.role = role;
        this.progressBar = progressBar;
        this.photoView = photoView;
        this.extraPhotoView = extraPhotoView;
        this.source = source;
    }

    @Override
    protected Void doInBackground(Void... params) {

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The swap happens 1000 ms after the empty background step, whether or not the image load
        // has finished by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                photoView.setVisibility(View.VISIBLE);

                // Only the constructors taking extraPhotoView set it; the others leave it null.
                if (extraPhotoView != null)
                    extraPhotoView.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);

        photoView.setVisibility(View.GONE);

        if (extraPhotoView != null)
            extraPhotoView.setVisibility(View.GONE);

        // A default is used when the URL is empty or CommonUtilities.isFileType does not accept it
        // as an image.
        if (photoUrl.equals("") || !CommonUtilities.isFileType(photoUrl, "image")) {

            // The role match is case-sensitive while the gender match is not. For example, role
            // "visitor" with gender "f" gets the female visitor picture, and any gender other than
            // M or F gets the male one.
            if (role.equals("visitor")) {
                if (gender.equalsIgnoreCase ("M")) {
                    photoView.setImageResource(R.drawable.default_photo_male_visitor);
                } else if (gender.equalsIgnoreCase ("F")) {
                    photoView.setImageResource(R.drawable.default_photo_female_visitor);
                } else {
                    photoView.setImageResource(R.drawable.default_photo_male_visitor);
                }
            } else if( role.equals("SECGUARDHS") || role.equals("SECGUARD")) {
                photoView.setImageResource(R.drawable.default_photo_security_guard);
            } else {
                try {
                    if (gender.equalsIgnoreCase ("M")) {
                        photoView.setImageResource(R.drawable.default_photo_male_user);
                    } else if (gender.equalsIgnoreCase ("F")) {
                        photoView.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        photoView.setImageResource(R.drawable.default_photo_male_user);
                    }
                } catch (Exception ex) {
                    Log.e("DownloadProfilePhoto", "Error :" + ex.getMessage());
                }
            }

            // The source match ignores case, unlike the role match.
            if (source.equalsIgnoreCase("UserEditProfileFragment")) {
                UserEditProfileFragment.useDefaultPhoto = true;
                Log.d("DOWNLOAD", "here2");
            }
        } else {

            // Caching in memory and on disk, with the EXIF orientation applied, is shared by both
            // display paths below.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .cacheOnDisk(true)
                    .build();

            if ( source.equalsIgnoreCase("UserEditProfileFragment") ) {
                // On this path, a default replaces the photo both when loading fails and when
                // loading completes but the view still has no drawable.
                imageLoader.displayImage(photoUrl, photoView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Falls back with the same role and gender rules as the empty-URL case.
                        Log.d("TAG","Loading failed");

                        UserEditProfileFragment.useDefaultPhoto = true;

                        if (role.equals("visitor")) {
                            if (gender.equalsIgnoreCase ("M")) {
                                photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            } else if (gender.equalsIgnoreCase ("F")) {
                                photoView.setImageResource(R.drawable.default_photo_female_visitor);
                            } else {
                                photoView.setImageResource(R.drawable.default_photo_male_visitor);
                            }
                        } else if( role.equals("SECGUARDHS") || role.equals("SECGUARD")) {
                            photoView.setImageResource(R.drawable.default_photo_security_guard);
                        } else {
                            try {
                                if (gender.equalsIgnoreCase ("M")) {
                                    photoView.setImageResource(R.drawable.default_photo_male_user);
                                } else if (gender.equalsIgnoreCase ("F")) {
                                    photoView.setImageResource(R.drawable.default_photo_female_user);
                                } else {
                                    photoView.setImageResource(R.drawable.default_photo_male_user);
                                }
                            } catch (Exception ex) {
                                Log.e("DownloadProfilePhoto", "Error :" + ex.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A completed load that left no drawable is treated like a failure.
                        if (photoView.getDrawable() == null) {

                            UserEditProfileFragment.useDefaultPhoto = true;

                            if (role.equals("visitor")) {
                                if (gender.equalsIgnoreCase ("M")) {
                                    photoView.setImageResource(R.drawable.default_photo_male_visitor);
                                } else if (gender.equalsIgnoreCase ("F")) {
                                    photoView.setImageResource(R.drawable.default_photo_female_visitor);
                                } else {
                                    photoView.setImageResource(R.drawable.default_photo_male_visitor);
                                }
                            } else if( role.equals("SECGUARDHS") || role.equals("SECGUARD")) {
                                photoView.setImageResource(R.drawable.default_photo_security_guard);
                            } else {
                                try {
                                    if (gender.equalsIgnoreCase ("M")) {
                                        photoView.setImageResource(R.drawable.default_photo_male_user);
                                    } else if (gender.equalsIgnoreCase ("F")) {
                                        photoView.setImageResource(R.drawable.default_photo_female_user);
                                    } else {
                                        photoView.setImageResource(R.drawable.default_photo_male_user);
                                    }
                                } catch (Exception ex) {
                                    Log.e("DownloadProfilePhoto", "Error :" + ex.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                // Without a listener, the fallback below is decided from the view's drawable at
                // the moment displayImage returns.
                imageLoader.displayImage(photoUrl, photoView, options);

                // If the view has no drawable right after the call, the default is set here, and a
                // later finished load can still replace it.
                if (photoView.getDrawable() == null) {
                    if (role.equals("visitor")) {
                        if (gender.equalsIgnoreCase ("M")) {
                            photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        } else if (gender.equalsIgnoreCase ("F")) {
                            photoView.setImageResource(R.drawable.default_photo_female_visitor);
                        } else {
                            photoView.setImageResource(R.drawable.default_photo_male_visitor);
                        }
                    } else if( role.equals("SECGUARDHS") || role.equals("SECGUARD")) {
                        photoView.setImageResource(R.drawable.default_photo_security_guard);
                    } else {
                        try {
                            if (gender.equalsIgnoreCase ("M")) {
                                photoView.setImageResource(R.drawable.default_photo_male_user);
                            } else if (gender.equalsIgnoreCase ("F")) {
                                photoView.setImageResource(R.drawable.default_photo_female_user);
                            } else {
                                photoView.setImageResource(R.drawable.default_photo_male_user);
                            }
                        } catch (Exception ex) {
                            Log.e("DownloadProfilePhoto", "Error :" + ex.getMessage());
                        }
                    }
                }
            }
        }
        Log.d("TAG","DownloadProfilePhoto");
    }
}
