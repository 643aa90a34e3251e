/*
 * Extends the support AlertDialog builder with a fixed dialog style, sending positive and negative
 * button clicks to one DialogCallback and drawing single-choice lists through a hand-written
 * ListAdapter. The button handlers read the listener field only when clicked, so setListener works
 * whether it is called before or after setPositiveText and setNegativeText. The list adapter reads
 * context and selectedIndex each time a row is drawn, so a selected index set before the dialog
 * shows is reflected in every row.
 */
package com.braterix.remote.airconditioner.mainapp.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;

public class AmbiDialogBuilder extends AlertDialog.Builder {

    /**
     * Stays null until setListener is called; both button handlers then skip the callback.
     */
    DialogCallback listener = null;
    String message = null;
    boolean allowDismiss = true;
    /**
     * -1 checks no row, since list positions start at 0.
     */
    int selectedIndex = -1;
    /**
     * Kept so the list adapter can inflate row layouts in getView.
     */
    Context context = null;

    View customView = null;
    DialogInterface.OnClickListener itemListener = null;

    public AmbiDialogBuilder(Context context) {
        super(context, R.style.AmbiDialogStyle);
        this.context = context;
    }

    public void setMessageText(String message) {
        this.message = message;
        setMessage(message);
    }

    public void setPositiveText(String value) {
        // The click reads the listener field at click time, so a callback set later still receives
        // it.
        setPositiveButton(value, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
    }

    public void setNegativeText(String value) {
        setNegativeButton(value, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    public void setAllowDismiss(boolean value) {
        allowDismiss = value;
    }

    public void setCustomView(View findViewById) {
        setView(findViewById);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * The listener receives the clicked row's position as which, so callers index their own items
     * array.
     */
    public void setChoiceItems(final String[] items,
            android.content.DialogInterface.OnClickListener listener) {
        // Observer registration is ignored; the items array is fixed once the adapter is built, so
        // the list never signals a change.
        setAdapter(new ListAdapter() {

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row may carry the previous row's state, so the title, check mark and
                // divider are all reset below.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.md_listitem_singlechoice, null);
                }

                ((TextView) convertView.findViewById(R.id.title)).setText(items[position]);
                RadioButton control = (RadioButton) convertView.findViewById(R.id.control);
                // Cleared first so a reused row that was checked does not stay checked.
                control.setChecked(false);

                //Last item, hide divider
                convertView.findViewById(R.id.list_divider_frame).setVisibility(View.VISIBLE);
                // With 3 items, only position 2 hides its divider; every other row shows it again
                // above.
                if (position == getCount() - 1) {
                    convertView.findViewById(R.id.list_divider_frame).setVisibility(View.GONE);
                }

                // With selectedIndex 1 only the second row is checked; -1 matches none.
                if (position == selectedIndex) {
                    control.setChecked(true);
                }

                return convertView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public long getItemId(int position) {
                // Every id is 0 and getItem returns null, so only the position identifies a row.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }
        }, listener);
    }

    public void setTitleHint(int resourceId) {
    }

    /**
     * Both methods do nothing by default, so a subclass overrides only the buttons it handles.
     */
    public static abstract class DialogCallback {

        public void onPositive() {
        }

        public void onNegative() {
        }
    }
}
