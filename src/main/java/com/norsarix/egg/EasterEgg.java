package com.norsarix.egg;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norsarix.util.Logger;

import java.util.concurrent.Callable;

/**
 * A hidden switch on a text view: the set number of taps within the time-out turns it on, the
 * same again turns it off. The state is saved under the key, and while it is on the symbol is
 * shown after the view's text.
 */
public final class EasterEgg {
	private final TextView view;
	private String symbol = "";
	private boolean enabled;
	private int tapCount = 1;
	private long timeoutMillis;
	private String key = "easterEgg";
	private Callable<?> onActivate;
	private Callable<?> onDeactivate;

	private int taps;
	private long firstTapTime;

	private EasterEgg(TextView view) {
		this.view = view;
	}

	public static EasterEgg attachTo(TextView view) {
		return new EasterEgg(view);
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTapCount(int tapCount) {
		this.tapCount = tapCount;
	}

	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/** The saved state is read back, so an egg that is on shows its symbol at once. */
	public void setKey(String key) {
		this.key = key;
		showSymbol(isActivated());
	}

	public void setOnActivate(Callable<?> onActivate) {
		this.onActivate = onActivate;
	}

	public void setOnDeactivate(Callable<?> onDeactivate) {
		this.onDeactivate = onDeactivate;
	}

	public boolean isActivated() {
		return preferences().getBoolean(key, false);
	}

	/**
	 * Counts a tap; a tap after the time-out starts a new count. The last tap of the count flips
	 * the state and calls the matching callback.
	 */
	public void registerTap() {
		if (!enabled) {
			return;
		}
		final long now = System.currentTimeMillis();
		if (taps == 0 || now - firstTapTime > timeoutMillis) {
			taps = 0;
			firstTapTime = now;
		}
		taps++;
		if (taps < tapCount) {
			return;
		}
		taps = 0;
		final boolean activated = !isActivated();
		preferences().edit().putBoolean(key, activated).apply();
		showSymbol(activated);
		try {
			final Callable<?> callback = activated ? onActivate : onDeactivate;
			if (callback != null) {
				callback.call();
			}
		} catch (Exception e) {
			Logger.errorWithException("EasterEgg", "Callback failed", e);
		}
	}

	private void showSymbol(boolean shown) {
		final String text = view.getText().toString();
		final String suffix = " " + symbol;
		if (shown && !text.endsWith(suffix)) {
			view.setText(text + suffix);
		} else if (!shown && text.endsWith(suffix)) {
			view.setText(text.substring(0, text.length() - suffix.length()));
		}
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(view.getContext());
	}
}
