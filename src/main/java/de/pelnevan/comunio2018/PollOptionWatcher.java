/*
 * Watches the text of one poll option row and grows the list so an empty row always follows the
 * last filled one. Each row's position is stored in its poll_news_option tag. When text appears in
 * the row whose position plus one equals the row count, a new row tagged with the current count is
 * appended with its own watcher and remove listener.
 */
package de.pelnevan.comunio2018;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.pelnevan.comunio2018.ActivityNews.AddNewsFragment;

class PollOptionWatcher implements TextWatcher {

	final AddNewsFragment addNews;
	private ViewGroup pollOptionView;

	public PollOptionWatcher(AddNewsFragment addNews, ViewGroup pollOptionView) {
		this.addNews = addNews;
		this.pollOptionView = pollOptionView;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// typing into the last option appends a new empty option row
		if ((s.length() > 0)
				&& (addNews.pollOptionsLayout.getChildCount() == (int) (Integer) pollOptionView
						.getTag(R.id.poll_news_option) + 1)) {
			ViewGroup pollLayout = (ViewGroup) View.inflate(addNews.getActivity(),
					R.layout.pollitemadd, null);
			// With rows 0 and 1, typing into row 1 adds row 2, while typing into row 0 adds
			// nothing.
			pollLayout.setTag(R.id.poll_news_option,
					addNews.pollOptionsLayout.getChildCount());
			addNews.pollOptionsLayout.addView(pollLayout);
			((EditText) pollLayout.findViewById(R.id.PollOption))
					.addTextChangedListener(new PollOptionWatcher(addNews,
							pollLayout));
			pollLayout.findViewById(R.id.PollRemoveOption).setOnClickListener(
					new PollRemoveListener(addNews, pollLayout));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
