/*
 * Builds a column or row of buttons inside a LinearLayout and slides them in and out as a group.
 * If an item click listener is set, it shows one text button per supplied title. Otherwise it
 * shows a heading with the device's upcoming timers, followed by one button per control mode.
 * setContainer fills the container, and toggle then slides the hidden children in from outside the
 * container while hideButtons slides them back out. Before expanding, toggle compares the current
 * hash of the device's RuleList with the one saved by populate and rebuilds if they differ. Mode
 * and text button clicks notify their listener and then collapse the picker.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceFragment;
import com.braterix.remote.airconditioner.mainapp.core.RuleList;
import com.braterix.remote.airconditioner.mainapp.core.TriggerRule;
import com.braterix.remote.airconditioner.mainapp.timer.TimersSettingsActivity;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class DeviceModePicker {

  /**
   * Order of the mode buttons. populate adds them after any timer buttons, so OFF becomes the
   * container's last child and is the first to move.
   */
  private static final ControlMode[] modes = new ControlMode[] {
      ControlMode.COMFORT, ControlMode.TEMPERATURE, ControlMode.AWAY, ControlMode.MANUAL,
      ControlMode.OFF
  };
  private ModeListener modeListener;

  private Activity activity;
  private LinearLayout container;

  /**
   * Slide duration in milliseconds for each child. Each following child is staggered by a further
   * 20 ms.
   */
  private int animDuration = 200;
  /**
   * Hash of the RuleList last used by populate. It stays -1 in text-button mode, so toggle never
   * refreshes those buttons.
   */
  private int lastHashCode = -1;
  private boolean expanded = false;
  /**
   * Selects the horizontal side: true uses the negative container width as the off-screen offset.
   */
  private boolean fromLeft = false;
  /**
   * When true, children slide along Y by the container height instead of along X.
   */
  private boolean vertical = false;
  private String[] titles;
  private View headerView;

  private AdapterView.OnItemClickListener itemClickListener;
  private DeviceFragment fragment;
  private String deviceId;

  public DeviceModePicker(Activity activity, boolean fromLeft, boolean vertical, String deviceId,
      DeviceFragment fragment, View headerView, String[] titles) {
    this.titles = titles;
    this.activity = activity;
    this.fragment = fragment;
    this.headerView = headerView;
    this.fromLeft = fromLeft;
    this.vertical = vertical;
    this.deviceId = deviceId;
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  /**
   * Content is rebuilt only when a different container is passed. The click listener decides which
   * content is built, so set it before this call to get text buttons.
   */
  public void setContainer(LinearLayout container) {
    if (this.container != container) {
      this.container = container;

      if (itemClickListener == null) {
        RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(deviceId);
        populate(ruleList, ruleList.hashCode());
      } else {
        addTextButtons();
      }
    }
  }

  void addTextButtons() {
    container.removeAllViews();
    int position = 0;
    for (String title : titles) {
      addTextButton(title, position);
      position++;
    }
  }

  /**
   * Clears and refills the container and saves the hash for toggle's change check. Example: two
   * upcoming rules give one heading, two timer buttons and five mode buttons, for eight children.
   */
  void populate(RuleList ruleList, int hash) {
    container.removeAllViews();

    if (ruleList.getUpcomingRules().size() > 0) {
      addTitle(activity.getResources().getString(R.string.Dashboard_UpcomingTimers), 16);
      int index = 0;
      for (TriggerRule rule : ruleList.getUpcomingRules()) {
        addTimerButton(rule, index);
        index++;
      }
    }

    lastHashCode = hash;

    int index = 0;
    for (ControlMode modeToAdd : modes) {
      addModeButton(modeToAdd, index);
      index++;
    }
    container.invalidate();
  }

  /**
   * A tap opens the timer settings screen for this rule with request code 9, so the fragment
   * receives the result. The icon follows the rule's action mode; MANUAL or any other mode gets
   * resource 0, which leaves the image empty.
   */
  void addTimerButton(final TriggerRule rule, final int index) {
    View buttonView = addButton(rule.getShortName(), R.layout.main_device_detail_mode_button_timer,
        16);
    buttonView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent i = new Intent(fragment.getContext(), TimersSettingsActivity.class);
        i.putExtra("device_id", deviceId);
        i.putExtra("device_id", deviceId);
        i.putExtra("timer_id", rule.getTriggerId());
        TimersSettingsActivity.setBundle(i, deviceId);
        fragment.startActivityForResult(i, 9);
      }
    });
    ImageView imageView = (ImageView) buttonView.findViewById(R.id.mode_picker_item_timer_image);

    if (rule.getActionMode() == ControlMode.COMFORT) {
      imageView.setImageResource(R.drawable.icn_timer_comfort);
    } else if (rule.getActionMode() == ControlMode.TEMPERATURE) {
      imageView.setImageResource(R.drawable.icn_timer_temperature);
    } else if (rule.getActionMode() == ControlMode.AWAY) {
      imageView.setImageResource(R.drawable.icn_timer_away);
    } else if (rule.getActionMode() == ControlMode.OFF) {
      imageView.setImageResource(R.drawable.icn_timer_off);
    } else {
      imageView.setImageResource(0);
    }
  }

  /**
   * Inflates the layout with the title and adds it invisible, so toggle can move it off-screen
   * before showing it. The bottom margin is converted from dp to pixels and returned via the view
   * for the caller to wire up.
   */
  View addButton(String title, int layout, int marginDp) {
    View view;
    LayoutInflater vi =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view = vi.inflate(layout, null);

    ((TextView) view.findViewById(R.id.mode_picker_item_text)).setText(title);

    view.animate().setInterpolator(new AccelerateDecelerateInterpolator());

    view.setVisibility(View.INVISIBLE);
    // The view is inflated without a parent, so its LinearLayout params exist only after addView;
    // they are read and adjusted after this point.
    container.addView(view);
    //add margins from bottom
    LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) view.getLayoutParams();
    layoutParams.setMargins(0, 0, 0, AmbiUtils.dpToPx(activity, marginDp));
    view.setLayoutParams(layoutParams);

    return view;
  }

  /**
   * Same as addButton, but the heading gets no interpolator and no click handler.
   */
  void addTitle(String title, int marginDp) {
    View view;
    LayoutInflater vi =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view = vi.inflate(R.layout.main_device_detail_mode_button_title, null);

    ((TextView) view.findViewById(R.id.mode_picker_item_text)).setText(title);

    view.setVisibility(View.INVISIBLE);
    container.addView(view);
    //add margins from bottom
    LinearLayout.LayoutParams layoutParams =
        (LinearLayout.LayoutParams) view.getLayoutParams();
    layoutParams.setMargins(0, 0, 0, AmbiUtils.dpToPx(activity, marginDp));
    view.setLayoutParams(layoutParams);
  }

  /**
   * position is the index in titles, forwarded to itemClickListener with a null parent and id 0.
   * The colour strip is made transparent so only the text shows.
   */
  void addTextButton(String title, final int position) {
    final View view = addButton(title, R.layout.main_device_detail_mode_button, 1);

    View colorView = (View) view.findViewById(R.id.mode_picker_item_color);
    if (colorView != null) {
      colorView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
    }
    view.setBackgroundColor(activity.getResources().getColor(R.color.white_light));

    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (itemClickListener != null) {
          itemClickListener.onItemClick(null, view, position, 0);
        }
        // Passing the tapped view makes it wait 400 ms in hideButtons, so it leaves last.
        hideButtons(v);
      }
    });
  }

  /**
   * The title is the capitalized mode description, and a title equal to "off" in any case is fully
   * upper-cased. The colour strip takes the mode colour and is pinned to the right edge in
   * right-to-left layouts, otherwise to the left.
   */
  void addModeButton(final ControlMode mode, int index) {
    String capitalizedTitle = AmbiUtils.capitalize(mode.getDescription());

    //fix of only OFF name
    if (capitalizedTitle.equalsIgnoreCase("off")) {
      capitalizedTitle = capitalizedTitle.toUpperCase();
    }

    final View view = addButton(capitalizedTitle, R.layout.main_device_detail_mode_button, 1);

    view.setBackgroundColor(activity.getResources().getColor(R.color.white_light));
    View colorView = view.findViewById(R.id.mode_picker_item_color);
    if (colorView != null) colorView.setBackgroundColor(mode.getColor());
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) colorView.getLayoutParams();

    if (RtlUtil.isRtl(activity)) {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    } else {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }
    colorView.setLayoutParams(layoutParams);

    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (modeListener != null) modeListener.onModeSelected(mode);
        hideButtons(view);
      }
    });
  }

  public void setModeListener(ModeListener modeListener) {
    this.modeListener = modeListener;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Children are walked from last to first, and each is delayed 20 ms more than the one before.
   * The view passed as current instead waits 400 ms. Example: with three children and current
   * being the first, the delays are 0, 20 and 400. Children stay VISIBLE but end up translated
   * outside the container.
   */
  public void hideButtons(View current) {
    expanded = false;
    if (headerView != null) {
      headerView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
    }

    int count = 0;
    for (int i = 1; i <= container.getChildCount(); i++) {
      final View child = container.getChildAt(container.getChildCount() - i);
      // Any running slide is cancelled and its listener dropped before the slide-out starts.
      child.animate().cancel();
      child.animate().setListener(null);
      if (vertical) {
        child.animate().setStartDelay(child == current ? 400 : count).setDuration(animDuration).translationY(
            getSlideOffsetY(child));
      } else {
        child.animate().setStartDelay(child == current ? 400 : count).setDuration(animDuration).translationX(
            getSlideOffsetX(child));
      }
      count += 20;
    }
  }

  /**
   * Full container width, so a button rests just past the container's edge on the chosen side.
   */
  int getSlideOffsetX(View child) {
    if (fromLeft) {
      return -container.getWidth();
    } else {
      return container.getWidth();
    }
  }

  /**
   * The child argument is not used; the offset is always the container height, downward.
   */
  int getSlideOffsetY(View child) {
    return container.getHeight();
  }

  public void collapse() {
    hideButtons(null);
  }

  /**
   * Clearing expanded forces toggle down the expand path, whatever the previous state was.
   */
  public void reset() {
    expanded = false;
    toggle();
  }

  /**
   * When expanded this collapses. Otherwise it refreshes rule content only if populate ran before
   * and the hash changed, then slides every child back to its rest position with the same 20 ms
   * stagger as hideButtons.
   */
  public void toggle() {
    if (expanded) {
      collapse();
    } else {

      if (lastHashCode != -1) {
        RuleList ruleList = AmbiApplication.getInstance().getAppDataManager().getRemote(deviceId);
        int hash = ruleList.hashCode();

        if (hash != lastHashCode) {
          populate(ruleList, hash);
        }
      }

      expanded = true;
      if (headerView != null) {
        headerView.setBackgroundColor(activity.getResources().getColor(R.color.white_light));
      }

      int count = 0;
      for (int i = 1; i <= container.getChildCount(); i++) {
        final View child = container.getChildAt(container.getChildCount() - i);
        // Children shown before were left translated, so they can slide straight back.
        if (child.getVisibility() == View.VISIBLE) {
          animateToOrigin(child, count);
        } else {
          // Invisible, freshly built children first jump off-screen with a zero-length animation.
          // Only when that ends do they become visible and slide in, so they never flash at their
          // rest position. The delay is copied because count keeps changing before the listener
          // runs.
          final int delay = count;
          if (vertical) {
            child.animate()
                .setStartDelay(0)
                .setDuration(0)
                .translationY(getSlideOffsetY(child))
                .setListener(new Animator.AnimatorListener() {
                  @Override public void onAnimationStart(Animator animation) {

                  }

                  @Override public void onAnimationEnd(Animator animation) {
                    child.setVisibility(View.VISIBLE);
                    animateToOrigin(child, delay);
                  }

                  @Override public void onAnimationCancel(Animator animation) {

                  }

                  @Override public void onAnimationRepeat(Animator animation) {

                  }
                });
          } else {
            child.animate()
                .setStartDelay(0)
                .setDuration(0)
                .translationX(getSlideOffsetX(child))
                .setListener(new Animator.AnimatorListener() {
                  @Override public void onAnimationStart(Animator animation) {

                  }

                  @Override public void onAnimationEnd(Animator animation) {
                    child.setVisibility(View.VISIBLE);
                    animateToOrigin(child, delay);
                  }

                  @Override public void onAnimationCancel(Animator animation) {

                  }

                  @Override public void onAnimationRepeat(Animator animation) {

                  }
                });
          }
        }
        count += 20;
      }
    }
  }

  /**
   * The listener is cleared before cancel, so cancelling does not run the show listener that may
   * have called this method.
   */
  void animateToOrigin(View child, int count) {
    child.animate().setListener(null);
    child.animate().cancel();
    if (vertical) {
      child.animate().setStartDelay(count).setDuration(animDuration).translationY(0);
    } else {
      child.animate().setStartDelay(count).setDuration(animDuration).translationX(0);
    }
  }

  /**
   * Receives the ControlMode from a tapped mode button, before the picker collapses.
   */
  public interface ModeListener {
    void onModeSelected(ControlMode mode);
  }
}
