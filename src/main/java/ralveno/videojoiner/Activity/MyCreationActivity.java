/*
 * Lists the .mp4 and .3gp files of VideoMerge on external storage and opens a tapped one in
 * ShareActivity. The names array is read once in onCreate and serves as both the adapter's data
 * and the lookup for clicks, so list positions match array indexes.
 */
package ralveno.videojoiner.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

import ralveno.videojoiner.R;

/**
 * Lists the saved videos of VideoMerge/ by file name, newest first (the names are creation times);
 * a tap opens one in ShareActivity.
 */
public class MyCreationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private File dir;
	private String[] names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creation);

		dir = new File(Environment.getExternalStorageDirectory(), "VideoMerge");
		names = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File folder, String name) {
				return name.endsWith(".mp4") || name.endsWith(".3gp");
			}
		});
		// File.list returns null when the folder is missing or unreadable; an empty array lets the
		// list show its empty view instead of failing.
		if (names == null) {
			names = new String[0];
		}
		// The order is by string, so millisecond names of equal length sort numerically:
		// "3000.3gp" comes before "2000.mp4".
		Arrays.sort(names, Collections.reverseOrder());

		ListView list = findViewById(R.id.lvVideos);
		list.setEmptyView(findViewById(R.id.tvEmpty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, ShareActivity.class).putExtra("strSavedVideo",
				new File(dir, names[position]).getPath()));
	}
}
