/*
 * Lets the user pick a profile picture from a grid of preset avatars, the gallery or the camera,
 * or delete the current one, and saves the choice to the server. onCreate and bindView set up the
 * screen once, and each onResume calls initView, which fills the avatar grid and wires the submit
 * button. Camera and gallery picks come back through onActivityResult to setImageFromPath, which
 * writes a scaled, rotated JPEG. Submit and delete post to the USER_SAVE endpoint and get their
 * replies in onReceive and onReceiveDelete, which resync the user and move on. selectedImagePath
 * and imageHasBeenSet together decide what submit sends.
 */
package com.quarevik.businessontapp.ui.users.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.RobinApp;
import com.quarevik.businessontapp.backend.RobinClient;
import com.quarevik.businessontapp.fabric.FAM;
import com.quarevik.businessontapp.images.ImageOptions;
import com.quarevik.businessontapp.model.SchemaObj;
import com.quarevik.businessontapp.model.enums.Endpoint;
import com.quarevik.businessontapp.model.enums.SchemaType;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.model.managers.SchemaManager;
import com.quarevik.businessontapp.model.responseHandlers.SyncResponses;
import com.quarevik.businessontapp.ui.adapters.AvatarAdapter;
import com.quarevik.businessontapp.ui.users.LoginActivity;
import com.quarevik.businessontapp.ui.users.profile.UserProfileActivity;
import com.quarevik.businessontapp.utils.ImageHandler;
import com.quarevik.businessontapp.utils.Utils;
import com.quarevik.businessontapp.views.TouchAbleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectUserImageActivity extends Activity {

    /**
     * These three titles are both the popup menu labels and the keys addImage matches clicks
     * against, so changing one changes the match as well.
     */
    public static final String CAMERA = "Camera";
    public static final String PHOTO_GALLERY = "Photo Gallery";
    public static final String DELETE_AVATAR = "Delete Avatar";
    /**
     * Used both as the launch intent extra and as the saved-state key. True means the screen was
     * opened from profile editing rather than from sign-up.
     */
    public static final String EDIT_MODE = "editMode";
    private static final String TEMP_PATH = "tempPath";

    /**
     * Holds either a preset avatar image from the grid or the path of a local JPEG.
     * imageHasBeenSet tells submit which of the two it is.
     */
    public String selectedImagePath = "";
    public Boolean imageHasBeenSet = false;
    private TouchAbleImageView ivNext;
    private Button bSubmit;
    private GridView gridView;

    private boolean editMode;
    private TextView tvImageLabel;
    private ImageView ivUserImage;
    private ImageView ivBackground;
    private View addImage;
    private View backBtn;

    private String tempPath="";
    /**
     * Blocks repeat submits while a save is in flight. It is set on submit and cleared when
     * onReceive gets a response.
     */
    private boolean postClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_photo);

        FAM.logActivityViewed("Select Photo");

        // Starts each creation with no local file chosen, so submit sends a grid avatar as "image"
        // until a camera or gallery pick replaces it.
        imageHasBeenSet = false;
        // The saved state takes priority over the launch intent, so edit mode survives recreation.
        // onSaveInstanceState writes it back, with the camera's file for a capture still under way.
        if(savedInstanceState == null) {
            editMode = getIntent().getBooleanExtra(EDIT_MODE, false);
        } else {
            editMode = savedInstanceState.getBoolean(EDIT_MODE);
            tempPath = savedInstanceState.getString(TEMP_PATH, "");
        }

        bindView();
        // The background bitmap is handed over by the previous screen through the intent and is
        // tinted with a MULTIPLY filter. The same bitmap is passed on to the next screen through
        // Utils.setBackgroundForIntent.
        ivBackground.setImageBitmap(Utils.getBackgroundFromIntent(getIntent()));
        int color = getResources().getColor(R.color.color_filter);
        ivBackground.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean(EDIT_MODE , editMode);
        outState.putString(TEMP_PATH, tempPath);
    }

    @Override
    protected void onPause(){
        super.onPause();
        Utils.onPause(this);
    }

    private void bindView(){
        ivBackground = (ImageView) findViewById(R.id.select_photo_background);
        ivUserImage = (ImageView) findViewById(R.id.select_photo_icon);
        backBtn = findViewById(R.id.select_photo_back_btn);
        tvImageLabel = (TextView) findViewById(R.id.select_photo_update_label);
        addImage = findViewById(R.id.select_photo_add_image);
        ivNext = (TouchAbleImageView) findViewById(R.id.select_photo_next);
        gridView = (GridView) findViewById(R.id.select_photo_gridView);
        bSubmit = (Button) findViewById(R.id.select_photo_submit);

        Typeface face= Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");

        TextView tvTop = (TextView) findViewById(R.id.top_text);
        tvTop.setTypeface(face);
        bSubmit.setTypeface(face);

        // When the user already has a stored image, it is shown rounded at the standard icon size
        // and the label changes to "Update Image". Otherwise the layout's default icon and label
        // stay.
        String authorImage = RobinLocalManager.getUserImage(this);
        if(!TextUtils.isEmpty(authorImage)) {
            int size = Utils.getUserIconSize(this);
            ImageOptions options = new ImageOptions(getApplicationContext());
            options.setImageView(ivUserImage);
            options.setQuery(authorImage);
            options.setUpRoundedImage(size, false);
            RobinApp.getLoader().loadImage(options);
            ivUserImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tvImageLabel.setText("Update Image");
        }

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage();
            }
        });

        // In sign-up flow the next arrow lets the user skip to BusinessDescriptionActivity without
        // saving an image. Edit mode hides it, so the only way forward is submit or back.
        if(editMode) {
            ivNext.setVisibility(View.GONE);
        } else {
            ivNext.setVisibility(View.VISIBLE);
            ivNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), BusinessDescriptionActivity.class);
                    Utils.setBackgroundForIntent(ivBackground, i);
                    startActivity(i);
                }
            });
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResume(this);
        initView();
    }

    private void initView(){
        // Runs on every resume. The grid adapter is created only the first time, but both
        // listeners are attached again each time, and each new listener replaces the old one.
        SchemaManager schemaManager = new SchemaManager(null, this);
        schemaManager.init();

        List<SchemaObj> icons = schemaManager.getList(SchemaType.PROFILE_AVATAR);
        if(gridView.getAdapter()==null) {
            AvatarAdapter adapter = new AvatarAdapter(this, R.layout.list_avatar, icons);
            gridView.setAdapter(adapter);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each grid cell carries its SchemaObj as its view tag, and the tag is what the
                // click reads. Picking a preset clears imageHasBeenSet, so a camera or gallery
                // pick made earlier is no longer sent.
                SchemaObj item = (SchemaObj) view.getTag();
                selectedImagePath = item.getImage();
                imageHasBeenSet = false;

                int size = getResources().getDimensionPixelSize(R.dimen.select_photo_top_image);
                ImageOptions options = new ImageOptions(getApplicationContext());
                options.setImageView(ivUserImage);
                options.setQuery(selectedImagePath);
                options.setUpRoundedImage(size, false);
                RobinApp.getLoader().loadImage(options);
            }
        });

        bSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!postClicked) {
                    if (!TextUtils.isEmpty(selectedImagePath)) {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        // A local file goes under "file_image" and a preset avatar under "image".
                        // Sending a file path as "image" would make the server treat it as a
                        // preset reference.
                        if (imageHasBeenSet) {
                            nameValuePairs.add(new BasicNameValuePair("file_image", selectedImagePath));
                        } else {
                            nameValuePairs.add(new BasicNameValuePair("image", selectedImagePath));
                        }
                        nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(v.getContext())));
                        nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(v.getContext())));
                        // onReceive below is named here as a string, so the method name and this
                        // string must stay in step.
                        RobinClient.call(Endpoint.USER_SAVE, SelectUserImageActivity.this, "onReceive", v.getContext(), nameValuePairs);
                        bSubmit.setBackgroundResource(R.color.leprechaun_trans);
                        postClicked = true;

                    } else {
                        // This branch also runs after deletePhoto, because it sets
                        // selectedImagePath to null and TextUtils.isEmpty treats null as empty.
                        Toast.makeText(v.getContext(), "You must have a photo selected", Toast.LENGTH_SHORT).show();
                        bSubmit.setBackgroundResource(R.color.leprechaun);
                        postClicked = false;
                    }
                }
            }
        });
    }

    public void onReceive(final JSONObject json){
        // The response may arrive off the main thread, so all view and toast work is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (json != null) {
                    int code = json.optInt("code");
                    JSONObject data = json.optJSONObject("data");

                    // On success the user record is refreshed through USER_ANON_INSPECT with the
                    // session id, and the refresh is handled by SyncResponses, not by this
                    // activity. Navigation starts without waiting for that refresh.
                    if (code == 200) {
                        SyncResponses sync = new SyncResponses(getApplicationContext());
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                        nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                        RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", SelectUserImageActivity.this, nameValuePairs);

                        if (!editMode) {
                            // going from sign up here
                            Intent i = new Intent(getApplicationContext(),
                                    BusinessDescriptionActivity.class);
                            Utils.setBackgroundForIntent(ivBackground, i);
                            startActivity(i);
                        } else {
                            // going from profile edit here;
                            UserProfileActivity.REFRESH = true;
                            finish();
                        }
                    } else if (code == 401) {
                        Intent i = new Intent(getApplicationContext(),
                                LoginActivity.class);
                        Utils.setBackgroundForIntent(ivBackground, i);
                        i.putExtra("justfinish", true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Your login has expired, please login again" , Toast.LENGTH_LONG).show();
                            }
                        });
                        startActivity(i);
                    } else {
                        // For other codes the server's own text is taken from data.message when
                        // data is present. Otherwise a generic retry message is shown.
                        if (data != null) {
                            String message = data.optString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "That didn't work. Try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The button is unlocked and recoloured for every non-null reply, success
                    // included.
                    postClicked = false;
                    bSubmit.setBackgroundResource(R.color.leprechaun);
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to connect to server. Please try again later.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    public void addImage() {
        PopupMenu popup = new PopupMenu(this, addImage);

        Menu menu = popup.getMenu();
        menu.add(PHOTO_GALLERY);
        menu.add(CAMERA);
        // Delete is offered only when a stored image exists and its URL does not contain
        // "default-avatar". That way a user who still has the default avatar is not offered a
        // delete that would change nothing.
        if(!TextUtils.isEmpty(RobinLocalManager.getUserImage(this)) && !RobinLocalManager.getUserImage(this).contains("default-avatar")) {
            menu.add(DELETE_AVATAR);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The clicked item is matched by its title text, because the items are added with
                // no ids.
                if(item.toString().equals(PHOTO_GALLERY)) {
                    useGallery();
                }
                if(item.toString().equals(CAMERA)) {
                    useCamera();
                }
                if(item.toString().equals(DELETE_AVATAR)) {
                    deletePhoto();
                }
                return false;
            }
        });
        popup.show();
    }


    private void deletePhoto(){
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Clearing the path means a later submit shows the "must have a photo" toast until
                // a new image is picked. The icon is hidden until onReceiveDelete puts the default
                // image back.
                selectedImagePath = null;
                ivUserImage.setVisibility(View.INVISIBLE);
                // An empty "image" value is what asks USER_SAVE to remove the avatar.
                nameValuePairs.add(new BasicNameValuePair("image", ""));
                nameValuePairs.add(new BasicNameValuePair("token", RobinLocalManager.findAccessToken(getApplicationContext())));
                nameValuePairs.add(new BasicNameValuePair("_id", RobinLocalManager.getUserId(getApplicationContext())));
                RobinClient.call(Endpoint.USER_SAVE, this, "onReceiveDelete", this, nameValuePairs);
    }

    public void onReceiveDelete(final JSONObject json){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // Whatever the code, the user is resynced, the stored image is removed locally
                    // and the default icon is shown. Only the toast depends on the code: 200 shows
                    // "Deleted Avatar", anything else shows the reply's top-level "message".
                    int code = json.optInt("code");
                    SyncResponses sync = new SyncResponses(getApplicationContext());
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("sessionId", RobinLocalManager.getSessionId(getApplicationContext())));
                    RobinClient.call(Endpoint.USER_ANON_INSPECT, sync, "syncUserResponse", SelectUserImageActivity.this, nameValuePairs);
                    UserProfileActivity.REFRESH = true;
                    RobinLocalManager.removeUserImage(getApplicationContext());
                    ivUserImage.setImageResource(R.drawable.ic_default_user_image);
                    ivUserImage.setVisibility(View.VISIBLE);
                    String message = json.optString("message");
                    if (code == 200) {
                        message  = "Deleted Avatar";
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });

    }





    public void useCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app is told to write the full-size photo to this fixed file, so each capture
        // overwrites the last one. The path is kept in tempPath before launch, because the result
        // intent does not carry it.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/business_on_tapp";
        File picDirectory = new File(path);
        picDirectory.mkdirs();
        File file = new File(path, "user_image.jpg");
        tempPath = file.getPath();

        Uri outputFileUri = Uri.fromFile(file);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Request code 0 marks a camera result and 1 marks a gallery result in onActivityResult.
        startActivityForResult(cameraIntent, 0);
    }

    public void useGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets any app that can return an image answer the request. The picked item
        // comes back as a Uri in the result's data.
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
    }
    /**
     * Maps EXIF orientation to clockwise degrees. Normal, undefined, flipped and transposed values
     * all give 0, so mirrored images are not corrected.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }



    /**
     * Decodes the picked file, caps its longer side at 400 px, applies the EXIF rotation, writes
     * the result as a JPEG to the app's own user_image.jpg, which selectedImagePath then names
     * (the picked file stays as it was), and shows it.
     * imageHasBeenSet is set only when the view exists, and it decides how submit sends the path.
     */
    private void setImageFromPath(String imagePath, BitmapFactory.Options options){
        // Stays null only when reading EXIF throws. The image is then saved without any rotation.
        Matrix matrix = null;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = exifToDegrees(orientation);

            matrix = new Matrix();
            if (orientation != 0f) {matrix.preRotate(rotationInDegrees);}
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The options carry inSampleSize 2, so the decoder halves each side first: a 4000x3000
        // photo decodes as 2000x1500 before the 400 px cap is applied.
        Bitmap b = BitmapFactory.decodeFile(imagePath, options);
        if(b != null) {
            float maxSize = 400;
            float w = b.getWidth();
            float h = b.getHeight();
            int newWidth = (int) maxSize;
            int newHeight = (int) maxSize;
            // The longer side becomes 400 and the shorter is scaled by the same ratio. For
            // example, 2000x1500 gives ratio 5 and 1500/5 = 300, so 400x300. A 600x900 portrait
            // gives ratio 2.25, 600/2.25 = 266.67, which rounds to 267, so 267x400. Smaller images
            // are enlarged: 200x100 becomes 400x200, and a square always becomes 400x400.
            if(w == h){
                //square picture
            }
            else{
                if(w > h){
                    newWidth = (int) maxSize;
                    float ratio = w / maxSize;
                    float newH = h / ratio;
                    newHeight = Math.round(newH);
                }
                else{
                    newHeight = (int) maxSize;
                    float ratio = h / maxSize;
                    float newW = w / ratio;
                    newWidth = Math.round(newW);
                }
            }
            b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);

            // Rotation comes after scaling, so a 90 or 270 degree turn swaps the capped sides:
            // 400x300 becomes 300x400.
            if (matrix!=null) {
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            }

            try {
                // The output goes to the cache directory, not to the camera's file, so the camera
                // photo and gallery picks are never changed. Quality 70 keeps the upload small.
                selectedImagePath = new File(getCacheDir(), "user_image.jpg").getPath();
                FileOutputStream fout = new FileOutputStream(selectedImagePath);
                b.compress(Bitmap.CompressFormat.JPEG, 70, fout);
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (ivUserImage != null) {
                ivUserImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivUserImage.setImageBitmap(b);
                tvImageLabel.setText("Update Image");
                imageHasBeenSet = true;
            }
        } else {
            Toast.makeText(getApplicationContext(), "Image could not be used", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A cancelled or failed pick changes nothing, and the previous selection and preview stay.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {

                // The camera wrote its photo to the file chosen in useCamera, and tempPath still
                // names it after a recreation because it is saved with the instance state.
                selectedImagePath = tempPath;
                options.inSampleSize = 2;

                setImageFromPath(selectedImagePath, options);

            } else if (requestCode == 1) {
                Uri selectedImageUri = data.getData();

                // ExifInterface and decodeFile both need a file path, so the returned content Uri
                // is turned into one first.
                selectedImagePath = ImageHandler.getPath(getApplicationContext(), selectedImageUri);

                options.inSampleSize = 2;

                setImageFromPath(selectedImagePath, options);
            }
        }
    }


}
