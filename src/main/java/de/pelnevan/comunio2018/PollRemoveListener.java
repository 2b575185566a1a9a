/*
 * Handles the remove button of one poll option row while keeping each row's poll_news_option tag
 * equal to its position, which PollOptionWatcher relies on.
 */
package de.pelnevan.comunio2018;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import de.pelnevan.comunio2018.ActivityNews.AddNewsFragment;

class PollRemoveListener implements OnClickListener {

	final AddNewsFragment addNews;
	private ViewGroup pollOptionView;

	public PollRemoveListener(AddNewsFragment addNews, ViewGroup pollOptionView) {
		this.addNews = addNews;
		this.pollOptionView = pollOptionView;
	}

	@Override
	public void onClick(View v) {
		// A lone row is cleared rather than removed, so the list never empties.
		if (addNews.pollOptionsLayout.getChildCount() == 1) {
			((EditText) addNews.pollOptionsLayout.getChildAt(0).findViewById(
					R.id.PollOption)).setText("");
			return;
		}
		// The last row is only cleared, so an empty row stays at the end.
		if (((int) (Integer) pollOptionView.getTag(R.id.poll_news_option) + 1) == addNews.pollOptionsLayout
				.getChildCount()) {
			((EditText) pollOptionView.findViewById(R.id.PollOption))
					.setText("");
			return;
		}
		// remove this option row and renumber the remaining ones
		for (int j = 0; j < addNews.pollOptionsLayout.getChildCount(); j++) {
			ViewGroup current = ((ViewGroup) addNews.pollOptionsLayout
					.getChildAt(j));
			if (current == pollOptionView) {
				addNews.pollOptionsLayout.removeViewAt(j);
				// Stepping back after a removal keeps the next row from being skipped. For
				// example, with rows 0, 1, 2 and 3, removing row 1 leaves the rest tagged 0, 1 and
				// 2.
				j--;
			} else {
				current.setTag(R.id.poll_news_option, j);
			}
		}
	}

}
