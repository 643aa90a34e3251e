/*
 * Creates tooltip cards, each a text plus a dismiss button, wraps them in ArrowTooltip and keeps
 * them in a per-manager map keyed by tag. A card is shown in its ToolTipLayout only if its tag has
 * not been dismissed. Dismissing a tag clears it from the layouts of every live manager, adds it
 * to the shared seen list and saves that list to SharedPreferences as one string. addTooltip must
 * register a tag before showTooltip can find it.
 */
package com.braterix.remote.airconditioner.mainapp.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.prefs.PrefsCommitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every instance joins the static list, and is removed once its activity is finishing or
 * destroyed. The seen tags and tip resources are shared by all instances.
 */
public class TooltipManager {
    private static final String SP_HINTS_SEEN_KEY = "SP_HINTS_SEEN";

    static ArrayList<TooltipManager> instances = new ArrayList<>();

    /**
     * Keyed by the full tag passed to addTooltip; adding the same tag again replaces the earlier
     * entry.
     */
    Map<String, Entry2> tooltips = new HashMap<>();

    /**
     * Replaced by a LinkedList in loadSeenTags when saved tags exist. It can hold duplicates,
     * since dismiss adds tags without checking.
     */
    static List<String> seenTags = new ArrayList<>();


    static String[] tooltipTexts;

    /**
     * Null until the first constructor runs; it also acts as the flag that loads seen tags and the
     * two string arrays only once.
     */
    static List<String> tooltipTags;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PrefsCommitter prefsCommitter;
    int backgroundColor;
    int buttonColor;

    /**
     * Prunes finished activities from the shared list before registering this instance, then reads
     * the preferences helpers and the two hint colors.
     */
    public TooltipManager(Context context) {
        this.context = context;
        removeDeadInstances();
        instances.add(this);
        Log.e("ambitip", String.valueOf(instances.size()));

        AmbiApplication ambiApplication = AmbiApplication.getInstance();
        prefs = ambiApplication.getPrefs();
        prefsEditor = ambiApplication.getPrefsEditor();
        prefsCommitter = ambiApplication.getPrefsHelper();

        buttonColor = context.getResources().getColor(R.color.hint_btn);
        backgroundColor = context.getResources().getColor(R.color.hint_background);

        if(tooltipTags==null) {
            loadSeenTags();
            tooltipTags = Arrays.asList(context.getResources().getStringArray(R.array.insights_old_tooltips_tags));
            tooltipTexts = context.getResources().getStringArray(R.array.insights_old_tooltips_text);
        }

    }

    // Seen tags are stored as a single "|"-separated string.
    void loadSeenTags() {
        if (!prefs.contains(SP_HINTS_SEEN_KEY)) return;
        String seenTagsRaw = prefs.getString(SP_HINTS_SEEN_KEY, "");
        // split takes a regex, so the pipe is escaped; "a|b" becomes [a, b].
        String[] seenTagsArray = seenTagsRaw.split("\\|");
        seenTags = new LinkedList<String>(Arrays.asList(seenTagsArray));
        Log.e("ambitip", "load: " + seenTags.toString());
    }

    /**
     * Joins the tags with a trailing pipe and then strips it, so [x, y] is saved as "x|y". Nothing
     * is written when the joined text has one character or none, so an empty list leaves the
     * stored value unchanged.
     */
    void saveSeenTags() {
        String s = "";
        for (String tag : seenTags) {
            s += tag + "|";
        }
        if (s.length() > "|".length()) {
            s = s.substring(0, s.length() - "|".length());
            prefsEditor.putString(SP_HINTS_SEEN_KEY, s);
            Log.e("ambitip", "save: " + s);
            prefsCommitter.commitEditor(prefsEditor, false);
        }
    }

    float getDensity() {
        return AmbiUtils.getDensity(context);
    }

