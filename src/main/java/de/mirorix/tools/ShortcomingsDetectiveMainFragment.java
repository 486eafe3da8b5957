package de.mirorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.ImageAdapter;
import de.mirorix.alpregio.Deuter.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShortcomingsDetectiveMainFragment extends Fragment implements OnClickListener, OnItemClickListener {

	private String text;

	private EditText editText;
	private Button btnReportState;
	private RelativeLayout btnFotoalbum;
	private RelativeLayout btnTakePicture;
	private GridView gridView;
	private ImageAdapter adapter;

	private IShortcomingsDetectiveActionListener actionListener;

	private ArrayList<BitmapDrawable> elements;
	private ArrayList<String> uris;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shortcomings_detective_main,
				container, false);

		editText = (EditText) view
				.findViewById(R.id.shortcomings_detective_description);
		// Puts back text captured in onConfigurationChanged; on a first creation the field is
		// null.
		editText.setText(text);
		view.findViewById(R.id.focus_layout).requestFocus();

		btnTakePicture = (RelativeLayout) view
				.findViewById(R.id.shortcomings_detective_take_foto_button);
		btnTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionListener.onTakePictureRequest();
			}
		});

		btnFotoalbum = (RelativeLayout) view
				.findViewById(R.id.shortcomings_detective_fotoalbum_button);
		btnFotoalbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionListener.onOpenGalleryRequest();
			}
		});

		btnReportState = (Button) view
				.findViewById(R.id.shortcomings_detective_report_state_button);
		btnReportState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionListener.onSendReportRequest(editText.getText()
						.toString(), uris);
			}
		});

		gridView = (GridView) view.findViewById(R.id.shortcomings_gridview);
		// Fresh empty lists on every view creation; onActivityCreated then replaces the URI list
		// with the saved one, if any.
		elements = new ArrayList<BitmapDrawable>();
		uris = new ArrayList<String>();
		adapter = new ImageAdapter(getActivity(), elements);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity receives every button request, so a host that does not implement
			// the interface is rejected here with a readable message.
			actionListener = (IShortcomingsDetectiveActionListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IShortcomingsDetectiveActionListener");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the typed description so the next onCreateView can refill the field.
		text = editText.getText().toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only URI strings are stored; bitmaps are too large for the bundle and are decoded again
		// on restore.
		outState.putStringArrayList("uris", uris);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			uris = savedInstanceState.getStringArrayList("uris");
			// A missing key leaves uris null, so both fallbacks create an empty list to keep later
			// add and remove calls working.
			if (uris != null) {
				for (String s : uris) {
					Uri uri = Uri.parse(s);
					if (uri != null) {
						Bitmap myBitmap = readBitmap(uri);
						BitmapDrawable bd = new BitmapDrawable(getResources(),
								myBitmap);
						elements.add(bd);
					}
				}
				adapter.setElements(elements);
				adapter.notifyDataSetChanged();
			} else {
				uris = new ArrayList<String>();
			}
		} else {
			uris = new ArrayList<String>();
		}
		getView().findViewById(R.id.focus_layout).requestFocus();
	}

	@Override
	public void onClick(View v) {
		actionListener.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(getActivity(), GalleryPager.class);
		// The pager gets every stored URI plus the tapped position; this works because elements
		// and uris share indices.
		String[] forPager = new String[uris.size()];
		for (int j = 0; j < uris.size(); j++)
			forPager[j] = uris.get(j);
		i.putExtra("extra_items", forPager);
		i.putExtra("extra_index", position);
		startActivity(i);
	}

	public void addPictureFromFile(String uriString) {
		File f = new File(uriString);
		// Turns a plain filesystem path into a file URI for the decoder, while the raw path is
		// what addPicture stores.
		Uri uri = Uri.fromFile(f);
		if (uri != null) {
			Bitmap myBitmap = readBitmap(uri);
			addPicture(myBitmap, uriString);
		}
	}

	public void addPictureFromGallery(Uri imageUri) {
		// The stored string is the file path from the media store, not the content URI, so
		// restoring later does not depend on the gallery provider.
		String uriString = getRealPathFromURI(imageUri);
		Bitmap image = readBitmap(imageUri);

		// A positive orientation value rotates the decoded bitmap by that many degrees. For
		// example, 90 turns a sideways-stored photo upright.
		if (getOrientation(getActivity().getApplicationContext(), imageUri) > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(getOrientation(getActivity()
					.getApplicationContext(), imageUri));
			Bitmap rotateImage = Bitmap.createBitmap(image, 0, 0,
					image.getWidth(), image.getHeight(), matrix, true);
			addPicture(rotateImage, uriString);
		} else {
			addPicture(image, uriString);
		}
	}

	/**
	 * Removes the same index from both lists to keep grid positions and URIs aligned; an index
	 * outside either list throws.
	 */
	public void removePicture(int pos) {
		elements.remove(pos);
		uris.remove(pos);
		adapter.setElements(elements);
		adapter.notifyDataSetChanged();
		gridView.invalidate();
	}

	private static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		try {
			// Zero rows or several rows give -1, which the caller treats like 0 and leaves the
			// image unrotated.
			if (cursor.getCount() != 1) {
				return -1;
			}

			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private void addPicture(Bitmap picture, String uri) {
		BitmapDrawable drawable = new BitmapDrawable(getResources(), picture);

		elements.add(drawable);
		adapter.setElements(elements);
		adapter.notifyDataSetChanged();
		// The prefix lets onActivityCreated parse the saved string straight back into a file URI.
		uris.add("file://" + uri);
	}

	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(contentUri,
				proj, null, null, null);
		try {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			// Reads the DATA column of the first row, which holds the image's path on the device.
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	private Bitmap readBitmap(Uri selectedImage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size above 1 makes the decoder skip pixels, shrinking each side of the image
		// and keeping grid thumbnails small in memory.
		options.inSampleSize = 7;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getActivity().getContentResolver()
					.openAssetFileDescriptor(selectedImage, "r");
		} catch (FileNotFoundException e) {
			// A file that cannot be opened leaves the descriptor null, so nothing is decoded and
			// null is returned.
			e.printStackTrace();
		} finally {
			try {
				if (fileDescriptor != null) {
					// Decoding happens in the finally block, only when the descriptor was opened,
					// and the descriptor is closed right after.
					bm = BitmapFactory.decodeFileDescriptor(
							fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}

}
