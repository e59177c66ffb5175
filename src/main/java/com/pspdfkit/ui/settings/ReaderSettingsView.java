/*
 * Presents a card of selectable items for page transition (per page or continuous), page layout
 * (single, double, auto), scroll direction and theme, plus a keep-screen-awake switch, and reports
 * user choices to a single OnModeChangedListener. The constructor inflates the layout and wires
 * each item's click to an apply method. The public setters go through the same apply methods with
 * notification turned off, so state pushed in from outside is shown without being echoed back.
 * Each apply method stores the value, refreshes its group's activated state, and notifies only
 * when the value actually changed. It then re-applies the rule that locks the page layout group in
 * continuous mode.
 */
package com.pspdfkit.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pspdfkit.ColorResources;
import com.pspdfkit.DrawableResources;
import com.pspdfkit.IdResources;
import com.pspdfkit.LayoutResources;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.ScrollDirection;
import com.pspdfkit.configuration.page.ScrollMode;
import com.pspdfkit.configuration.settings.ViewModeOption;
import com.pspdfkit.configuration.theming.Theme;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.TintDrawables;
import com.pspdfkit.ui.LocalizedSwitch;
import com.pspdfkit.utils.PdfLog;

import java.util.EnumSet;

/** Reader settings view for page layout, scroll direction and theme. */
public class ReaderSettingsView extends CardView {

  /** Listener called when reader settings mode has changed. */
  public interface OnModeChangedListener {

    /**
     * Called when page layout has changed.
     *
     * @param layout New page layout.
     */
    void OnPageLayoutChange(PageLayoutMode layout);

    /**
     * Called when screen timeout has changed.
     *
     * @param mode New screen timeout.
     */
    void OnScreenTimeoutChange(long mode);

    /**
     * Called when scroll direction has changed.
     *
     * @param scroll New scroll direction.
     */
    void OnScrollDirectionChange(ScrollDirection scroll);

    /**
     * Called when page transition has changed.
     *
     * @param mode New page transition.
     */
    void OnScrollModeChange(ScrollMode mode);

    /**
     * Called when theme has changed.
     *
     * @param theme New theme.
     */
    void OnThemeChange(Theme theme);
  }

  /**
   * Single receiver of change events; while it is null every notification is skipped.
   */
  private OnModeChangedListener listener;

  /**
   * Null until the first applyScrollMode call, so that first call counts as a change for any
   * value; the three mode fields below behave the same way.
   */
  private ScrollMode scrollMode;

  /**
   * Kept even while continuous mode shows auto instead, so leaving continuous restores this
   * choice.
   */
  private PageLayoutMode pageLayoutMode;

  private ScrollDirection scrollDirection;

  private Theme theme;

  /**
   * Picker items are assigned from the inflated layout in initViews and are null before that runs.
   */
  private SettingsModePickerItem perPageItem;

  private SettingsModePickerItem continuousItem;

  private SettingsModePickerItem singlePageItem;

  private SettingsModePickerItem doublePageItem;

  private SettingsModePickerItem autoPageLayoutItem;

  private SettingsModePickerItem horizontalItem;
  private SettingsModePickerItem verticalItem;

  private SettingsModePickerItem defaultThemeItem;
  private SettingsModePickerItem nightThemeItem;

  /**
   * The screen timeout row is shown or hidden by both setScreenTimeoutMode and setItemsVisibility,
   * and the later call wins.
   */
  private View screenTimeoutDivider;
  private LinearLayout screenTimeoutContainer;
  private LocalizedSwitch screenTimeoutSwitch;
  /**
   * Last value given to setScreenTimeoutMode. 0 maps to the switch off, Long.MAX_VALUE to on, and
   * any other value hides the row. Toggling the switch does not change this field.
   */
  private long screenTimeout = 0;

  /**
   * The click handlers pass triggerListener as true, so a user click reaches the listener whenever
   * it changes the value.
   */
  private void onPageLayoutClicked(PageLayoutMode mode, View v) {
    applyPageLayoutMode(mode, true);
  }

  private void onScreenTimeoutChanged(CompoundButton buttonView, boolean isChecked) {
    if (listener != null) {
      // A checked switch is reported as Long.MAX_VALUE and an unchecked one as 0; the stored
      // screenTimeout is left as it was.
      listener.OnScreenTimeoutChange(isChecked ? Long.MAX_VALUE : 0);
    }
  }

  private void onScrollModeClicked(ScrollMode mode, View v) {
    applyScrollMode(mode, true);
  }

  private void onScrollDirectionClicked(ScrollDirection direction, View v) {
    applyScrollDirection(direction, true);
  }

