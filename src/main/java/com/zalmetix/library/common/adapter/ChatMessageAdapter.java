/*
 * Feeds a chat list view from a caller-supplied list of ChatElement objects and gives each
 * distinct member a color from a fixed palette. The constructor and addElement both run
 * assignColor, which records the member's color and appends the element's emoticon-rendered text
 * to messageTexts, so messageTexts stays index-aligned with elements. getView picks one of three
 * row styles: join or leave rows built by buildMessage from the subclass's format strings, bold
 * system rows, and normal rows that reuse the prebuilt text by position. It hides the sender label
 * when the previous row came from the same sender.
 */
package com.zalmetix.library.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.library.R;
import com.zalmetix.library.common.ui.EmoticonSpanner;
import com.zalmetix.library.view.LabeledTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class ChatMessageAdapter extends BaseAdapter {

	// Seventeen colors handed out in order; the eighteenth distinct member wraps back to the first
	// entry.
	private static final int[] colorPalette = new int[] { 0xFF2C6DAC, 0xFF2EB62E, 0xFFC43131, 0xFFFF0000, 0xFFFF6A00, 0xFFFFD800, 0xFFB6FF00, 0xFF4CFF00, 0xFF00FF21, 0xFF00FF90, 0xFF00FFFF, 0xFF0094FF, 0xFF0026FF, 0xFF4800FF, 0xFFB200FF, 0xFFFF00DC, 0xFFFF006E };

	// Maps a member name to its palette color; each name gets a color once and keeps it.
	private ConcurrentHashMap<String, Integer> memberColors = new ConcurrentHashMap<String, Integer>();

	private List<ChatElement> elements;
	// Holds one emoticon-rendered Spannable per element, at the same index as in elements; entries
	// must only be appended through assignColor or the two lists drift apart.
	private List<Spannable> messageTexts;
	// Next palette slot to hand out; reset to 0 when it reaches the palette length.
	int colorIndex = 0;

	public abstract String getMessageFormat();

	public abstract String getJoinFormat();

	public ChatMessageAdapter(Context context, List<ChatElement> elements) {
		this.elements = elements;
		messageTexts = Collections.synchronizedList(new ArrayList<Spannable>());
		for (ChatElement element : this.elements) {
			assignColor(context, element);
		}
	}

	// Formats the member name into the join or message format and colors the name; leave messages
	// use the message format. The colored range assumes the name sits at the start of the
	// formatted text, or at its end under an Arabic default locale. The member must already have a
	// color from assignColor.
	private Spannable buildMessage(ChatElement element, Context context) {
		int start;
		int end;
		String chatMessageFormat = "";
		if (element.isJoinMessage()) {
			chatMessageFormat = getJoinFormat();
		} else {
			chatMessageFormat = getMessageFormat();
		}

		String member = element.getMember();
		String text = String.format(chatMessageFormat, member);
		Spannable span = Spannable.Factory.getInstance().newSpannable(text);
		if (Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
			start = span.length() - member.length();
			end = span.length();
			span.setSpan(new ForegroundColorSpan(memberColors.get(member)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			start = 0;
			end = member.length();
			span.setSpan(new ForegroundColorSpan(memberColors.get(member)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	private void assignColor(Context context, ChatElement element) {
		if (!memberColors.containsKey(element.getMember())) {
			// Wraps before indexing, so with 17 colors an index of 17 becomes 0 rather than
			// reading past the array.
			if (colorPalette.length == colorIndex) {
				colorIndex = 0;
			}
			memberColors.put(element.getMember(), colorPalette[colorIndex]);
			colorIndex++;
		}
		// Runs for every element, repeat sender or not, so messageTexts keeps exactly one entry
		// per element.
		messageTexts.add(EmoticonSpanner.buildEmoticonText(context, element.getText()));
	}

	// Appends to the caller's list too, since elements is the same list object passed to the
	// constructor; the caller still has to call notifyDataSetChanged.
	public void addElement(Context context, ChatElement element) {
		elements.add(element);
		assignColor(context, element);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= this.elements.size() || position < 0) {
			return null;
		}
		return this.elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message, null);

		LabeledTextView tv = (LabeledTextView) layout.findViewById(R.id.message);
		TextView member = tv.getLabel();
		View divider = layout.findViewById(R.id.divider);
		divider.setVisibility(View.GONE);

		ChatElement element = (ChatElement) getItem(position);
		if (element == null) {
			layout.setVisibility(View.GONE);
			return layout;
		}
		layout.setVisibility(View.VISIBLE);

		// At position 0 getItem(-1) returns null, so the first row counts as a new sender and
		// shows its label.
		ChatElement previous = (ChatElement) getItem(position - 1);
		boolean sameSender = false;
		if (previous == null) {
			sameSender = false;
		} else if ((previous.isSystemMessage() && element.isSystemMessage()) || (!previous.isSystemMessage() && !element.isSystemMessage() && previous.getMember().equals(element.getMember()))) {
			sameSender = true;
		}
		if (sameSender) {
			// INVISIBLE keeps the label's space so grouped rows stay aligned, while the divider is
			// removed entirely.
			member.setVisibility(View.INVISIBLE);
			divider.setVisibility(View.GONE);
		} else {
			member.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}

		if (element.isJoinMessage() || element.isLeaveMessage()) {
			member.setText("");
			Spannable spannable = buildMessage(element, parent.getContext());
			tv.setText(spannable);
			tv.setTextTypeface(null, Typeface.NORMAL);
		} else if (element.isSystemMessage()) {
			member.setText("");
			tv.setText(element.getText());
			tv.setTextTypeface(null, Typeface.BOLD);
		} else {
			member.setText(element.getMember());
			member.setTextColor(memberColors.get(element.getMember()));
			// Uses the text prebuilt in assignColor at the same position rather than rendering
			// emoticons again on each bind.
			Spannable spannable = messageTexts.get(position);
			tv.setText(spannable);
			tv.setTextTypeface(null, Typeface.NORMAL);
		}
		tv.setSingleLine(false);

		return layout;
	};
}
