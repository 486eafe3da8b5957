/*
 * Shows the images of the currently opened tour or POI as a grid of thumbnails and opens a
 * full-screen pager when one is tapped. Image lists reach the adapter through onNewDetailedData,
 * either pushed by the host or pulled from the host DetailsTabActivity in onResume when the image
 * count differs. Cell size is fixed after the grid's first usable layout, when a layout listener
 * derives column count and square cell height from the grid width. A tap hands the pager parallel
 * arrays of ids and captions plus the tapped index as intent extras.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.objects.Images.Image;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Source;
import de.mirorix.utils.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements IDetailsFragment {

	/**
	 * Created in onCreate, not onCreateView, so the loaded images survive view re-creation.
	 */
	private ImageAdapter mAdapter;

	private int mImageThumbSize;
	private int mImageThumbSpacing;

	public static GalleryFragment newInstance() {
		return new GalleryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pixel sizes read once; they drive both the column calculation and the size requested for
		// each remote thumbnail.
		mImageThumbSize = getResources()
				.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		mAdapter = new ImageAdapter(getActivity());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_fragment, container, false);

		final GridView mGridView = (GridView) v
				.findViewById(R.id.galleryGridView);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Gallery Pager starten
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(getActivity(), GalleryPager.class);
				// Both arrays come from the adapter's list in the same order, so index pos points
				// to the tapped image in each.
				intent.putExtra("extra_items", mAdapter.getImageIds());
				intent.putExtra("extra_descs", mAdapter.getImageDescriptions());
				intent.putExtra("extra_index", pos);
				startActivity(intent);
			}
		});

		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Column count stays 0 until a width fits at least one cell, so the layout
						// is computed only once. Example: width 720, thumb 100, spacing 20 gives
						// 720 / 120 = 6 columns, and 720 / 6 - 20 = 100 as cell height, equal to
						// the column width, so cells are square.
						if (mAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math.floor(mGridView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							if (numColumns > 0) {
								final int columnWidth = (mGridView.getWidth() / numColumns)
										- mImageThumbSpacing;
								mAdapter.setNumColumns(numColumns);
								mAdapter.setItemHeight(columnWidth);
							}
						}
					}
				});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast needs the host to be DetailsTabActivity. Only the sizes are compared, so a new
		// list with the same number of images is not reloaded here.
		DetailsTabActivity activity = (DetailsTabActivity) getActivity();
		if (activity.getCurrentObjectData() != null
				&& activity.getCurrentObjectData().getImages() != null
				&& activity.getCurrentObjectData().getImages().getImage()
						.size() != mAdapter.getCount()) {
			onNewDetailedData(activity.getCurrentObjectData());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
		// A null at any level leaves the adapter's current images in place.
		if (newDetailed != null) {
			Images images = newDetailed.getImages();
			if (images != null) {
				ArrayList<Image> image = images.getImage();
				if (image != null) {
					mAdapter.setImages(image);
				}
			}
		}
	}

	/**
	 * Holds a private copy of the image list. The column count only marks whether the layout was
	 * computed; the item height decides the cell layout params handed to every view.
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private List<Image> mImages;
		private ImageLoader mImageLoader;
		private DisplayImageOptions mDisplayImageOptions;

		public ImageAdapter(Context context) {
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			mImages = new ArrayList<Images.Image>();
			mImageLoader = ImageLoaderManager.getImageLoaderInstance(context);
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory().cacheOnDisc()
					.showStubImage(R.drawable.poidefault)
					.showImageForEmptyUri(R.drawable.poidefault).build();
		}

		/**
		 * Clearing and refilling its own list means later changes to the caller's list do not
		 * reach the adapter.
		 */
		public void setImages(List<Image> images) {
			mImages.clear();
			mImages.addAll(images);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {

			Image img = mImages.get(position);

			// Now handle the main image view
			ImageView imageView;
			// Only new views get center-crop scaling and the current params; recycled views keep
			// what they had.
			if (convertView == null) { // if it's not recycled, instantiate and
										// initialize
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else { // Otherwise re-use the converted view
				imageView = (ImageView) convertView;
			}

			// A recycled view may still carry params from before setItemHeight ran. Initially the
			// params height is MATCH_PARENT (-1) while mItemHeight is 0, so views get reassigned
			// until the real height is set.
			if (imageView.getLayoutParams().height != mItemHeight) {
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			if (img.getId() != null && img.getId().startsWith("file:///")) {
				mImageLoader.displayImage(img.getId(), imageView,
						mDisplayImageOptions);
			} else {

				mImageLoader
						.displayImage(
								String.format(
										"http://img.cdn.example/img/%d/%d/%s/%s/t",
										(int) (mImageThumbSize * 1.3f),
										(int) (mImageThumbSize * 1.3f), "",
										img.getId()), imageView,
								mDisplayImageOptions);

			}

			return imageView;
		}

		/**
		 * A repeated height is ignored to avoid a redraw; otherwise a fresh params object with the
		 * new height replaces the old one and all cells are rebound.
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}

		public String[] getImageIds() {
			String[] ids = new String[mImages.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = mImages.get(i).getId();
			}
			return ids;
		}

		/**
		 * Builds captions as title plus "(source, author)". Example: title "Summit", source "S",
		 * author "A" gives "Summit (S, A)"; no title and only an author gives "(A)"; no meta
		 * leaves just the title, which may be null.
		 */
		public String[] getImageDescriptions() {
			String[] descs = new String[mImages.size()];
			for (int i = 0; i < descs.length; i++) {
				descs[i] = mImages.get(i).getTitle();

				Meta meta = mImages.get(i).getMeta();
				String sourceString = new String();
				if (meta != null) {
					Source source = meta.getSource();
					if (source != null) {
						String name = source.getName();
						if (name != null) {
							sourceString = sourceString.concat(name);
						}
					}
				}
				if (meta != null && meta.getAuthor() != null) {
					// The comma is added only when a source name already precedes the author.
					sourceString = sourceString
							.concat(sourceString.length() == 0 ? meta
									.getAuthor() : ", ".concat(meta.getAuthor()));
				}

				if (sourceString.length() > 0) {
					sourceString = "(" + sourceString + ")";
					if (descs[i] != null) {
						descs[i] = descs[i].concat(" " + sourceString);
					} else {
						descs[i] = sourceString;
					}
				}
			}
			return descs;
		}
	}
}
