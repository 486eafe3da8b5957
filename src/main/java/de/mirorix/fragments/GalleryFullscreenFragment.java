/*
 * Shows one page of the full-screen gallery: an image and, when given, a caption that fades with
 * the pager's scrolling. newInstance stores url, caption and pager position as arguments, which
 * onCreate reads back. onActivityCreated registers the page with the GalleryPager host, prepares
 * the fade animations and starts the image load; onDestroy unregisters and cancels that load. Each
 * scroll state change from the pager reaches every registered page, and each page reacts only when
 * the change concerns its own position.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.activities.GalleryPager;
import de.mirorix.alpregio.Deuter.R;
import de.mirorix.utils.ImageLoaderManager;

public class GalleryFullscreenFragment extends Fragment implements
		GalleryPager.OnGalleryPageChangeListener {

	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static final String BUNDLE_IMAGEURL_KEY = "imageurl-key";
	private static final String BUNDLE_IMAGEDESC_KEY = "imagedesc-key";
	private static final String BUNDLE_POSITION_IN_PAGER_KEY = "positioninpager-key";

	private String mImageUrl;
	private String mImageDescription;
	/**
	 * Defaults to -1 when the argument is missing, a value no pager page has.
	 */
	private int mPositionInPager;

	private ImageView mImageView;
	private TextView mTextViewDescription;
	private Animation mAnimationFadeIn, mAnimationFadeOut;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Values go into the arguments bundle so the page can be rebuilt with the same content after
	 * re-creation.
	 */
	public static GalleryFullscreenFragment newInstance(String imageUrl,
			String description, int positionInPager) {
		GalleryFullscreenFragment f = new GalleryFullscreenFragment();

		Bundle args = new Bundle();
		args.putString(BUNDLE_IMAGEURL_KEY, imageUrl);
		args.putString(BUNDLE_IMAGEDESC_KEY, description);
		args.putInt(BUNDLE_POSITION_IN_PAGER_KEY, positionInPager);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mImageUrl = getArguments().getString(BUNDLE_IMAGEURL_KEY);
			mImageDescription = getArguments().getString(BUNDLE_IMAGEDESC_KEY);
			mPositionInPager = getArguments().getInt(
					BUNDLE_POSITION_IN_PAGER_KEY, -1);
		}
		mImageLoader = ImageLoaderManager.getImageLoaderInstance(getActivity());
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery_fullscreen_fragment,
				container, false);

		mImageView = (ImageView) v.findViewById(R.id.galleryImageViewFull);

		mTextViewDescription = (TextView) v
				.findViewById(R.id.galleryTextViewDescription);
		// Without a description the caption keeps the visibility given by the layout.
		if (mImageDescription != null) {
			mTextViewDescription.setVisibility(View.VISIBLE);
			mTextViewDescription.setText(mImageDescription);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registration needs the host to be GalleryPager; from here until onDestroy this page
		// receives every scroll state change.
		super.onActivityCreated(savedInstanceState);

		((GalleryPager) getActivity()).addGalleryOnPageChangeListener(this);

		mAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadein);
		// Fade-in makes the caption visible as it starts; fade-out keeps it visible while running
		// and sets it GONE at the end, so it takes no space afterwards.
		mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTextViewDescription.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mAnimationFadeOut = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadeout);
		mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTextViewDescription.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTextViewDescription.setVisibility(View.GONE);
			}
		});
		// The image load starts only here, once the image view exists; results are cached in
		// memory and on disc.
		mImageLoader.displayImage(mImageUrl, mImageView, mDisplayImageOptions);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed page hears no more scroll events.
		((GalleryPager) getActivity()).removeGalleryOnPageChangeListener(this);
		// Cancelling stops a pending load from reaching the view later, and the drawable reference
		// is dropped.
		if (mImageView != null) {
			mImageLoader.cancelDisplayTask(mImageView);
			mImageView.setImageDrawable(null);
		}
	}

	@Override
	public void onGalleryPageScrollStateChanged(int itemPosition, int state) {
		// Idle fades the caption in, dragging fades it out, settling leaves it alone;
		// clearAnimation stops a running fade first. Other pages, and pages without a caption,
		// hide it at once.
		if (itemPosition == mPositionInPager && mImageDescription != null) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				mTextViewDescription.clearAnimation();
				mTextViewDescription.startAnimation(mAnimationFadeIn);
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				mTextViewDescription.clearAnimation();
				mTextViewDescription.startAnimation(mAnimationFadeOut);
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			default:
				break;
			}
		} else {
			mTextViewDescription.setVisibility(View.GONE);
		}
	}
}
