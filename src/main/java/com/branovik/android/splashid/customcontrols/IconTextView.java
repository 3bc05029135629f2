package com.branovik.android.splashid.customcontrols;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovik.android.splashid.utils.SplashIDConstants;
import com.splashidandroid.R;

import java.io.File;

/**
 *
 * This Class creates a horizontal cell showing an icon next to a type title
 *
 */
class IconTextView extends LinearLayout {

    public static final int ID_ICON_VIEW = 1;
    public static final int ID_TEXT_VIEW = 2;
    public static final int ID_TEXT2_VIEW = 3;
    public static final int ID_TEXT3_VIEW = 4;

    private TextView typeTitle;
    private ImageView iconView;

    private String uid;

    private SQLiteDatabase db;

    /**
     * Constructor
     *
     * @param uid
     *            The unique ID stored for this cell
     * @param typeTitleText
     *            The text that should be displayed in the type title
     * @param iconId
     *            The ID of the icon that should be displayed; IDs from 1000
     *            on name custom icon files next to the database
     * @param db
     *            The database whose directory holds the custom icons
     */
    public IconTextView(Context context, String uid, String typeTitleText,
                        int iconId, SQLiteDatabase db) {

        /* Call constructor of superclass */
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mylayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the XML root's layout params are dropped and must be set
        // again below.
        mylayout = (LinearLayout) inflater.inflate(R.layout.item_image_text_3_line, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mylayout.setLayoutParams(params);

        iconView = (ImageView) mylayout.findViewById(R.id.iv_icon);

        // Set the new icon image
        if (iconId >= 1000) {
            String iconName = null;
            Bitmap bm;
            // Any failure, such as a database path without a parent or a directory that cannot be
            // listed, is only logged and leaves the icon unset.
            try {
                File f0 = new File(db.getPath());
                File f = f0.getParentFile();
                if (f.isDirectory()) {
                    String[] contents = f.list();
                    // The first listed name that contains the id followed by a dot, or equals the
                    // id, is used; id 1000 picks 1000.png.
                    for (int i = 0; i < contents.length; i++) {
                        if (contents[i].startsWith(iconId + ".")) {
                            iconName = contents[i];
                            break;
                        }
                        if (contents[i].equals(String.valueOf(iconId))) {
                            iconName = contents[i];
                            break;
                        }
                    }
                }
                if (iconName != null) {
                    bm = BitmapFactory.decodeFile(f.getPath() + "/"
                            + iconName);
                } else {
                    // When no file matches, the first built-in icon is shown.
                    bm = BitmapFactory.decodeResource(
                            context.getResources(),
                            SplashIDConstants.highiconMatrix[0]);
                }
                iconView.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (iconId < SplashIDConstants.highiconMatrix.length) {
            iconView.setImageResource(SplashIDConstants.highiconMatrix[iconId]);
        }

        TextView textView;
        textView = (TextView) mylayout.findViewById(R.id.tv_text1);
        textView.setText(typeTitleText);
        typeTitle = textView;
        this.db = db;

        // Set and store a unique ID for this
        this.uid = uid;

        // Add the views to the cell
        addView(mylayout);
    }

    public String getUID() {
        return this.uid;
    }

    /**
     *
     * Updates the data in the cell
     *
     * @param typeTitleText
     *
     */
    public void setDataAndTitle(String uid, String typeTitleText, int iconTypeId) {

        // Set the new title
        typeTitle.setText(typeTitleText);

        // Set the new icon image
        if (iconTypeId >= 1000) {
            try {
                File f = new File(db.getPath()).getParentFile();
                String[] contents = f.list();
                String iconName = null;
                for (int i = 0; i < contents.length && iconName == null; i++) {
                    if (contents[i].startsWith(iconTypeId + ".")
                            || contents[i].equals(String.valueOf(iconTypeId))) {
                        iconName = contents[i];
                    }
                }
                if (iconName != null) {
                    iconView.setImageBitmap(BitmapFactory.decodeFile(f.getPath() + "/" + iconName));
                } else {
                    iconView.setImageResource(SplashIDConstants.highiconMatrix[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (iconTypeId < 330) {
            iconView.setImageResource(SplashIDConstants.highiconMatrix[iconTypeId]);
        } else {
            iconView.setImageResource(android.R.drawable.ic_menu_help);
        }

        // Set the unique ID and store it
        this.uid = uid;

        // Redraw this view
        invalidate();
    }

    /**
     * Builds only the empty row; icon, title and uid stay unset, so getUID returns null.
     */
    public IconTextView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mylayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        mylayout = (LinearLayout) inflater.inflate(R.layout.item_image_text_3_line, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mylayout.setLayoutParams(params);
        addView(mylayout);

    }

    //  This is used to display an IconTextView in the export
    public IconTextView(Context context, String uid, String typeTitleText,
                        int iconId, SQLiteDatabase db, boolean dummyCanDelete) {

        // Call constructor of superclass
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mylayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Same icon lookup as the first constructor, but inflated from the export row layout.
        mylayout = (LinearLayout) inflater.inflate(R.layout.record_export_list_item, null);
        this.db = db;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mylayout.setLayoutParams(params);

        iconView = (ImageView) mylayout.findViewById(R.id.iv_icon);

        // Set the new icon image
        if (iconId >= 1000) {
            String iconName = null;
            Bitmap bm;
            try {
                File f0 = new File(db.getPath());
                File f = f0.getParentFile();
                if (f.isDirectory()) {
                    String[] contents = f.list();
                    for (int i = 0; i < contents.length; i++) {
                        if (contents[i].startsWith(iconId + ".")) {
                            iconName = contents[i];
                            break;
                        }
                        if (contents[i].equals(String.valueOf(iconId))) {
                            iconName = contents[i];
                            break;
                        }
                    }
                }
                if (iconName != null) {
                    bm = BitmapFactory.decodeFile(f.getPath() + "/"
                            + iconName);
                } else {
                    bm = BitmapFactory.decodeResource(
                            context.getResources(),
                            SplashIDConstants.highiconMatrix[0]);
                }
                iconView.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Built-in ids from 330 to 999 show the last icon, as in ExportRecordsAdapter.
            iconView.setImageResource(SplashIDConstants.highiconMatrix[Math.min(iconId, SplashIDConstants.highiconMatrix.length - 1)]);
        }
        
        TextView	textView;
        textView = (TextView) mylayout.findViewById(R.id.tv_text1);
        textView.setText(typeTitleText);
        
        typeTitle = textView;

        // Set and store a unique ID for this
        this.uid = uid;

        // Add the views to the cell
        addView(mylayout);
    }

}