    /**
     * Only Activity contexts are removed, when finishing, or when destroyed on API 17 and later;
     * managers built with other contexts stay in the list. Removal goes through the iterator so
     * the loop can keep going.
     */
    private static void removeDeadInstances() {
        Iterator<TooltipManager> it = instances.iterator();
        while (it.hasNext()) {
            Context c = it.next().context;
            if (c instanceof Activity && (((Activity) c).isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) c).isDestroyed()))) {
                it.remove();
            }
        }
    }

    /**
     * Builds a vertical card of the tip text above a button, on the background color. The button
     * passes the full tag to dismiss. dp values are converted by AmbiUtils: 10dp at the sides and
     * 17dp above and below.
     */
    View createTooltipView(final String tag, String text) {
        int paddingBottom = AmbiUtils.dpToPx(context, 17);
        int padding10dp = AmbiUtils.dpToPx(context, 10);

        AutoResizeTextView insightsTipText = new AutoResizeTextView(context);
        insightsTipText.setMaxLines(8);
        insightsTipText.setText(text);
        insightsTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ambi_text_sensor));
        insightsTipText.setLineSpacing(0f, 1.5f);
        insightsTipText.setTextColor(Color.WHITE);
        insightsTipText.setGravity(Gravity.CENTER);
        insightsTipText.setPadding(padding10dp, 0, padding10dp, paddingBottom);

        Button insightsTipGotIt = new Button(context);
        insightsTipGotIt.setTag("button");

        // Vertical padding is the 10dp pixel value divided by three with integer division, so 30
        // px gives 10 px; horizontal padding is five times the 10dp value.
        insightsTipGotIt.setPadding(5 * padding10dp, padding10dp / 3, 5 * padding10dp, padding10dp / 3);
        insightsTipGotIt.setText(context.getResources().getText(R.string.Insights_GotItButtonTitle));
        insightsTipGotIt.setTextColor(Color.WHITE);
        insightsTipGotIt.setAllCaps(false);

        insightsTipGotIt.setBackgroundResource(R.drawable.button_hint_okay);

        insightsTipGotIt.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        insightsTipGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(tag);
            }
        });

        LinearLayout view = new LinearLayout(context);
        view.setPadding(padding10dp, paddingBottom, padding10dp, paddingBottom);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(insightsTipText);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(backgroundColor);
        view.addView(insightsTipGotIt);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * The arrow takes the card's background color and is 30 px, or zero-sized when hasArrow is
     * false, so no triangle shows. The new entry starts with shown false.
     */
    public TooltipManager addTooltip(ToolTipLayout layout, View anchor, String tag, int gravity, boolean hasArrow, String text) {
        String rawTag = tag.split("\\@")[0];
        View contentView = createTooltipView(tag, text);
        ArrowTooltip arrowTooltip = new ArrowTooltip.Builder(context).setAnchor(anchor).setGravity(gravity).setColor(backgroundColor).setArrowSize(hasArrow ? 30 : 0).setContent(contentView).build();

        // Content and arrow get the same elevation, 8 times the density, so both render at one
        // depth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            arrowTooltip.getContent().setElevation(8 * getDensity());
            arrowTooltip.getArrow().setElevation(8 * getDensity());
        }

        Entry2 e = new Entry2();
        e.layout = layout;
        e.tooltip = arrowTooltip;
        e.shown = false;
        tooltips.put(tag, e);

        return this;
    }

    /**
     * Without ignoreSeen, returns null for tags never added or already dismissed. With ignoreSeen,
     * both checks are skipped, so the tag must already have been added. The entry is marked shown
     * before its layout displays it.
     */
    public Entry2 showTooltip(String tag, boolean ignoreSeen) {
        if (!ignoreSeen && (!tooltips.containsKey(tag) || seenTags.contains(tag)))
            return null;
        Entry2 e = tooltips.get(tag);
        e.shown = true;
        tooltips.put(tag, e);
        e.layout.show(e.tooltip, false);
        return e;
    }

    /**
     * Calls removeAllViews on the layout registered for the tag; tags this manager never added are
     * ignored.
     */
    public void clearContent(String tag) {
        if (tooltips.containsKey(tag))
            tooltips.get(tag).layout.removeAllViews();
    }

    /**
     * Prunes dead managers first so only live screens are touched, then clears the tag from every
     * remaining manager, so a tag added in several managers disappears from all of them. The tag
     * is then recorded as seen and the whole list is saved, so later showTooltip calls without
     * ignoreSeen return null for it.
     */
    void dismiss(String tag) {
        Log.e("ambitip", "ondismiss: " + tag);
        removeDeadInstances();
        for(TooltipManager manager : instances) {
            manager.clearContent(tag);
        }
        seenTags.add(tag);
        saveSeenTags();
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its manager. shown is set false
     * by addTooltip and true by showTooltip; dismiss does not reset it.
     */
    public class Entry2 {
        public ArrowTooltip tooltip;
        public ToolTipLayout layout;
        public boolean shown;
    }
}
