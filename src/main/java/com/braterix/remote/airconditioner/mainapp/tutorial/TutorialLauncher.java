/*
 * Builds a list of tutorial page descriptions and turns it into an Intent that starts
 * NewTutorialActivity. PageListBuilder hands out pages to be configured through chained setters,
 * and build wraps its list in a launcher. createIntent then serializes every page with
 * NewTutorialActivity.getBundle. TutorialPage converts itself to and from a Bundle with matching
 * keys, which is how pages pass through the intent, the activity state and the fragment state.
 */
package com.braterix.remote.airconditioner.mainapp.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.braterix.remote.airconditioner.AmbiApplication;

import java.util.ArrayList;
import java.util.List;

public class TutorialLauncher {
    /**
     * Held by reference, so pages added to the builder after build still appear in intents created
     * later.
     */
    List<TutorialPage> pages;

    public TutorialLauncher(List<TutorialPage> pages) {
        this.pages = pages;

    }

    public Intent createIntent(Context from) {
        Intent intent = new Intent(from, NewTutorialActivity.class);
        intent.putExtras(NewTutorialActivity.getBundle(pages));
        return intent;
    }

    public static class PageListBuilder {

        private List<TutorialPage> pages = new ArrayList<>();

        /**
         * The new page is already in the list; it is returned so callers can configure it in place
         * with chained setters.
         */
        public TutorialPage addPage() {
            pages.add(new TutorialPage(PageListBuilder.this));
            return pages.get(pages.size() - 1);
        }

        /**
         * The launcher shares this builder's list rather than copying it.
         */
        public TutorialLauncher build() {
            return new TutorialLauncher(pages);
        }
    }

    public static class TutorialPage {
        private String mainText;
        private String subText;
        private String title;
        private boolean button;
        private boolean logo = false;
        /**
         * Kept in step with color by setColor. It is not serialized, so fromBundle recomputes it
         * through setColor.
         */
        private String hexColor = "#000000";
        private int color;
        private int extraIcon;
        /**
         * Rule verbs used to place the extra icon. setExtraIcon appends to this list instead of
         * replacing it.
         */
        private ArrayList<Integer> extraIconLayout = new ArrayList<>();
        private ArrayList<Integer> bottomIcons = new ArrayList<>();
        private ArrayList<Integer> topIcons = new ArrayList<>();

        /**
         * The builder that created the page; pages made by fromBundle have none.
         */
        private PageListBuilder owner;
        /**
         * Chooses the fragment and layout: 0 is the icon page, 2, 3 and 4 select specific action
         * layouts, and other values fall back to the plain action layout.
         */
        private int format = 0;
        private int imageId = 0;
        private boolean forGeolocation = false;
        private boolean showSkip = true;

        private TutorialPage(PageListBuilder builder) {
            owner = builder;
        }

        /**
         * Rebuilds a page from a toBundle result. Missing keys fall back to the field defaults for
         * format, image, geolocation and skip, to false for logo and button, to 0 for color and
         * the extra icon, and to null for the texts. The icon lists take whatever the bundle
         * holds.
         */
        public static TutorialPage fromBundle(Bundle args) {
            TutorialPage tmpPage = new TutorialPage(null);
            tmpPage.setLogo(args.getBoolean("logo", false));
            tmpPage.setTitle(args.getString("title"))
                    .setMainText(args.getString("main_text"))
                    .setSubText(args.getString("sub_text"));
            tmpPage.setTopIcons(args.getIntegerArrayList("icons_top"));
            tmpPage.setBottomIcons(args.getIntegerArrayList("icons_bottom"));
            tmpPage.setButton(args.getBoolean("btn"))
                    .setColor(args.getInt("color"))
                    .setExtraIcon(args.getInt("extra_ic"), args.getIntegerArrayList("ic_layout"))
                    .setFormat(args.getInt("format", 0))
                    .setImageId(args.getInt("image_id", 0))
                    .setForGeolocation(args.getBoolean("for_geolocation", false))
                    .setShowSkip(args.getBoolean("show_skip", true));
            return tmpPage;
        }

