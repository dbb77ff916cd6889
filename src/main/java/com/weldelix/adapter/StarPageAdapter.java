/*
 * Pager adapter that creates one StarPageFragment per entry in Astro.NAMES_ZH and uses that entry
 * as the page title.
 */
package com.weldelix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.weldelix.api.Astro;
import com.weldelix.view.StarPageFragment;

public class StarPageAdapter extends FragmentPagerAdapter {
	public String[] names = Astro.NAMES_ZH;

	public StarPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return (names != null) ? names.length : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Because getCount equals names.length, position is always below the length, so the modulo
		// returns it unchanged.
		return names[position % names.length];
	}

	@Override
	public Fragment getItem(int position) {
		return StarPageFragment.newInstance(position % names.length);
	}

}
