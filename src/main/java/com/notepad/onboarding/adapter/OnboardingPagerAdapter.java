/*
 * Supplies a pager with three onboarding slides, each inflated from onboarding_slide and filled
 * with the picture and caption found at the same index of two parallel arrays. The pager calls
 * instantiateItem to build and attach a page and destroyItem to detach it. The page view itself
 * serves as the key object, so isViewFromObject only has to compare identity.
 */
package com.notepad.onboarding.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynotra.notepad.R;

/**
 * The onboarding slides of the sign-in disambiguation screen, one picture and caption each.
 */
public final class OnboardingPagerAdapter extends PagerAdapter {

	/**
	 * Entry i of IMAGES and entry i of CAPTIONS make one slide. getCount reads only IMAGES, so
	 * CAPTIONS must be at least as long or instantiateItem throws for the last positions.
	 */
	private static final int[] IMAGES = { R.drawable.onboarding_slide_1, R.drawable.onboarding_slide_2, R.drawable.onboarding_slide_3 };
	private static final int[] CAPTIONS = { R.string.onboarding_slide_1, R.string.onboarding_slide_2, R.string.onboarding_slide_3 };

	private final LayoutInflater inflater;

	public OnboardingPagerAdapter(final Context context) {
		super();
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return IMAGES.length;
	}

	@Override
	public final Object instantiateItem(final ViewGroup container, final int position) {
		// The view is inflated with attachToRoot false and then added by hand, so the returned
		// object is the page itself and not the container, which is what destroyItem and
		// isViewFromObject expect.
		final View page = this.inflater.inflate(R.layout.onboarding_slide, container, false);
		((ImageView) page.findViewById(R.id.onboarding_image)).setImageResource(IMAGES[position]);
		((TextView) page.findViewById(R.id.onboarding_text)).setText(CAPTIONS[position]);
		container.addView(page);
		return page;
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		container.removeView((View) object);
	}

	@Override
	public final boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}
}
