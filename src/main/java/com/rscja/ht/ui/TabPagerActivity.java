/*
 * Subclasses must follow this order: onSetup fills pages and titles, initPager builds the adapter
 * over those same lists, and initTabs adds one tab per title. tabListener keeps the pager on the
 * selected tab, and the page change listener keeps the selected tab on the shown page. Scan-key
 * events go to the shown page through shownPage.
 */
package com.rscja.ht.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.AppManager;
import com.rscja.ht.R;
import com.rscja.ht.adapter.TabPagerAdapter;
import com.rscja.ht.ui.keylayout.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tabbed screens: action-bar tabs over a ViewPager (R.id.pager). Subclasses fill
 * pages and titles in onSetup, then call initPager and initTabs after setContentView. The scan key
 * runs resetState of the page shown when pressed, and its releaseResources when let go.
 */
public class TabPagerActivity extends FragmentActivity {

	protected List<Fragment> pages = new ArrayList<Fragment>();
	protected List<String> titles = new ArrayList<String>();
	protected TabPagerAdapter adapter;
	protected ViewPager viewPager;
	protected ActionBar actionBar;
	protected ActionBar.TabListener tabListener;
	protected AppContext appContext;
	protected AppConfig keyUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		keyUtils = AppConfig.getInstance(getApplicationContext());
		AppManager.getInstance().addActivity(this);

		actionBar = getActionBar();
		// Subclasses that call finish on android.R.id.home rely on this up button being shown.
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (useTabNavigation()) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Adding the first tab selects it, so the null check covers a selection made
				// before initPager has set viewPager.
				if (viewPager != null) {
					viewPager.setCurrentItem(tab.getPosition());
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseFragment page = shownPage();
		// A repeat count of 0 means that holding the key runs resetState once, not on every
		// auto-repeat. Returning true stops the key from reaching super.
		if (page != null && AppConfig.isScanKey(keyCode) && event.getRepeatCount() == 0) {
			page.resetState();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		BaseFragment page = shownPage();
		// The key-up event has no repeat check, so releaseResources runs once per release, even
		// after a long hold.
		if (page != null && AppConfig.isScanKey(keyCode)) {
			page.releaseResources();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** The page shown, when it is a BaseFragment; else null. */
	private BaseFragment shownPage() {
		// The guard returns null when a key arrives before initPager runs, or when the pager index
		// is past the end of pages.
		if (viewPager == null || viewPager.getCurrentItem() >= pages.size()) {
			return null;
		}
		Fragment page = pages.get(viewPager.getCurrentItem());
		// Pages that are not a BaseFragment get no key handling, so the key falls through to the
		// default handling.
		return page instanceof BaseFragment ? (BaseFragment) page : null;
	}

	/** Fills pages and titles. */
	protected void onSetup() {
	}

	/** False keeps the action bar without tabs. */
	protected boolean useTabNavigation() {
		return true;
	}

	protected void initPager() {
		adapter = new TabPagerAdapter(getSupportFragmentManager(), pages, titles);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Setting the limit to the page count keeps every page alive; with three pages, none is
		// destroyed when the user switches between them.
		viewPager.setOffscreenPageLimit(pages.size());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Screens without tabs, such as NeedleActivity, skip this step because the
				// standard navigation mode has no item to select.
				if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
					actionBar.setSelectedNavigationItem(position);
				}
			}
		});
	}

	protected void initTabs() {
		for (String title : titles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(tabListener));
		}
	}

	/** Scrolls so the end of inner shows, after it is laid out. */
	public void scrollToBottom(final ScrollView scroll, final TextView inner) {
		new Handler().post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				// The Runnable is posted so that it runs after layout. For example, a 1200-pixel
				// inner view in an 800-pixel scroll view scrolls to 400, and a shorter inner view
				// scrolls to 0.
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}
}