  private void onThemeClicked(Theme theme, View v) {
    applyTheme(theme, true);
  }

  /**
   * Each listener captures the theme of the item it is attached to, so one handler method serves
   * both theme items.
   */
  private View.OnClickListener createThemeClickListener(final Theme theme) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onThemeClicked(theme, v);
      }
    };
  }

  private void applyTheme(Theme theme, boolean triggerListener) {
    // Enum values compare by identity, so clicking the theme that is already active notifies no
    // one.
    if (this.theme != theme) {
      this.theme = theme;
      updateThemeSelection();
      if (triggerListener && listener != null) {
        listener.OnThemeChange(theme);
      }
    }
    // Runs even when the theme did not change, keeping the page layout group locked while the
    // transition is continuous.
    disablePageLayoutItemsIfContinuous();
  }

  /**
   * Returns a StateListDrawable for the specific theme with the active color if selected
   * or inactive color if not.
   *
   * @param theme - the theme icon to return
   * @return StateListDrawable, if theme is to be handled, null otherwise.
   */
  private StateListDrawable createThemeIcon(Theme theme) {
    // Stays null for any theme other than DEFAULT and NIGHT, and the caller sets that null as the
    // image.
    StateListDrawable drawable = null;
    int colorActive = ContextCompat.getColor(getContext(), ColorResources.ICON_ACTIVE);
    int colorInactive = ContextCompat.getColor(getContext(), ColorResources.ICON_INACTIVE);

    switch (theme) {
      case DEFAULT: {
        drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. The activated entry must
        // therefore come before the empty state set, which matches every state and acts as the
        // fallback.
        drawable.addState(new int[] {android.R.attr.state_activated},
            TintDrawables.tint(getContext(), colorActive, Color.WHITE));
        drawable.addState(new int[] {},
            TintDrawables.tint(getContext(), colorInactive, Color.WHITE));
        break;
      }
      // Same two entries as DEFAULT, with Color.BLACK instead of Color.WHITE as the second tint
      // color.
      case NIGHT: {
        drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_activated},
            TintDrawables.tint(getContext(), colorActive, Color.BLACK));
        drawable.addState(new int[] {},
            TintDrawables.tint(getContext(), colorInactive, Color.BLACK));
        break;
      }
      default: {
        PdfLog.e("PSPDFKit.SettingsModePicker", "Theme %s mode not handled", theme);
      }
    }

    return drawable;
  }

  /**
   * At most one of the two items is activated; both are off while theme is null.
   */
  private void updateThemeSelection() {
    defaultThemeItem.setActivated(theme == Theme.DEFAULT);
    nightThemeItem.setActivated(theme == Theme.NIGHT);
  }

  /**
   * Must run before any apply or set method, since all of them touch the fields assigned here;
   * inflating with attach set to true makes the layout a child of this card.
   */
  private void initViews() {
    // Inflate views.
    LayoutInflater.from(getContext()).inflate(LayoutResources.READER_SETTINGS, this, true);

    // Map controls.
    perPageItem = findViewById(IdResources.PER_PAGE_ITEM);
    continuousItem = findViewById(IdResources.CONTINUOUS_ITEM);
    singlePageItem = findViewById(IdResources.SINGLE_PAGE_ITEM);
    doublePageItem = findViewById(IdResources.DOUBLE_PAGE_ITEM);
    autoPageLayoutItem = findViewById(IdResources.AUTO_PAGE_LAYOUT_ITEM);
    horizontalItem = findViewById(IdResources.HORIZONTAL_ITEM);
    verticalItem = findViewById(IdResources.VERTICAL_ITEM);
    defaultThemeItem = findViewById(IdResources.DEFAULT_THEME_ITEM);
    nightThemeItem = findViewById(IdResources.NIGHT_THEME_ITEM);
    screenTimeoutDivider = findViewById(IdResources.SCREEN_TIMEOUT_DIVIDER);
    screenTimeoutContainer = findViewById(IdResources.SCREEN_TIMEOUT_CONTAINER);
    screenTimeoutSwitch = findViewById(IdResources.SCREEN_TIMEOUT_SWITCH);

    // Set up listeners.
    perPageItem.setOnClickListener(createScrollModeClickListener(ScrollMode.PER_PAGE));
    continuousItem.setOnClickListener(createScrollModeClickListener(ScrollMode.CONTINUOUS));
    singlePageItem.setOnClickListener(createPageLayoutClickListener(PageLayoutMode.SINGLE));
    doublePageItem.setOnClickListener(createPageLayoutClickListener(PageLayoutMode.DOUBLE));
    autoPageLayoutItem.setOnClickListener(createPageLayoutClickListener(PageLayoutMode.AUTO));
    horizontalItem.setOnClickListener(
        createScrollDirectionClickListener(ScrollDirection.HORIZONTAL));
    verticalItem.setOnClickListener(createScrollDirectionClickListener(ScrollDirection.VERTICAL));
    defaultThemeItem.setOnClickListener(createThemeClickListener(Theme.DEFAULT));
    nightThemeItem.setOnClickListener(createThemeClickListener(Theme.NIGHT));

    // Apply tint to theme icons.
    if (defaultThemeItem.getIcon() != null) {
      StateListDrawable icon;
      icon = createThemeIcon(Theme.DEFAULT);
      defaultThemeItem.getIcon().setImageDrawable(icon);
    }
    if (nightThemeItem.getIcon() != null) {
      StateListDrawable icon;
      icon = createThemeIcon(Theme.NIGHT);
      nightThemeItem.getIcon().setImageDrawable(icon);
    }
    // Attached last. setScreenTimeoutMode later detaches and reattaches it around programmatic
    // setChecked calls.
    screenTimeoutSwitch.setOnCheckedChangeListener(getOnScreenTimeoutChangeListener());
  }

  private CompoundButton.OnCheckedChangeListener getOnScreenTimeoutChangeListener() {
    return new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onScreenTimeoutChanged(buttonView, isChecked);
      }
    };
  }

  private void applyPageLayoutMode(PageLayoutMode mode, boolean triggerListener) {
    if (pageLayoutMode != mode) {
      pageLayoutMode = mode;
      updatePageLayoutSelection();
      if (triggerListener && listener != null) {
        listener.OnPageLayoutChange(mode);
      }
    }
    // Example: while scrollMode is CONTINUOUS, applying DOUBLE stores it and activates and enables
    // the double item. This call then turns double off, marks auto activated and disables all
    // three items. The stored DOUBLE reappears once the transition becomes PER_PAGE.
    disablePageLayoutItemsIfContinuous();
  }

  private View.OnClickListener createPageLayoutClickListener(final PageLayoutMode mode) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onPageLayoutClicked(mode, v);
      }
    };
  }

  /**
   * Example: moving from CONTINUOUS to PER_PAGE updates the two transition items and notifies if
   * triggerListener is set. It then takes the branch below, which unlocks the layout group.
   */
  private void applyScrollMode(ScrollMode mode, boolean triggerListener) {
    if (scrollMode != mode) {
      scrollMode = mode;
      updateScrollModeSelection();
      if (triggerListener && listener != null) {
        listener.OnScrollModeChange(scrollMode);
      }
    }

    // Disable single, double and auto page layout if continuous.
    if (!disablePageLayoutItemsIfContinuous()) {
      // Reached only when not continuous. It re-enables items disabled by an earlier continuous
      // state and restores their activated state from pageLayoutMode.
      updatePageLayoutSelection();
    }
  }

  private View.OnClickListener createScrollModeClickListener(final ScrollMode mode) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onScrollModeClicked(mode, v);
      }
    };
  }

  // Returns true if the page layout items were disabled, otherwise false.
  private boolean disablePageLayoutItemsIfContinuous() {
    // In continuous mode the layout group shows auto as activated and ignores clicks, while
    // pageLayoutMode itself is untouched. applyPageLayoutMode depends on this step to re-lock
    // items that updatePageLayoutSelection just enabled.
    if (scrollMode == ScrollMode.CONTINUOUS) {
      singlePageItem.setActivated(false);
      doublePageItem.setActivated(false);
      autoPageLayoutItem.setActivated(true);

      singlePageItem.setEnabled(false);
      doublePageItem.setEnabled(false);
      autoPageLayoutItem.setEnabled(false);
      return true;
    }
    return false;
  }

  private void applyScrollDirection(ScrollDirection direction, boolean triggerListener) {
    if (scrollDirection != direction) {
      scrollDirection = direction;
      // The continuous item's icon follows the scroll direction, switching between the horizontal
      // and vertical scroll drawables.
      if (direction == ScrollDirection.HORIZONTAL) {
        continuousItem
            .setIcon(ContextCompat.getDrawable(getContext(), DrawableResources.HORIZONTAL_SCROLL_ICON));
      } else {
        continuousItem
            .setIcon(ContextCompat.getDrawable(getContext(), DrawableResources.VERTICAL_SCROLL_ICON));
      }
      updateScrollDirectionSelection();
      if (triggerListener && listener != null) {
        listener.OnScrollDirectionChange(direction);
      }
    }
    disablePageLayoutItemsIfContinuous();
  }

  private View.OnClickListener createScrollDirectionClickListener(
      final ScrollDirection direction) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onScrollDirectionClicked(direction, v);
      }
    };
  }

  /**
   * Activates at most one of the three items, and none while pageLayoutMode is null.
   */
  private void updatePageLayoutSelection() {
    singlePageItem.setActivated(pageLayoutMode == PageLayoutMode.SINGLE);
    doublePageItem.setActivated(pageLayoutMode == PageLayoutMode.DOUBLE);
    autoPageLayoutItem.setActivated(pageLayoutMode == PageLayoutMode.AUTO);

    // Ensure the item is enabled in case it was disabled in disablePageLayoutItemsIfContinuous
    // earlier.
    singlePageItem.setEnabled(true);
    doublePageItem.setEnabled(true);
    autoPageLayoutItem.setEnabled(true);
  }

  private void updateScrollDirectionSelection() {
    horizontalItem.setActivated(scrollDirection == ScrollDirection.HORIZONTAL);
    verticalItem.setActivated(scrollDirection == ScrollDirection.VERTICAL);
  }

  private void updateScrollModeSelection() {
    perPageItem.setActivated(scrollMode == ScrollMode.PER_PAGE);
    continuousItem.setActivated(scrollMode == ScrollMode.CONTINUOUS);
  }

  /**
   * Constructs a new reader settings view.
   *
   * @param context The theme context to use for the view.
   */
  public ReaderSettingsView(Context context) {
    super(context);
    // Runs right after the card is constructed, so every item field is set before any public
    // setter can be called.
    initViews();
  }

  /**
   * Defines the visibility of the view settings' items.
   *
   * @param options {@link EnumSet} to specify which settings are visible.
   */
  public void setItemsVisibility(final EnumSet<ViewModeOption> options) {
    // Handle PageTransition option.
    if (options.contains(ViewModeOption.PAGE_TRANSITION)) {
      // Each option switches a title, its items and a divider between VISIBLE and GONE; GONE also
      // frees the space they took.
      findViewById(IdResources.PAGE_TRANSITION_TITLE).setVisibility(View.VISIBLE);
      findViewById(IdResources.PAGE_TRANSITION_ITEMS).setVisibility(View.VISIBLE);
      findViewById(IdResources.PAGE_TRANSITION_DIVIDER).setVisibility(View.VISIBLE);
    } else {
      findViewById(IdResources.PAGE_TRANSITION_TITLE).setVisibility(View.GONE);
      findViewById(IdResources.PAGE_TRANSITION_ITEMS).setVisibility(View.GONE);
      findViewById(IdResources.PAGE_TRANSITION_DIVIDER).setVisibility(View.GONE);
    }

    // Handle PageLayout option.
    if (options.contains(ViewModeOption.PAGE_LAYOUT)) {
      findViewById(IdResources.PAGE_LAYOUT_TITLE).setVisibility(View.VISIBLE);
      findViewById(IdResources.PAGE_LAYOUT_ITEMS).setVisibility(View.VISIBLE);
      if (options.contains(ViewModeOption.PAGE_TRANSITION)) {
        // The page transition divider stays visible only when both PAGE_TRANSITION and PAGE_LAYOUT
        // are requested, because the else branch below hides it whenever PAGE_LAYOUT is missing.
        findViewById(IdResources.PAGE_TRANSITION_DIVIDER).setVisibility(View.VISIBLE);
      }
    } else {
      findViewById(IdResources.PAGE_LAYOUT_TITLE).setVisibility(View.GONE);
      findViewById(IdResources.PAGE_LAYOUT_ITEMS).setVisibility(View.GONE);
      findViewById(IdResources.PAGE_TRANSITION_DIVIDER).setVisibility(View.GONE);
    }

    // Handle ScrollDirection option.
    if (options.contains(ViewModeOption.SCROLL_DIRECTION)) {
      findViewById(IdResources.SCROLL_DIRECTION_TITLE).setVisibility(View.VISIBLE);
      findViewById(IdResources.SCROLL_DIRECTION_ITEMS).setVisibility(View.VISIBLE);
      findViewById(IdResources.SCROLL_DIRECTION_DIVIDER).setVisibility(View.VISIBLE);
    } else {
      findViewById(IdResources.SCROLL_DIRECTION_TITLE).setVisibility(View.GONE);
      findViewById(IdResources.SCROLL_DIRECTION_ITEMS).setVisibility(View.GONE);
      findViewById(IdResources.SCROLL_DIRECTION_DIVIDER).setVisibility(View.GONE);
    }

    // Handle Theme option.
    if (options.contains(ViewModeOption.THEME)) {
      findViewById(IdResources.THEME_TITLE).setVisibility(View.VISIBLE);
      findViewById(IdResources.THEME_ITEMS).setVisibility(View.VISIBLE);
      findViewById(IdResources.THEME_DIVIDER).setVisibility(View.VISIBLE);
    } else {
      findViewById(IdResources.THEME_TITLE).setVisibility(View.GONE);
      findViewById(IdResources.THEME_ITEMS).setVisibility(View.GONE);
      findViewById(IdResources.THEME_DIVIDER).setVisibility(View.GONE);
    }

    // Handle Screen Timeout option.
    if (options.contains(ViewModeOption.SCREEN_AWAKE)
        && (screenTimeout == 0 || screenTimeout == Long.MAX_VALUE)) {
      // Needs both SCREEN_AWAKE and a stored timeout of 0 or Long.MAX_VALUE. For example, a stored
      // timeout of 30000 keeps the row hidden even when SCREEN_AWAKE is requested.
      screenTimeoutContainer.setVisibility(View.VISIBLE);
      screenTimeoutDivider.setVisibility(View.VISIBLE);
    } else {
      screenTimeoutContainer.setVisibility(View.GONE);
      screenTimeoutDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Sets a listener that receives update events.
   *
   * @param listener The listener to set.
   */
  public void setOnModeChangedListener(OnModeChangedListener listener) {
    // Replaces any earlier listener; passing null stops all notifications.
    this.listener = listener;
  }

  /**
   * Sets the active page layout.
   *
   * @param layout The page layout to set.
   */
  public void setPageLayoutMode(PageLayoutMode layout) {
    Preconditions.checkNotNull(layout, "layout");
    // Passes false so the new value is shown without being reported back to the listener.
    applyPageLayoutMode(layout, false);
  }

  /**
   * Sets the active screen timeout.
   *
   * @param screenTimeout The screen timeout to be set.
   */
  public void setScreenTimeoutMode(long screenTimeout) {
    this.screenTimeout = screenTimeout;
    if (screenTimeout == 0) {
      screenTimeoutDivider.setVisibility(View.VISIBLE);
      screenTimeoutContainer.setVisibility(View.VISIBLE);
      // The listener is detached around setChecked so this programmatic change does not reach
      // onScreenTimeoutChanged and report the value back.
      screenTimeoutSwitch.setOnCheckedChangeListener(null);
      screenTimeoutSwitch.setChecked(false);
      screenTimeoutSwitch.setOnCheckedChangeListener(getOnScreenTimeoutChangeListener());
    } else {
      if (screenTimeout == Long.MAX_VALUE) {
        screenTimeoutDivider.setVisibility(View.VISIBLE);
        screenTimeoutContainer.setVisibility(View.VISIBLE);
        screenTimeoutSwitch.setOnCheckedChangeListener(null);
        screenTimeoutSwitch.setChecked(true);
        screenTimeoutSwitch.setOnCheckedChangeListener(getOnScreenTimeoutChangeListener());
      } else {
        // Any other timeout hides the row. The switch is left without a listener, so it reports
        // nothing until a later call with 0 or Long.MAX_VALUE reattaches one.
        screenTimeoutDivider.setVisibility(View.GONE);
        screenTimeoutContainer.setVisibility(View.GONE);
        screenTimeoutSwitch.setOnCheckedChangeListener(null);
      }
    }
  }

  /**
   * Sets the active scroll direction.
   *
   * @param scroll The scroll direction to set.
   */
  public void setScrollMode(ScrollDirection scroll) {
    Preconditions.checkNotNull(scroll, "scroll");
    // Applies a scroll direction without notifying, which also picks the continuous item's icon.
    applyScrollDirection(scroll, false);
  }

  /**
   * Sets the active theme.
   *
   * @param theme The theme to set.
   */
  public void setThemeMode(Theme theme) {
    Preconditions.checkNotNull(theme, "theme");
    // Shown without notifying; the page layout lock is re-applied afterwards.
    applyTheme(theme, false);
  }

  /**
   * Sets the active page transition.
   *
   * @param mode The page transition to set.
   */
  public void setTransitionMode(ScrollMode mode) {
    Preconditions.checkNotNull(mode, "transition");
    // Changing the transition here also locks or unlocks the page layout group, again without
    // notifying.
    applyScrollMode(mode, false);
  }
}
