/*
 * Builds a screen of tabs, each with a button in R.id.TabStrip and a hidden page in
 * R.id.TabContent. onCreate inflates the tab layout and then calls prepareTabs, which subclasses
 * override to call addTab for each tab. Fragments are only placed into their pages on the first
 * successful onLoadFinished, so they are created once the load's data exists. selectTab can run
 * before that; it records the index, and onLoadFinished applies it again after attaching.
 */
package de.pelnevan.comunio2018.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.pelnevan.comunio2018.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of tabs, one fragment each. prepareTabs adds them; their views are made once the
 * first load has finished, so they can show its data.
 */
public class TabActivityBase extends ActivityBase {
	/** View ids the tab fragments give their lists, one per tab. */
	public static final int firstTabContentId = 0x00100001;
	public static final int secondTabContentId = 0x00100002;
	public static final int thirdTabContentId = 0x00100003;

	/**
	 * These three lists are parallel: entry i of each belongs to tab i.
	 */
	protected List<Fragment> tabFragments = new ArrayList<Fragment>();
	private final List<View> tabPages = new ArrayList<View>();
	private final List<Button> tabButtons = new ArrayList<Button>();
	/**
	 * Set on the first successful load, so a later successful load does not add the fragments a
	 * second time.
	 */
	private boolean tabsAttached = false;
	private int selectedTab = 0;

	/**
	 * Hook for subclasses to add their tabs; onCreate ignores the return value.
	 */
	public boolean prepareTabs() {
		return true;
	}

	protected void onTabSelected(int tab) {
	}

	public void addTab(int titleRes, Fragment fragment) {
		addTab(titleRes, fragment, null);
	}

	public void addTab(int titleRes, Fragment fragment, Bundle args) {
		if (args != null) {
			fragment.setArguments(args);
		}
		// The index is taken before the add, so it equals the tab's position in all three lists,
		// and the click listener keeps it.
		final int index = tabFragments.size();
		tabFragments.add(fragment);
		Button button = new Button(this);
		button.setText(titleRes);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(index);
			}
		});
		((ViewGroup) findViewById(R.id.TabStrip)).addView(button,
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		tabButtons.add(button);
		FrameLayout page = new FrameLayout(this);
		// A generated id lets onLoadFinished use the page as the container for its fragment
		// transaction.
		page.setId(View.generateViewId());
		page.setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.TabContent)).addView(page);
		tabPages.add(page);
	}

	public void selectTab(int index) {
		selectedTab = index;
		// An index outside the tab range hides every page and enables every button; onTabSelected
		// is still called with it.
		for (int i = 0; i < tabPages.size(); i++) {
			tabPages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabButtons.get(i).setEnabled(i != index);
		}
		onTabSelected(index);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before prepareTabs, because addTab looks up R.id.TabStrip
		// and R.id.TabContent in it.
		View.inflate(this, R.layout.tabs, getContentFrame());
		prepareTabs();
	}

	@Override
	void onLoadFinished(boolean success) {
		// A failed load, a screen that is finishing, or tabs that are already attached all skip
		// the attach step.
		if (success && !tabsAttached && !isFinishing()) {
			tabsAttached = true;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < tabFragments.size(); i++) {
				transaction.add(tabPages.get(i).getId(), tabFragments.get(i));
			}
			// commitNow adds the fragments synchronously, so they exist before selectTab and
			// before the base class handles the load.
			transaction.commitNow();
			selectTab(selectedTab);
		}
		super.onLoadFinished(success);
	}
}