        /**
         * Writes each serialized field under the keys fromBundle reads; owner and hexColor are
         * left out.
         */
        public Bundle toBundle() {
            Bundle args = new Bundle();
            args.putBoolean("logo", hasLogo());
            args.putString("main_text", getMainText());
            args.putString("sub_text", getSubText());
            args.putString("title", getTitle());
            args.putInt("color", getColor());
            args.putIntegerArrayList("icons_top", getTopIcons());
            args.putIntegerArrayList("icons_bottom", getBottomIcons());
            args.putInt("extra_ic", getExtraIcon());
            args.putIntegerArrayList("ic_layout", getExtraIconLayout());
            args.putBoolean("btn", button);
            args.putInt("format", getFormat());
            args.putInt("image_id", getImageId());
            args.putBoolean("for_geolocation", isForGeolocation());
            args.putBoolean("show_skip", isShowSkip());
            return args;
        }

        public TutorialPage setFormat(int format) {
            this.format = format;
            return this;
        }

        public int getFormat() {
            return format;
        }

        public TutorialPage setImageId(int imageId) {
            this.imageId = imageId;
            return this;
        }

        public int getImageId() {
            return imageId;
        }

        public TutorialPage setForGeolocation(boolean geolocation) {
            forGeolocation = geolocation;
            return this;
        }

        public boolean isForGeolocation() {
            return forGeolocation;
        }

        /**
         * Whether a yes/no page offers its "no" button, which skips the request.
         */
        public TutorialPage setShowSkip(boolean showSkip) {
            this.showSkip = showSkip;
            return this;
        }

        public boolean isShowSkip() {
            return showSkip;
        }

        public String getMainText() {
            return mainText;
        }

        /**
         * Appends layout to any rules already stored, so calling this twice keeps both sets.
         */
        public TutorialPage setExtraIcon(int extraIcon, List<Integer> layout) {
            this.extraIcon = extraIcon;
            extraIconLayout.addAll(layout);
            return this;
        }

        public int getExtraIcon() {
            return extraIcon;
        }

        public ArrayList<Integer> getExtraIconLayout() {
            return extraIconLayout;
        }

        public TutorialPage setMainText(String mainText) {
            this.mainText = mainText;
            return this;
        }

        /**
         * Resolves the string resource once, at call time, through the AmbiApplication instance.
         */
        public TutorialPage setMainText(int mainTextId) {
            return setMainText(AmbiApplication.getInstance().getString(mainTextId));
        }

        public TutorialPage setButton(boolean button) {
            this.button = button;
            return this;
        }

        public boolean hasButton() {
            return button;
        }

        public String getSubText() {
            return subText;
        }

        public TutorialPage setSubText(String subText) {
            this.subText = subText;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public TutorialPage setTitle(String title) {
            this.title = title;
            return this;
        }

        public TutorialPage setTitle(int titleId) {
            return setTitle(AmbiApplication.getInstance().getString(titleId));
        }

        public boolean hasLogo() {
            return logo;
        }

        public TutorialPage setLogo(boolean logo) {
            this.logo = logo;
            return this;
        }

        /**
         * Also derives hexColor from the RGB bits, dropping alpha: 0xFF336699 gives "#336699", and
         * 0 gives "#000000".
         */
        public TutorialPage setColor(int color) {
            this.color = color;
            int noAlpha = 0x00FFFFFF & color;
            hexColor = String.format("#%06X", noAlpha);
            return this;
        }

        public int getColor() {
            return color;
        }

        public PageListBuilder getOwner() {
            return owner;
        }

        /**
         * Returns the live list, so changes made by the caller alter the page itself.
         */
        public ArrayList<Integer> getBottomIcons() {
            return bottomIcons;
        }

        public ArrayList<Integer> getTopIcons() {
            return topIcons;
        }

        /**
         * Replaces the list reference, so the page then shares the caller's list.
         */
        public void setBottomIcons(ArrayList<Integer> bottomIcons) {
            this.bottomIcons = bottomIcons;
        }

        public void setTopIcons(ArrayList<Integer> topIcons) {
            this.topIcons = topIcons;
        }
    }
}
