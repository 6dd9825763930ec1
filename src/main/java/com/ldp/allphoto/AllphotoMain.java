/*
 * Lets the user pick a picture. onCreate starts a background thread that walks external storage
 * through findPhotos, sorts the jpg and png files it finds newest first, and hands the list to the
 * UI thread. There it replaces mPhotos and tells PhotoAdapter to redraw the grid. A tap answers
 * the caller with the tapped file's absolute path.
 */
package com.ldp.allphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.veltera.seller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The album: the jpg and png pictures under external storage, newest first, in a grid. A tap
 * returns RESULT_OK with the picture's path under "imgpath"; back cancels.
 */
public class AllphotoMain extends Activity {
	/**
	 * Replaced whole, and only on the UI thread, once the scan ends. It is empty until then, so
	 * the grid starts blank.
	 */
	private ArrayList<File> mPhotos = new ArrayList<File>();
	private PhotoAdapter mAdapter = new PhotoAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allphoto_main);
		findViewById(R.id.return_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		GridView grid = (GridView)findViewById(R.id.photo_gridview);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent();
				// position indexes mPhotos directly, since the grid has no header rows.
				it.putExtra("imgpath", mPhotos.get(position).getAbsolutePath());
				setResult(RESULT_OK, it);
				finish();
			}
		});
		// the storage is walked off the main thread; the grid fills when it is done
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<File> photos = new ArrayList<File>();
				findPhotos(Environment.getExternalStorageDirectory(), photos);
				Collections.sort(photos, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						// The arguments are swapped so newer times come first. Comparing a file
						// from time 100 with one from time 200 gives Long.compare(200, 100) = 1,
						// so the file from time 200 is listed first.
						return Long.compare(b.lastModified(), a.lastModified());
					}
				});
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The worker builds its own list and this line swaps it in, so the adapter
						// never reads a list that is still being filled.
						mPhotos = photos;
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private static void findPhotos(File dir, ArrayList<File> out) {
		// listFiles gives null for an unreadable directory or an I/O error, which ends that branch
		// quietly.
		File[] files = dir.listFiles();
		if(files==null)
			return;
		for(File f : files){
			// Lower-casing lets ".JPG" and ".Png" match too. Only the name's ending is checked,
			// not the file's contents.
			String name = f.getName().toLowerCase();
			if(f.isDirectory())
				findPhotos(f, out);
			else if(name.endsWith(".jpg")||name.endsWith(".png"))
				out.add(f);
		}
	}

	class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView = getLayoutInflater().inflate(R.layout.item_gridview_show_allphotos, parent, false);
			ImageView iv = (ImageView)convertView.findViewById(R.id.photo_img_view);
			// Picasso decodes each file scaled and center-cropped to 200 by 200 pixels, so a large
			// photo is not loaded at full size into a cell.
			Picasso.with(AllphotoMain.this).load(mPhotos.get(position)).resize(200, 200).centerCrop().into(iv);
			return convertView;
		}
	}
}
