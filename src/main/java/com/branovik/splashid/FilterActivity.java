/*
 * Shows an expandable filter list that FilterAdapter builds from the category and type names
 * passed in the launching intent. Child taps go to FilterChildClickListener, which receives this
 * activity.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.splashidandroid.R;

public class FilterActivity extends Activity {
	
	ExpandableListView expandableList = null;
	FilterAdapter adapter = null;
	String category = null;
	String type = null;
	String categoryUid = null;
	String typeUid = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_filter);
        // The launching intent must carry extras because getExtras is dereferenced directly; keys
        // that are absent leave their fields null.
        Bundle extras = getIntent().getExtras();
        category = extras.getString("category");
        categoryUid = extras.getString("categoryuid");
        type = extras.getString("type");
        typeUid = extras.getString("typeuid");

        expandableList = (ExpandableListView)findViewById(R.id.elv_filter);
        adapter = new FilterAdapter(this, category, type);
        // Data is loaded before setAdapter so the list has its groups when it is first drawn.
        adapter.loadData();
        expandableList.setAdapter(adapter);
        expandableList.setOnChildClickListener(new FilterChildClickListener(this));
        
    }

}
