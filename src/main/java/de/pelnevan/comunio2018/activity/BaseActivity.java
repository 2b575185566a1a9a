package de.pelnevan.comunio2018.activity;

import android.os.Bundle;
import android.view.View;

import de.pelnevan.comunio2018.R;

/**
 * A screen whose content is one scrolling list, R.id.ScrollContentWrapper.
 */
public class BaseActivity extends ActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the content frame from the base screen already exists to
		// inflate into.
		View.inflate(this, R.layout.defaultview, getContentFrame());
	}
}
