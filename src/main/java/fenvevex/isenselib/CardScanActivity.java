/*
 * Lets the user pick a card photo, then reads text from it and shows the result in a toast. On
 * creation it opens an image picker. The result turns the returned Uri into a file path, chosen by
 * document provider or scheme. It decodes and EXIF-rotates the image, passes it to OCRCardReader
 * in MODE_ONE and shows name, ic and nationality. Each resume loads OpenCV's native library and
 * reports the status to ActivityOpenCvCallback.
 */
package fenvevex.isenselib;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CardScanActivity extends Activity {

    /**
     * Mode values for the reader; only MODE_ONE is used here, and MODE_THIRTEEN and
     * MODE_THIRTEEN_ALT share the value 13.
     */
    public static int MODE_ONE=1;
    public static int MODE_TWO=2;
    public static int MODE_FOUR=4;
    public static int MODE_EIGHT=8;
    public static int MODE_TEN=10;
    public static int MODE_THIRTEEN=13;
    public static int MODE_FOURTEEN=14;
    public static int MODE_ELEVEN=11;
    public static int MODE_TWELVE=12;
    public static int MODE_THIRTEEN_ALT=13;
    public static int MODE_TWENTY_ONE=21;
    public static int MODE_TWENTY_TWO=22;
    public static int MODE_TWENTY_THREE=23;
    public static int MODE_TWENTY_FOUR=24;
    public static int MODE_TWENTY_FIVE=25;
    public static int MODE_THIRTY_ONE=31;
    public static int MODE_THIRTY_TWO=32;
    public static int MODE_THIRTY_THREE=33;
    public static int MODE_THIRTY_FOUR=34;
    public static int MODE_THIRTY_FIVE=35;
    public static int MODE_THIRTY_SIX=36;
    public static int MODE_THIRTY_SEVEN=37;
    public static int MODE_THIRTY_EIGHT=38;
    public static int MODE_THIRTY_NINE=39;





    private static final String TAG = "c";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the card photo is picked from the gallery; onActivityResult reads it (request 1024)
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1024);
    }

    /**
     * Rotates about the origin; createBitmap shifts the result into view, so 90 and 270 swap width
     * and height, and true asks for filtering.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1024 matches the request code given in onCreate.
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                String path = null;
                Uri uri = data.getData();

                // DocumentsContract exists from API 19, so document Uris are only recognised
                // there.
                final boolean isApi19above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                if (isApi19above && DocumentsContract.isDocumentUri(CardScanActivity.this, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        final String documentId = DocumentsContract.getDocumentId(uri);
                        // An id such as "primary:DCIM/card.jpg" becomes the external storage
                        // directory plus "/DCIM/card.jpg"; other volumes leave path null.
                        final String[] divide = documentId.split(":");
                        final String type = divide[0];
                        if ("primary".equalsIgnoreCase(type)) {
                            path = Environment.getExternalStorageDirectory() + "/" + divide[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        final String id = DocumentsContract.getDocumentId(uri);
                        // A document id that does not parse as a long (e.g. "msf:12") leaves path
                        // null.
                        try {
                            final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                            path = ContentPathResolver.queryDataPath(CardScanActivity.this, contentUri, null, null);
                        } catch (NumberFormatException ex) {
                            Log.d(TAG, "Unsupported document id");
                        }
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        final String id = DocumentsContract.getDocumentId(uri);
                        // An id such as "image:42" queries the images table for _ID 42.
                        final String[] div = id.split(":");
                        final String type = div[0];
                        Uri extractUri = null;
                        if ("image".equals(type)) {
                            extractUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            extractUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            extractUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        // _ID names the same "_id" column in the image, video and audio tables.
                        String where = MediaStore.Images.Media._ID + "=?";
                        String[] args = new String[] { div[1] };
                        path = ContentPathResolver.queryDataPath(CardScanActivity.this, extractUri, where, args);
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                        // For this provider the last path segment is taken as the path.
                        path = uri.getLastPathSegment();
                    } else {
                        // Any other content Uri is asked directly for its data column.
                        path = ContentPathResolver.queryDataPath(CardScanActivity.this, uri, null, null);
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    path = uri.getPath();
                }

                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution.
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(path, options);
                // No path, or a file that cannot be opened or decoded, leaves nothing to read.
                if (path == null || bitmap == null) {
                    Toast.makeText(getApplicationContext(), "Problem", Toast.LENGTH_SHORT).show();
                    return;
                }
                Mat m = new Mat();

                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(path);
                } catch (IOException e) {
                    Log.d(TAG, "IO problem");
                }
                // If the EXIF read failed, the orientation stays undefined and the bitmap is left
                // unrotated.
                int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED
                        : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Only the three plain rotations are handled; mirrored, transposed or normal
                // orientations keep the decoded bitmap.
                switch(orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                }

                int mode = MODE_ONE;

                OCRCardDetails details = new OCRCardDetails();
                OCRCardDetails readDetails = new OCRCardDetails();
                OCRCardReader reader = new OCRCardReader();
                // The reader fills readDetails, whose fields are then copied one by one into
                // details.
                reader.getOCRCardDetails(bitmap,readDetails,false, mode);
                details.name = readDetails.name;
                details.ic = readDetails.ic;
                details.address = readDetails.address;
                details.nationality = readDetails.nationality;
                details.type = readDetails.type;
                String msg;

                // Dots are stripped from the name: "A. B." becomes "A B".
                String name = details.name.replace(".","");
                // Address and type are copied but not shown.
                msg = name + "\n" + details.ic +"\n" + details.nationality + "\n";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                Context c = getApplicationContext();
                String msg;
                // Any result code other than OK or canceled is shown as "Problem".
                if (resultCode == RESULT_CANCELED){
                    msg = "Canceled";
                } else {
                    msg = "Problem";
                }
                Toast.makeText(c, msg,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Built during field initialisation with this activity as both arguments; the constructor
     * keeps neither.
     */
    private ActivityOpenCvCallback loaderCallback = new ActivityOpenCvCallback(this, this);

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume. initDebug tries the bundled native libraries. If that fails,
        // loading falls back to initLocal (served OpenCV has no manager to ask).
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCv problem");
            // A successful initLocal reports 0; otherwise 255 makes the callback return at once.
            loaderCallback.onManagerConnected(OpenCVLoader.initLocal() ? 0 : 255);
        } else {
            Log.d(TAG, "OpenCV initiated success");
            loaderCallback.onManagerConnected(0);
        }
    }
}
