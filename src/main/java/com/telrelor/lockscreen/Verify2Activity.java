/*
 * Collects a photo of the front and of the back of an ID, each from the gallery or the camera, and
 * uploads both with the user's stored credentials. Tapping a side's frame sets doFront, and that
 * flag later decides which side a picker or camera result fills, so it must not change while a
 * request is in flight. Results store either a content Uri or a file path per side and show a
 * 150-pixel-scale preview. When both sides are done, nextClick re-decodes each at a 900-pixel
 * scale, sends them as base64 JPEG, and on success marks the user verified and moves to
 * Verify3Activity.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;
import com.ashrafi.webi.interfaces.OnTimeOut;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Verify2Activity extends AppCompatActivity {

    /**
     * Both come from the launching intent's extras; uploadToServer posts them as name and
     * id_number and returns without posting if either is null or empty.
     */
    String name;
    String id;

    /**
     * Held so the network callbacks can dismiss the spinner through closeDialog; null means no
     * dialog is showing.
     */
    ProgressDialog progressDialog = null;

    /**
     * Request codes let onActivityResult tell a gallery pick from a camera capture.
     */
    public static final int PICK_IMAGE = 123;
    String frontPhotoPath;
    String backPhotoPath;
    Uri frontPhotoUri;
    Uri backPhotoUri;
    /**
     * The file the camera is writing to; it becomes its side's path only when the capture returns.
     */
    String capturePhotoPath;
    public static final int REQUEST_IMAGE_CAPTURE = 456;
    /**
     * Shared by the click handlers, the permission callback and onActivityResult: true means the
     * next result fills the front side, false the back.
     */
    boolean doFront = false;
    /**
     * Set when an album pick decodes or a capture returns with RESULT_OK for that side.
     */
    boolean doneFront = false;
    boolean doneBack = false;
    /**
     * Separate codes let onRequestPermissionsResult resume either the camera or the gallery flow
     * after the user answers.
     */
    private static final int REQUEST_CAMERA = 1234;
    private static final int REQUEST_ALBUM = 2345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_2);
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.theRed));
        Intent i = getIntent();
        name = i.getStringExtra("name");
        id = i.getStringExtra("id");
    }

    /**
     * Does nothing until both sides have a photo; the front is encoded first, then the back, both
     * on the calling thread before the upload starts.
     */
    public void nextClick(View v)
    {
        if(doneFront && doneBack) {
            uploadToServer(getImageEncodedString(true), getImageEncodedString(false));
        }
    }

    /**
     * Safe to call repeatedly: nulling the field makes a second call a no-op.
     */
    public void closeDialog()
    {
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void backClick(View v)
    {
        onBackPressed();
    }

    /**
     * Reads line by line and appends "\n" after each, so "\r\n" endings become "\n" and any
     * non-empty result ends with a newline; the reader is closed, which also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any exception from opening or reading propagates and leaves the file stream unclosed.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        // Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Silently returns, with no dialog, if the stored login, the intent's name or id, or either
     * encoded image is missing; otherwise posts a multipart request and shows a spinner that every
     * callback dismisses.
     */
    public void uploadToServer(String front,String back)
    {
        // The "code" and "user" values are read from the shared "telrelor" preferences; empty
        // defaults make an unset login fail the check below.
        SharedPreferences sp = getSharedPreferences("telrelor", MODE_PRIVATE);
        String pass     = sp.getString("code", "");
        String user     = sp.getString("user", "");

        if(pass.length()==0 || user.length()==0)
            return;

        if(name==null || name.length()==0 || id==null || id.length()==0)
            return;

        if(front==null || back==null)
            return;

        // The code field is the SHA-1 of the stored code concatenated with the ID number, e.g.
        // code "abc" and id "123" hash the string "abc123"; each image goes as a "file" part, with
        // a 10 s connect and 60 s read timeout.
        Webi.with(this).from(getString(R.string.verify_server_url)+"upload.php")
                .addPost("user", user).addPost("code",Webi.sha1Hash(pass + this.id))
                .addPost("name", this.name).addPost("id_number", this.id)
                .addPost("front", front, "file").addPost("back", back, "file")
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String res, String cookie) {

                        // Success requires a JSON body whose "status" is exactly "success"; any
                        // other body shows the same connection-failed alert as a network error.
                        if (parseJSON(res)) {
                            closeDialog();

                            // commit writes synchronously, so the verified flag is stored before
                            // this screen finishes.
                            SharedPreferences sp = getSharedPreferences("telrelor", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("verified", 1);
                            editor.commit();

                            // A result code of 1 tells the caller verification was uploaded; the
                            // next screen is started after finish so this one leaves the back
                            // stack.
                            setResult(1);

                            finish();

                            Intent myIntent = new Intent(Verify2Activity.this, Verify3Activity.class);
                            Verify2Activity.this.startActivity(myIntent);

                        } else {
                            closeDialog();
                            new AlertDialog.Builder(Verify2Activity.this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.failedToConnectServer)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int errorCode) {
                        Log.i("Upload Failed", "Error code: " + errorCode);
                        closeDialog();
                        new AlertDialog.Builder(Verify2Activity.this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.failedToConnectServer)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                })
                .setOnTimeOut(new OnTimeOut() {
                    @Override
                    public void timeOut() {
                        Log.i("Upload Timeout", "Timed out");
                        closeDialog();
                        new AlertDialog.Builder(Verify2Activity.this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.failedToConnectServer)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                })
                .setMultipart(true).setConnectTimeOut(10000).setReadTimeOut(60000).connect();

        // Shown after connect has been called; the callbacks reach it only through the
        // progressDialog field.
        ProgressDialog pd = new ProgressDialog(this, R.style.DialogTheme);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setTitle(getString(R.string.app_name));
        pd.setMessage(getString(R.string.uploading));
        pd.show();
        progressDialog = pd;
    }

    /**
     * Below Android M permissions are granted at install, so it returns true; otherwise false
     * means a request is pending and onRequestPermissionsResult continues the capture.
     */
    public boolean setupCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                return true;
            } else {
                requestPermission();
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern as setupCamera, gated on the storage-write permission.
     */
    public boolean setupAlbum()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkAlbumPermission()) {
                return true;
            } else {
                requestAlbumPermission();
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the choice buttons first, so they are gone whether or not the permission request
     * interrupts the flow.
     */
    public void albumClick(View v)
    {
        cancelClick(v);

        if(!setupAlbum())
            return;

        pickImage(doFront);
    }

    public void cameraClick(View v)
    {
        cancelClick(v);

        if(!setupCamera())
            return;

        takePicture(doFront);
    }

    public void cancelClick(View v)
    {
        findViewById(R.id.buttons_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Only picks the side and shows the album/camera choice; nothing is requested until one of
     * those is tapped.
     */
    public void frontPhotoClick(View v)
    {
        doFront = true;
        findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
    }

    public void backPhotoClick(View v)
    {
        doFront = false;
        findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
    }

    /**
     * The front argument is not read: the side is taken from doFront when the result returns.
     */
    public void pickImage(boolean front) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, Verify2Activity.PICK_IMAGE);
    }

    /**
     * Does nothing if no app handles the capture intent or the file cannot be created, leaving the
     * side's earlier state unchanged.
     */
    public void takePicture(boolean front) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(front);
            } catch (IOException ex) {
                Log.e("Upload", "Failed to take photo");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes to this FileProvider Uri; the authority must match the
                // provider declared for this package.
                Uri photoURI = FileProvider.getUriForFile(this,getPackageName()+".contentprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through both branches and change nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {

            if(doFront) {
                Uri selectedImage = data.getData();
                Bitmap bitmap = null;
                try {
                    // Decode image size
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    InputStream is = getContentResolver().openInputStream(selectedImage);
                    BitmapFactory.decodeStream(is, null, o);
                    is.close();

                    int width_tmp = o.outWidth, height_tmp = o.outHeight;
                    // Sample size from the smaller ratio, e.g. 4000×3000 gives min(26, 20) = 20,
                    // which the decoder rounds down to 16; images under 150 pixels give 0, decoded
                    // at full size.
                    int scale = Math.min(width_tmp / 150, height_tmp / 150);

                    //Decode with inSampleSize
                    o.inJustDecodeBounds = false;
                    o.inSampleSize = scale;
                    o.inPurgeable = true;

                    is = getContentResolver().openInputStream(selectedImage);
                    bitmap = BitmapFactory.decodeStream(is, null, o);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A side counts as done only when the preview decodes; the Uri is kept and the
                // path cleared so getImageEncodedString reads from the content resolver.
                if (bitmap != null) {
                    doneFront = true;
                    frontPhotoUri = selectedImage;
                    frontPhotoPath = null;
                    ImageView image = (ImageView) findViewById(R.id.front_image);
                    image.setImageBitmap(bitmap);
                }
            }else{
                Uri selectedImage = data.getData();
                Bitmap bitmap = null;
                try {
                    // Decode image size
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    InputStream is = getContentResolver().openInputStream(selectedImage);
                    BitmapFactory.decodeStream(is, null, o);
                    is.close();

                    int width_tmp = o.outWidth, height_tmp = o.outHeight;
                    int scale = Math.min(width_tmp / 150, height_tmp / 150);

                    //Decode with inSampleSize
                    o.inJustDecodeBounds = false;
                    o.inSampleSize = scale;
                    o.inPurgeable = true;

                    is = getContentResolver().openInputStream(selectedImage);
                    bitmap = BitmapFactory.decodeStream(is, null, o);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    doneBack = true;
                    backPhotoUri = selectedImage;
                    backPhotoPath = null;
                    ImageView image = (ImageView) findViewById(R.id.back_image);
                    image.setImageBitmap(bitmap);
                }
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Show a downscaled preview of the captured photo
            if(doFront) {
                // Unlike the gallery branch, the side is marked done before decoding, and the path
                // replaces any earlier Uri.
                doneFront = true;
                frontPhotoPath = capturePhotoPath;
                frontPhotoUri  = null;
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // Reads the path that createImageFile stored for the capture.
                BitmapFactory.decodeFile(frontPhotoPath, o);

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = Math.min(width_tmp / 150, height_tmp / 150);

                //Decode with inSampleSize
                o.inJustDecodeBounds = false;
                o.inSampleSize = scale;
                o.inPurgeable = true;

                Bitmap bitmap = BitmapFactory.decodeFile(frontPhotoPath, o);

                ImageView image = (ImageView) findViewById(R.id.front_image);
                image.setImageBitmap(bitmap);
            }else{
                doneBack = true;
                backPhotoPath = capturePhotoPath;
                backPhotoUri  = null;
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(backPhotoPath, o);

                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = Math.min(width_tmp / 150, height_tmp / 150);

                //Decode with inSampleSize
                o.inJustDecodeBounds = false;
                o.inSampleSize = scale;
                o.inPurgeable = true;

                Bitmap bitmap = BitmapFactory.decodeFile(backPhotoPath, o);

                ImageView image = (ImageView) findViewById(R.id.back_image);
                image.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Prefers the file path and falls back to the Uri, decoding twice: once for bounds, once with
     * the sample size.
     */
    String getImageEncodedString(boolean front){
        String path = frontPhotoPath;
        if(!front)
            path = backPhotoPath;

        Uri uri = frontPhotoUri;
        if(!front)
            uri = backPhotoUri;

        Bitmap bitmap = null;

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (path != null)
            BitmapFactory.decodeFile(path, o);
        else {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(is, null, o);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // A 900 target keeps more detail than the preview, e.g. 4000×3000 gives min(4, 3) = 3,
        // decoded as 2, so about 2000×1500.
        int scale = Math.min(width_tmp / 900, height_tmp / 900);

        //Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        o.inPurgeable = true;

        try {
            if (path != null)
                bitmap = BitmapFactory.decodeFile(path,o);
            else {
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(is, null, o);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // JPEG at quality 50, then base64 with DEFAULT flags, which inserts line breaks every 76
        // characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        byte[] bitmapdata = os.toByteArray();
        byte[] output = Base64.encode(bitmapdata, Base64.DEFAULT);
        String encodedString = new String(output);
        return encodedString;
    }

    /**
     * createTempFile adds a random part to the name, so each capture gets a new file. Its path is
     * kept in capturePhotoPath, so a cancelled capture leaves the side's earlier photo in place.
     */
    private File createImageFile(boolean front) throws IOException {
        // Create an image file name
        String timeStamp = "";
        if(front)
            timeStamp += "front"; else
            timeStamp += "back";
        String imageFileName = "JPEG_" + timeStamp + "";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        capturePhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Null input, invalid JSON or a missing "status" key all give false.
     */
    private boolean parseJSON(String res)
    {
        if((res==null)) return false;

        try {
            JSONObject jo = new JSONObject(res);
            if(jo.getString("status").equals("success"))
                return true; else
                return false;
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkPermission() {
        boolean isCameraPermitted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        return isCameraPermitted;
    }

    private boolean checkAlbumPermission() {
        // The gallery flow is gated on the storage-write permission.
        boolean isAlbumPermitted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return isAlbumPermitted;
    }

    private void requestAlbumPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ALBUM);
    }

    private void requestPermission() {
        // Three permissions are asked together, but the result handler only inspects the first
        // one, the camera.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CAMERA);
    }

    /**
     * An empty result array, as when the request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0) {
            // On a grant the interrupted action resumes for the side still held in doFront.
            boolean isCameraPermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isCameraPermitted) {
                takePicture(doFront);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The rationale dialog appears only when the system says one should be shown;
                    // after a permanent denial nothing happens and the user stays on this screen.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.camera_permission)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
                        return;
                    }
                }
            }
        }else if (requestCode == REQUEST_ALBUM && grantResults.length > 0) {
            boolean isAlbumPermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isAlbumPermitted) {
                // Resumes the gallery pick after the storage permission is granted.
                pickImage(doFront);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.album_permission)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ALBUM);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
                        return;
                    }
                }
            }
        }
        return;
    }
}
