/*
 * Shows a grid of icons, with the built-in drawables from SplashIDConstants.highiconMatrix first
 * and then custom icon files, and returns the chosen icon's index to the caller as the "iconIndex"
 * extra. The "Add Icon" menu item checks storage and camera permissions, then offers a camera
 * capture or a gallery pick. The picked image goes through a 96x96 square crop, is copied into the
 * custom icons directory and is added to the adapter, which saves it through CustomIconUtils. The
 * fields imageUri, imageFile and imagePath carry the current image across the separate activity
 * results of these steps. Long-pressing a custom icon deletes its file after confirmation.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.branovik.android.splashid.utils.CustomIconUtils;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class IconPickerActivityOld extends LockBaseActivity {
    private static final int ACTIVITY_LOCK_NOW = 1;
    /**
     * Icon index received in the "iconIndex" extra; it stays 0 when the activity is started
     * without extras.
     */
    int iconIndex;
    GridView gridView;
    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    int galleryRequestCode = 10;
    int cameraRequestCode = 11;
    int spareRequestCode = 12;
    String imagePath = null;
    File imageFile = null;
    Uri imageUri;
    protected boolean paused = false;
    final int permissionRequestCode = 4098;
    private long deniedInTime = 0L;

    /**
     * Shows the picture source dialog only when both permissions are granted (0 is
     * PERMISSION_GRANTED). From API 23 it requests both permissions, first through an explanatory
     * dialog when the system asks for a rationale. Below API 23 with a permission missing, nothing
     * happens.
     */
    private void askForReadPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0 && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
            showPictureSelectionAlert();
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE") || shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                new AlertDialog.Builder(this).setMessage("SplashID need to access your external storage and camera for this feature.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                "android.permission.CAMERA"
                                },
                                permissionRequestCode);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                requestPermissions(new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.CAMERA"
                        }, permissionRequestCode);
                // Records when the direct request was made.
                deniedInTime = System.currentTimeMillis();
            }
        }
    }

    // Copies the current image into the custom icons directory and points the image fields at the copy
    private void copyGalleryToAppStorage() {
        // The copy is named with a fresh numeric custom icon ID, because ImageAdapter.getItem
        // parses this file name back into the icon index.
        File appImageFile = new File(CustomIconUtils.getCustomIconsDirectory(this), "" + CustomIconUtils.getNewCustomIconID(this));
        if (imageFile.exists()) {
            try {
                FileChannel src = new FileInputStream(imageFile).getChannel();
                FileChannel dst = new FileOutputStream(appImageFile).getChannel();
                try {
                    appImageFile.createNewFile();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The image fields are moved to the copy only when both streams opened. If the
                // source file does not exist or cannot be opened, they keep pointing at the crop
                // output.
                imagePath = appImageFile.getAbsolutePath();
                imageFile = appImageFile;
                imageUri = Uri.fromFile(appImageFile);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Crops imageUri to a fixed-ratio rectangle resized to 96x96. The result returns to
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void performCrop() {
        try {
            CropImage.activity(imageUri).setAllowFlipping(true).setRequestedSize(96, 96).setCropShape(CropImageView.CropShape.RECTANGLE).setFixAspectRatio(true).start(this);
        } catch (ActivityNotFoundException anfe) {
            // With no crop activity available, the current imageFile path is added uncropped.
            Toast.makeText(this, "This device doesn't support the crop action!", 0).show();
            ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
            adapter.addCustomICon(this.imageFile.getPath());
        }
    }

    private void showPictureSelectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Select image operation...");
        final AlertDialog alertDialog = builder.create();
        // -1 is the dialog's positive button and -2 its negative button. The keyboard is hidden
        // before another activity is started.
        alertDialog.setButton(-1, "CAMERA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(gridView.getWindowToken(), 0);
                // takePicture sets imageFile and imageUri before the camera starts, so the camera
                // result can crop imageUri directly.
                takePicture();
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(-2, "GALLERY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(gridView.getWindowToken(), 0);
                alertDialog.dismiss();
                Intent i = new Intent("android.intent.action.PICK");
                i.setType("image/*");
                startActivityForResult(i, galleryRequestCode);
            }
        });
        alertDialog.show();
    }

    /**
     * The icon leaves the adapter only if File.delete returns true. removeCustomIcon matches by
     * string equality, so path must be the exact string stored in the adapter's list.
     */
    void confirmDeleteIcon(final String path) {
        SplashIDUtils.showConfirmationDlg(this, getString(R.string.delete), "Are you sure you want to delete this icon?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean ret = new File(path).delete();
                if (ret) {
                    Toast.makeText(IconPickerActivityOld.this, "Custom icon deleted successfully", 1).show();
                    ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
                    adapter.removeCustomIcon(path);
                }
            }
        }, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The static flag is cleared on every result, before any request code is checked.
        BaseFragmentActivity.checkBackground = false;
        if (requestCode == this.galleryRequestCode) {
            // -1 is RESULT_OK. A cancelled pick leaves imageUri unchanged and starts no crop.
            if (resultCode == -1) {
                try {
                    // A null data intent throws here and is caught, so no crop starts.
                    this.imageUri = data.getData();
                    performCrop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == this.cameraRequestCode) {
            if (resultCode == -1) {
                performCrop();
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == -1) {
                // The crop output becomes the current image. copyGalleryToAppStorage may then
                // redirect imagePath to the copy, and the adapter receives whichever path is
                // current afterwards.
                this.imageUri = result.getUri();
                this.imagePath = this.imageUri.getPath();
                this.imageFile = new File(this.imagePath);
                copyGalleryToAppStorage();
                ((ImageAdapter) this.gridView.getAdapter()).addCustomICon(this.imagePath);
            } else if (resultCode == 204) {
                result.getError();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.icongridlayout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        android.os.Bundle b = getIntent().getExtras();
        if (b != null) {
            this.iconIndex = b.getInt("iconIndex");
        }
        gridView = (GridView) findViewById(R.id.myGrid);
        gridView.setAdapter(new ImageAdapter(this));
        // Indexes at or beyond the built-in count name custom icons and are mapped to grid
        // positions. For example, with 100 built-ins, index 205 stored second in customIcons
        // selects position 101.
        if (this.iconIndex >= SplashIDConstants.highiconMatrix.length) {
            gridView.setSelection(((ImageAdapter) gridView.getAdapter()).getItemPosition(this.iconIndex));
        } else {
            gridView.setSelection(this.iconIndex);
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent iconIndex = new Intent();
                // getItem turns the position back into an icon index: the position itself for a
                // built-in icon, or the numeric file name for a custom icon.
                iconIndex.putExtra("iconIndex", ((Integer) gridView.getAdapter().getItem(position)).intValue());
                setResult(-1, iconIndex);
                finish();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                // Built-in positions return null, so a long press on them only consumes the event.
                String delpath = ((ImageAdapter) gridView.getAdapter()).getCustonIconFilePath(position);
                if (delpath != null) {
                    confirmDeleteIcon(delpath);
                }
                return true;
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item ID 1 is the "Add Icon" item created in onPrepareOptionsMenu.
            case 1:
                askForReadPermission();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removing ID 1 first keeps repeated menu preparation from adding a second "Add Icon"
        // item.
        menu.removeItem(1);
        MenuItem item = menu.add(0, 1, 0, "Add Icon");
        // 6 combines SHOW_AS_ACTION_ALWAYS (2) and SHOW_AS_ACTION_WITH_TEXT (4).
        item.setShowAsAction(6);
        item.setIcon(R.drawable.ic_add_new);
        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Both results, for storage and camera, are checked. On success askForReadPermission runs
            // again, and it shows the dialog only if both permissions are now held.
            if (grantResults.length < 2 || grantResults[0] != 0 || grantResults[1] != 0) {
                // Fewer than two results, as with an interrupted request, is treated as a denial.
                Toast.makeText(this, "You will not be able to use this feature", 0).show();
            } else {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(gridView.getWindowToken(), 0);
                askForReadPermission();
            }
        }
    }

    /**
     * Does nothing when no app can handle the capture intent.
     */
    public void takePicture() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            this.imageFile = new File(CustomIconUtils.getCustomIconsDirectory(this), "" + CustomIconUtils.getNewCustomIconID(this));
            // The camera app writes into the FileProvider URI under the authority
            // "<package>.provider". The target file carries a new custom icon ID name.
            this.imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", this.imageFile);
            // "output" is MediaStore.EXTRA_OUTPUT, so the photo goes to imageFile and not to the
            // result intent.
            cameraIntent.putExtra("output", this.imageUri);
            if (Build.VERSION.SDK_INT <= 21) {
                // Flag 2 is FLAG_GRANT_WRITE_URI_PERMISSION, added by hand on API 21 and below.
                cameraIntent.addFlags(2);
            }
            startActivityForResult(cameraIntent, this.cameraRequestCode);
        }
    }

    /**
     * Positions 0 to n-1 are built-in drawables, where n is highiconMatrix.length. Positions n and
     * up index customIcons at position minus n.
     */
    private class ImageAdapter extends BaseAdapter {
        Context context;
        /**
         * Paths of the custom icon files, loaded once when the adapter is created. Later changes
         * go through addCustomICon and removeCustomIcon.
         */
        ArrayList customIcons = CustomIconUtils.getLocalCustomIcons(IconPickerActivityOld.this);

        ImageAdapter(Context c) {
            this.context = c;
        }

        /**
         * Inverse of getItem. A built-in index maps to itself. A custom index is matched against
         * the file name after the last "/". With no match, position stays 0 and the result is n,
         * the first custom cell.
         */
        public int getItemPosition(int index) {
            if (index < SplashIDConstants.highiconMatrix.length) {
                return index;
            }
            int position = 0;
            for (int x = 0; x < this.customIcons.size(); x++) {
                if (((String) this.customIcons.get(x)).substring(((String) this.customIcons.get(x)).lastIndexOf("/") + 1).equals("" + index)) {
                    position = x;
                    break;
                }
            }
            return SplashIDConstants.highiconMatrix.length + position;
        }

        public void removeCustomIcon(String path) {
            this.customIcons.remove(path);
            notifyDataSetChanged();
        }

        /**
         * The path is appended before saving. If saveCustomIcon throws, a toast is shown and
         * notifyDataSetChanged is skipped. The boolean argument is whether the sync method equals
         * 1.
         */
        public void addCustomICon(String path) {
            this.customIcons.add(path);
            try {
                new CustomIconUtils().saveCustomIcon(IconPickerActivityOld.this, path, SplashIDSharedPreferences.getSyncMethod(IconPickerActivityOld.this) == 1);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(IconPickerActivityOld.this, "Not able to process the selected picture", 1).show();
            }
        }

        public int getCount() {
            // For example, 100 built-ins and 3 custom files give 103 cells.
            return SplashIDConstants.highiconMatrix.length + this.customIcons.size();
        }

        public Object getItem(int position) {
            if (position < SplashIDConstants.highiconMatrix.length) {
                return Integer.valueOf(position);
            }
            String imagePath = (String) this.customIcons.get(position - SplashIDConstants.highiconMatrix.length);
            // The file name must be numeric: a non-numeric name makes parseLong throw, and the
            // long is narrowed to int.
            return Integer.valueOf((int) Long.parseLong(new File(imagePath).getName()));
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Returns null for built-in positions, which the long-click handler uses to skip deletion.
         */
        public String getCustonIconFilePath(int position) {
            if (position >= SplashIDConstants.highiconMatrix.length) {
                return (String) this.customIcons.get(position - SplashIDConstants.highiconMatrix.length);
            }
            return null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call, 48dp square with 10px padding. Custom icons
            // load from their file URI, built-ins from their drawable resource.
            ImageView imageView = new ImageView(this.context);
            int size = (int) SplashIDUtils.dp2px(IconPickerActivityOld.this, 48);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            if (position >= SplashIDConstants.highiconMatrix.length) {
                String imagePath = (String) this.customIcons.get(position - SplashIDConstants.highiconMatrix.length);
                imageView.setImageURI(Uri.fromFile(new File(imagePath)));
            } else {
                imageView.setImageResource(SplashIDConstants.highiconMatrix[position]);
            }
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(10, 10, 10, 10);
            return imageView;
        }
    }
}
